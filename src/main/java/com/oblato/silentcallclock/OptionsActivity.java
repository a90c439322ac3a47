/*
 * Shows a single list of options and keeps the user's choice in "selected", for one of several
 * targets: the timer sound, the snooze setting, or the repeat, sound or fade of the alarm model
 * shared through LogicCenter. For repeat, "selected" is a weekday bit mask in which label i maps
 * to bit 2^i, and tapping toggles that bit; for every other type it is a single index. Back writes
 * the choice to its target, while the forward button closes without writing. Tapping a sound
 * option plays a preview, and both exits stop the preview first.
 */
package com.oblato.silentcallclock;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import com.oblato.adapter.OptionsAdapter;
import com.oblato.database.AlarmModel;
import com.oblato.database.SettingModel;
import com.oblato.database.TimerModel;
import com.oblato.entity.SelectEntity;
import com.oblato.utils.Constant;
import com.oblato.utils.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.List;

public class OptionsActivity extends BaseActivity {
	
	private OptionsAdapter optionsAdapter = null;
	private List<SelectEntity> entities = null;
	
	/**
	 * Either an index into labels or, for repeat, a mask whose bit i marks label i.
	 */
	private int selected = 0;
	private int optionType = Constant.OptionTypeRepeat;
	
	private AlarmModel alarmModel;
	private TimerModel timerModel;
	
	private MediaPlayer mediaPlayer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.activity_options);
		showBackwardView(R.string.text_back, true);
		
		String[] labels;
		optionType = getIntent().getIntExtra("OptionType", Constant.OptionTypeRepeat);
		
		if(optionType == Constant.OptionTypeTimerSound){
			setTitle("Sound");
			labels = Constant.Sounds;
			timerModel = LogicCenter.getInstance().getTimer();
			selected = timerModel.getSound();
		}
		else if(optionType == Constant.OptionTypeSnooze){
			setTitle("Snooze Duration");
			labels = Constant.Snoozes;
			selected = LogicCenter.getInstance().getSettings().getSnooze();
		}
		else{
			// Every type other than timer sound and snooze edits the alarm model published by the
			// launching screen.
			alarmModel = LogicCenter.getInstance().getAlarmModel();
			
			if(optionType == Constant.OptionTypeRepeat){
				setTitle("Repeat");
				labels = Constant.Repeats;
				
				selected = alarmModel.getRepeat();
			}
			else if(optionType == Constant.OptionTypeSound){
				setTitle("Sound");
				labels = Constant.Sounds;
				
				selected = alarmModel.getSound();
			}
			else{
				setTitle("Fade");
				labels = Constant.Fades;
				
				selected = alarmModel.getFade();
			}
		}
		
		entities = new ArrayList<SelectEntity>();
		
		boolean isSelected = false;
        for (int i = 0; i < labels.length; i++) {
        	// repeat options are a bit mask of weekdays
        	if(optionType == Constant.OptionTypeRepeat){
        		// Label i is on when bit 2^i is set, e.g. mask 5 selects labels 0 and 2.
        		int on = (int)Math.pow(2, i);
        		isSelected = ((selected & on) != 0x00);
        	}
        	else{
        		isSelected = (i == selected);
        	}
        	
        	SelectEntity entity = new SelectEntity(labels[i], isSelected);
        	entities.add(entity);
    	}
		
		optionsAdapter = new OptionsAdapter(this, entities);
        ListView listView = (ListView) findViewById(R.id.optionList);
        listView.setAdapter(optionsAdapter);
	}
	
	@Override
	protected void onBackward(View backwardView) {
		super.onBackward(backwardView);
		
		// Stops the preview before the choice is written back and the screen closes.
		stopMusic();
		
		if(optionType == Constant.OptionTypeTimerSound){
			// Only the timer and the snooze settings are saved here; the alarm fields below are
			// only set on the model.
			timerModel.setSound(selected);
			timerModel.save();
		}
		else if(optionType == Constant.OptionTypeSound){
			alarmModel.setSound(selected);
		}
		else if(optionType == Constant.OptionTypeFade){
			alarmModel.setFade(selected);
		}
		else if(optionType == Constant.OptionTypeRepeat){
			alarmModel.setRepeat(selected);
		}
		else{
			SettingModel settings = LogicCenter.getInstance().getSettings();
			settings.setSnooze(selected);
			
			SharedPreferencesUtils.setParam(this, "setting_selected", selected);
			
			settings.save();
		}
		
		finish();
	}

	/**
	 * Closes without applying the choice.
	 */
	@Override
	protected void onForward(View forwardView) {
		super.onForward(forwardView);
		
		stopMusic();
		
		finish();
	}

	public void entitySelect(int index){
		if(optionType == Constant.OptionTypeRepeat){
			// Toggles the tapped weekday, e.g. index 2 uses bit 4, so mask 5 becomes 1 and mask 1
			// becomes 5.
			int on = (int)Math.pow(2, index);
			if((selected & on) != 0x00){
				selected &= ~on;
			}
			else{
				selected |= on;
			}
		}
		else
			selected = index;
		
		boolean isSelected = false;
		// Recomputes every row's state, because a single-choice pick also clears the previously
		// chosen row.
		for(int i = 0; i < entities.size(); i++){
			if(optionType == Constant.OptionTypeRepeat){
        		int on = (int)Math.pow(2, i);
        		isSelected = ((selected & on) != 0x00);
        	}
        	else{
        		isSelected = (i == selected);
        	}
			
			SelectEntity entity = entities.get(i);
			entity.setSelected(isSelected);
		}
		
		optionsAdapter.notifyDataSetChanged();
		
		if(optionType == Constant.OptionTypeTimerSound || optionType == Constant.OptionTypeSound)
			playMusic(index);
	}
	
	public void playMusic(int optionSelect) {
		// Indexes without a matching case fall back to the first sound.
		int id = R.raw.sound0;
		switch (optionSelect) {
		case Constant.MUSIC_0:
			id = R.raw.sound0;
			break;
		case Constant.MUSIC_1:
			id = R.raw.sound1;
			break;
		case Constant.MUSIC_2:
			id = R.raw.sound2;
			break;
		case Constant.MUSIC_3:
			id = R.raw.sound3;
			break;
		case Constant.MUSIC_4:
			id = R.raw.sound4;
			break;
		default:
			break;
		}
    	// Stops and releases the previous preview so only one plays at a time.
    	stopMusic();
		mediaPlayer = MediaPlayer.create(this, id);
		mediaPlayer.setVolume(1, 1);
		mediaPlayer.setLooping(false);
		mediaPlayer.start();
	}

	private void stopMusic() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			// Nulling the reference makes repeat calls do nothing and lets playMusic create a new
			// player.
			mediaPlayer = null;
		}
	}
}
