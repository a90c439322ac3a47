/*
 * Shows and edits the app settings: sound, vibration and LED toggles, a 12/24-hour tab pair,
 * volume and vibration sliders, and a snooze row that opens the options screen. Every control
 * writes straight into the one SettingModel taken from LogicCenter and calls save() at once, so
 * there is no apply step. onCreate wires the controls and paints them from the model. onResume
 * then syncs the volume slider with the system music stream, chooses between the settings and the
 * warning, and redraws the snooze text.
 */
package com.oblato.silentcallclock;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.oblato.database.SettingModel;
import com.oblato.utils.Constant;
import com.oblato.utils.TabButton;

public class SettingsActivity extends BaseActivity {
	private TabButton tabButtonTimeLeft;
	private TabButton tabButtonTimeRight;
	private SeekBar volumeSeekBar;
	private AudioManager audio;

	private SettingModel settingModel = null;
	private View viewSettings;
	private TextView textViewWarning;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.activity_settings);

		setTitle("Setting");

	    audio=(AudioManager)getSystemService(Context.AUDIO_SERVICE);

    	// All listeners below read and write this one model object, so it must be loaded before
    	// any control is wired.
    	settingModel = LogicCenter.getInstance().getSettings();

		viewSettings = findViewById(R.id.settings_view);
		textViewWarning = (TextView)findViewById(R.id.text_settings_warning);

		Button soundEnableBtn = (Button)findViewById(R.id.setting_sound_enabled_btn);
		// Each toggle flips the model value, saves it, then repaints from the model, so the icon
		// always shows the stored value. Sound and vibration are never both switched off.
		soundEnableBtn.setBackgroundResource(settingModel.isSoundEnabled() ? R.drawable.icon_selected : R.drawable.icon_unselect);
		soundEnableBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Turning sound off is refused while vibration is already off. For example, with
				// sound on and vibration off, a tap shows the warning and changes nothing. Turning
				// sound on is always allowed.
				if (settingModel.isSoundEnabled() && !settingModel.isVibratorEnabled()) {
					showWarning();
					return;
				}
				settingModel.setSoundEnabled(!settingModel.isSoundEnabled());
				settingModel.save();
				((Button)v).setBackgroundResource(settingModel.isSoundEnabled() ? R.drawable.icon_selected : R.drawable.icon_unselect);
			}
		});

		Button vibratorEnableBtn = (Button)findViewById(R.id.setting_vibrator_enabled_btn);
		vibratorEnableBtn.setBackgroundResource(settingModel.isVibratorEnabled() ? R.drawable.icon_selected : R.drawable.icon_unselect);
		vibratorEnableBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Mirror of the sound guard: vibration can be turned off only while sound is on.
				if (settingModel.isVibratorEnabled() && !settingModel.isSoundEnabled()) {
					showWarning();
					return;
				}
				settingModel.setVibratorEnabled(!settingModel.isVibratorEnabled());
				settingModel.save();
				((Button)v).setBackgroundResource(settingModel.isVibratorEnabled() ? R.drawable.icon_selected : R.drawable.icon_unselect);
			}
		});

		Button ledEnableBtn = (Button)findViewById(R.id.setting_led_flash_btn);
		ledEnableBtn.setBackgroundResource(settingModel.isLedFlashAlerts() ? R.drawable.icon_selected : R.drawable.icon_unselect);
		ledEnableBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The LED toggle has no guard and can be switched freely.
				settingModel.setLedFlashAlerts(!settingModel.isLedFlashAlerts());
				settingModel.save();
				((Button)v).setBackgroundResource(settingModel.isLedFlashAlerts() ? R.drawable.icon_selected : R.drawable.icon_unselect);
			}
		});

		// initSeekBar must run here because onResume, which follows onCreate, uses volumeSeekBar.
		initTimeTabButton();
		initSeekBar();
	}

	private void showWarning() {
		Toast toast = Toast.makeText(this, "at least one of sound&vibe should be enabled", Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The system music stream wins over the stored value: its current level is copied into the
		// model (not saved) and the slider range becomes the stream maximum, so changes made with
		// the hardware keys show on return. setProgress here reports fromUser as false, so the
		// listener does not write it back.
		int max=audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    	int current=audio.getStreamVolume(AudioManager.STREAM_MUSIC);
    	settingModel.setVolume(current);
    	volumeSeekBar.setMax(max);
    	volumeSeekBar.setProgress(settingModel.getVolume());
    	Log.e("MUSIC", "max : " + max + " current : " + current);

		// Settings are hidden behind the warning when the speaker is not connected and
		// the vibrator is not. This is rechecked on every resume.
		if (!LogicCenter.rootActivity.getSpeakerConn() && LogicCenter.rootActivity.getVibratorConn() != RootActivity.CONNECT_STATE_CONNECTED) {
			viewSettings.setVisibility(View.INVISIBLE);
			textViewWarning.setVisibility(View.VISIBLE);
		} else {
			viewSettings.setVisibility(View.VISIBLE);
			textViewWarning.setVisibility(View.INVISIBLE);
		}

		TextView snoozeDurationText = (TextView) findViewById(R.id.setting_snooze_duration_text);
		// The stored snooze is a step index in 5-minute units starting at 5: 0 shows "5 mins" and
		// 2 shows "15 mins". It is redrawn on every resume, including after the screen opened by
		// onSettingClick closes.
		String snoozeDuration = String.format("%d mins", (settingModel.getSnooze() + 1) * 5);
		snoozeDurationText.setText(snoozeDuration);
	}

    private void initSeekBar()
    {
       volumeSeekBar=(SeekBar)this.findViewById(R.id.setting_volume_seeker);
       volumeSeekBar.setOnSeekBarChangeListener(seekBarVolumeChangeListener);

	   SeekBar vibratorSeekBar = (SeekBar)this.findViewById(R.id.setting_vibration_seeker);
	   vibratorSeekBar.setOnSeekBarChangeListener(seekBarVibratorChangeListener);
	   // Unlike volume, vibration is read from the model only once, at creation.
	   vibratorSeekBar.setProgress(settingModel.getVibration());
    }

	public void onSettingClick(View view) {
		Intent intent = new Intent(this, OptionsActivity.class);
		intent.putExtra("OptionType", Constant.OptionTypeSnooze);
		startActivity(intent);
	}

    private OnSeekBarChangeListener seekBarVolumeChangeListener=new OnSeekBarChangeListener()
    {
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
			// Only user drags are stored and pushed to the music stream. Flag 0 asks for no system
			// volume UI or sound. Each step saves immediately.
			if (fromUser) {
				settingModel.setVolume(progress);
				settingModel.save();
				Log.e(SettingsActivity.class.getSimpleName(),"volume progress="+progress);
				audio.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
			}
		}
	};

	private OnSeekBarChangeListener seekBarVibratorChangeListener=new OnSeekBarChangeListener()
	{

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
			if (fromUser) {
				// Vibration strength is only stored here; no device call is made.
				settingModel.setVibration(progress);
				settingModel.save();
				Log.e(SettingsActivity.class.getSimpleName(),"vibration progress="+progress);
			}
		}
	};

	private void initTimeTabButton() {
		tabButtonTimeLeft = (TabButton) findViewById(R.id.time_tab_btn_left);
		tabButtonTimeLeft.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				onTimeTabButtonClick(view);
			}
		});

		tabButtonTimeRight = (TabButton) findViewById(R.id.time_tab_btn_right);
		tabButtonTimeRight.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				onTimeTabButtonClick(view);
			}
		});

		// The left tab means 12-hour and the right tab 24-hour; exactly one starts selected.
		if (settingModel.isTimeFormat12()) {
			tabButtonTimeLeft.setSelected(true);
			tabButtonTimeRight.setSelected(false);
		} else {
			tabButtonTimeLeft.setSelected(false);
			tabButtonTimeRight.setSelected(true);
		}
	}
	
	private void onTimeTabButtonClick(View view) {
		int viewId = view.getId();
		// Both tabs are cleared first so that exactly one ends up selected. An unknown id leaves
		// both cleared but still saves the unchanged model.
		tabButtonTimeLeft.setSelected(false);
		tabButtonTimeRight.setSelected(false);
		switch (viewId) {
			case R.id.time_tab_btn_left:
				tabButtonTimeLeft.setSelected(true);
				settingModel.setTimeFormat12(true);
				break;
			case R.id.time_tab_btn_right:
				tabButtonTimeRight.setSelected(true);
				settingModel.setTimeFormat12(false);
				break;
			default:
				break;
		}
		settingModel.save();
	}
}
