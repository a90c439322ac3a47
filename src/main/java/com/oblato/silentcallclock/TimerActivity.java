/*
 * Counts down a duration picked on hour and minute wheels, then asks LogicCenter to raise the
 * timer alert. A java.util.Timer fires every second on a background thread and only posts a
 * message. The main-thread Handler does the arithmetic on hour, minute and second and repaints.
 * Start/Cancel and Pause/Resume flip the timing and paused flags. The TimerModel's closed flag is
 * written as the inverse of timing, and onResume compares the two to decide whether to keep the
 * countdown or reset the pickers.
 */
package com.oblato.silentcallclock;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.oblato.database.TimerModel;
import com.oblato.utils.Constant;
import com.oblato.utils.PickerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class TimerActivity extends BaseActivity {
	public final static int TIMER_TYPE_NONE = -1;
	public final static int TIMER_TYPE_ADD = 0;
	public final static int TIMER_TYPE_MOD = 1;
	private View viewTimer;
	private TextView textViewWarning;

	private PickerView hour_pv;
	private PickerView minute_pv;
	private Button buttonPause;
	private Button buttonStart;
	List<String> hours = new ArrayList<String>();
	List<String> minutes = new ArrayList<String>();
	Timer timer = null;
	private int hour = 0;
	/**
	 * The default of 1 minute matches the rule that 0h 0m is never a valid choice.
	 */
	private int minute = 1;
	private int second = 0;
	/**
	 * lastHour and lastMinute hold the picked duration at Start, so Cancel can restore it instead
	 * of the partly counted value.
	 */
	private int lastHour = 0;
	private int lastMinute = 0;
	/**
	 * timing is true from Start until Cancel or the alarm. paused only matters while timing.
	 */
	private boolean timing = false;
	private boolean paused = false;
	private TextView hour_unit;
	private TextView min_unit;

	private TimerModel timerModel;
	private View timePickers;
	private View separator;
	private TextView timeCountDownText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.activity_timer);

		setTitle("Timer");

		timerModel = LogicCenter.getInstance().getTimer();

		initializeViews();
		initializeTimes();
		initializeButtons();
	}

	private TextView textViewSoundName;
	private View timerEndView;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling stops the background thread from posting ticks after the screen is gone.
		if (timer != null)
			timer.cancel();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Same rule as the settings screen: the timer is hidden when neither the speaker nor the
		// vibrator is connected.
		if (!LogicCenter.rootActivity.getSpeakerConn() && LogicCenter.rootActivity.getVibratorConn() != RootActivity.CONNECT_STATE_CONNECTED) {
			viewTimer.setVisibility(View.INVISIBLE);
			textViewWarning.setVisibility(View.VISIBLE);
		} else {
			viewTimer.setVisibility(View.VISIBLE);
			textViewWarning.setVisibility(View.INVISIBLE);

			// The model stores the chosen sound as an index into Constant.Sounds.
			textViewSoundName.setText(Constant.Sounds[timerModel.getSound()]);

			// The model says closed but this screen still counts, so it stops and drops back to the
			// pickers at 0h 1m.
			if (timerModel.isClosed()) {
				if (timing) {
					timing = !timing;
					timer.cancel();
					resetRightButton();
					hour = 0;
					minute = 1;
					second = 0;
					timePickers.setVisibility(View.VISIBLE);
					separator.setVisibility(View.VISIBLE);
					timeCountDownText.setVisibility(View.INVISIBLE);
					buttonPause.setEnabled(false);
					setHoursPV();
					setMinutesPV();
				}
			} else {
				// While counting, the countdown stays up. When idle, every resume resets the
				// wheels to 0h 1m and drops the earlier picker choice.
				if (timing) {
					timePickers.setVisibility(View.INVISIBLE);
					separator.setVisibility(View.INVISIBLE);
					timeCountDownText.setVisibility(View.VISIBLE);
				} else {
					hour = 0;
					minute = 1;
					second = 0;
					timePickers.setVisibility(View.VISIBLE);
					separator.setVisibility(View.VISIBLE);
					timeCountDownText.setVisibility(View.INVISIBLE);
					buttonPause.setEnabled(false);
					setHoursPV();
					setMinutesPV();
				}
			}
		}

	}

	/**
	 * setSelected uses the hour value as an index, which works because the list starts at "0", so
	 * index and value match.
	 */
	private void setHoursPV() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hour_pv.setData(hours);
				hour_pv.setSelected(hour);
				updateHourUnit();
			}
		});
	}

	private void setMinutesPV() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				minute_pv.setData(minutes);
				minute_pv.setSelected(minute);
				updateMinUnit();
			}
		});
	}

	private void initializeViews() {
		viewTimer = findViewById(R.id.timer_view);
		textViewWarning = (TextView) findViewById(R.id.text_warning);
		textViewSoundName = (TextView) findViewById(R.id.timer_sound_name_text);

		timerEndView = findViewById(R.id.timer_end_view);
		timerEndView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TimerActivity.this, OptionsActivity.class);
				intent.putExtra("OptionType", Constant.OptionTypeTimerSound);
				startActivity(intent);
			}
		});
	}

	private void updateHourUnit() {
		// Zero and one both take the singular label.
		if (hour < 2)
			hour_unit.setText("hour");
		else
			hour_unit.setText("hours");
	}

	private void updateMinUnit() {
		if (minute < 2)
			min_unit.setText("min");
		else
			min_unit.setText("mins");
	}

	private void initializeTimes() {
		hour_pv = (PickerView)findViewById(R.id.timer_hour_pv);
		minute_pv = (PickerView)findViewById(R.id.timer_minute_pv);
		hour_pv.setDirectionLeft();
		minute_pv.setDirectionLeft();

		hour_unit = (TextView) findViewById(R.id.timer_hour_text);
		min_unit = (TextView) findViewById(R.id.timer_minute_text);

		int i;
		// Hours run 0 to 24 inclusive (25 entries) and minutes 0 to 59 (60 entries).
		for (i = 0;i <= 24; i++) {
			hours.add(i+"");
		}

		for (i = 0;i < 60; i++) {
			minutes.add(i+"");
		}

		setHoursPV();
		setMinutesPV();

		hour_pv.setOnSelectListener(new PickerView.onSelectListener() {
			@Override
			public void onSelect(String text) {
				// Moving the hour wheel to 0 while the minute is 0 bumps the minute to 1. For
				// example, 1h 0m with the hour set to 0 becomes 0h 1m.
				hour = Integer.parseInt(text);
				updateHourUnit();

				if (minute == 0 && hour == 0) {
					minute = 1;
					setMinutesPV();
				}
			}
		});

		minute_pv.setOnSelectListener(new PickerView.onSelectListener() {
			@Override
			public void onSelect(String text) {
				minute = Integer.parseInt(text);
				// In the 0h 0m case setMinutesPV redraws the unit label itself, so only the else
				// branch calls updateMinUnit.
				if (minute == 0 && hour == 0) {
					minute = 1;
					setMinutesPV();
				} else {
					updateMinUnit();
				}
			}
		});

		timePickers = findViewById(R.id.timer_pickers);
		separator = findViewById(R.id.timer_separator);
		timeCountDownText = (TextView) findViewById(R.id.timer_count_down_text);
		Typeface HelveticaNeueUltraLightFont = Typeface.createFromAsset(getResources().getAssets(),"fonts/Helvetica Neue UltraLight.ttf");
		timeCountDownText.setTypeface(HelveticaNeueUltraLightFont);
	}
	
	private String getFormatedTime() {
		String times = "";
		// Parts are zero-padded to two digits, and hours appear only above zero: 1h 5m 3s gives
		// "01:05:03", while 0h 5m 3s gives "05:03".
		if (hour > 0) {
			if (hour < 10)
				times = "0" + hour;
			else
				times = "" + hour;
			times += ":";
		}
		if (minute < 10)
			times += "0" + minute;
		else
			times += minute;
		
		times += ":";
		
		if (second < 10)
			times += "0" + second;
		else
			times += second;
		
		return times;
	}

	@SuppressWarnings("deprecation")
	private void togglePickviews() {
		// While timing, the countdown text is shown with the current value. Otherwise the wheels
		// come back set to the current hour and minute.
		if (timing) {
			timePickers.setVisibility(View.INVISIBLE);
			separator.setVisibility(View.INVISIBLE);
			timeCountDownText.setVisibility(View.VISIBLE);
			timeCountDownText.setText(getFormatedTime());
		} else {
			timePickers.setVisibility(View.VISIBLE);
			separator.setVisibility(View.VISIBLE);
			timeCountDownText.setVisibility(View.INVISIBLE);
			setHoursPV();
			setMinutesPV();
		}
	}

	private void initializeButtons() {
		buttonStart = (Button) findViewById(R.id.timer_start_btn);
		buttonPause = (Button) findViewById(R.id.timer_pause_btn);
		// Pause stays disabled until a countdown starts.
		buttonPause.setEnabled(false);
		
		buttonStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onStartBtnEvent();
			}
		});
		
		buttonPause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPauseBtnEvent();
			}
		});
	}

	private void resetRightButton() {
		buttonStart.setText("Start");
		buttonStart.setTextColor(getResources().getColor(R.color.commonBlue));
		buttonPause.setText("Pause");
		buttonPause.setTextColor(getResources().getColor(R.color.commonGray));
		buttonPause.setEnabled(false);
	}

	/**
	 * This runs only once all three fields have reached zero, so hour is already 0 and the wheels
	 * return to 0h 1m. timing must be false before togglePickviews so that the wheels, not the
	 * countdown, are shown.
	 */
	private void triggerTimerAlarm() {
		minute = 1;
		second = 0;
		resetRightButton();
		timing = false;
		togglePickviews();

		LogicCenter.getInstance().triggerTimerAlert();
	}

	private void onStartBtnEvent() {
		paused = false;
		// The same button acts as Start when idle and as Cancel while timing.
		if (!timing) {
			if (hour == 0 && minute == 0) {
				Toast.makeText(TimerActivity.this, "Time should be more than 0", Toast.LENGTH_SHORT).show();
				return;
			} else {
				lastHour = hour;
				lastMinute = minute;

				setupTimer();
				
				buttonPause.setEnabled(true);
				buttonPause.setText("Pause");
				buttonPause.setTextColor(Color.BLACK);

				buttonStart.setText("Cancel");
				buttonStart.setTextColor(getResources().getColor(R.color.commonRed));
			}
		} else {
			// Cancel restores the picked duration. For example, a timer started at 0h 10m and
			// cancelled at 07:12 shows 0h 10m again.
			hour = lastHour;
			minute = lastMinute;
			second = 0;
			resetRightButton();

			timer.cancel();
		}
		// The early return above skips this, so a rejected Start leaves timing and the model
		// untouched.
		timing = !timing;

		timerModel.setClosed(!timing);

		togglePickviews();
	}
	
	private void onPauseBtnEvent() {
		// Pause is ignored when no countdown runs. Resume builds a new Timer because a cancelled
		// java.util.Timer cannot schedule again. The first tick after resume comes a full second
		// later, so any part-second already elapsed is lost.
		if (timing) {
			if (paused) {
				setupTimer();
				buttonPause.setText("Pause");
			} else {
				buttonPause.setText("Resume");

				timer.cancel();
			}
			paused = !paused;
		}
	}
	
	// Counts down one second per tick and fires the alarm when it reaches zero
	Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message message) {
			if (message.what == 1) {
				// Trace: 1:00:00 becomes 0:59:59, shown as "59:59", and 0:01:00 becomes 0:00:59.
				if (second > 0) {
					second -= 1;
				} else {
					if (minute > 0) {
						minute -= 1;
						second = 59;
					} else {
						if (hour > 0) {
							hour -= 1;
							minute = 59;
							second = 59;
						}
					}
				}
				
				timeCountDownText.setText(getFormatedTime());
				
				// The check runs after the decrement, so 0:00:01 ticks to zero, fires the alarm
				// and stops the timer.
				if (hour == 0 && minute == 0 && second == 0){ 
					triggerTimerAlarm();
					timer.cancel();
				}
			}
		}
	};
	
	private void setupTimer() {
		// The Timer runs as a daemon thread. Its first tick comes after 1000 ms, then one every
		// 1000 ms. Each tick sends a new message with what set to 1, the only value the handler
		// acts on.
		timer = new Timer(true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				android.os.Message message = new android.os.Message();
				message.what = 1;
				handler.sendMessage(message);
			}
		}, 1000, 1000);
	}
}
