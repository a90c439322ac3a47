/*
 * Shows a screen for adding a new alarm or editing an existing one, chosen by the "alarmType" and
 * "alarmIndex" intent extras. Work happens on a private AlarmModel: in edit mode it starts as a
 * field-by-field copy of the stored alarm, and in add mode it starts with a fresh model. Scrolling
 * pickers write hour, minute and AM/PM into fields. Rows open LabelActivity or OptionsActivity
 * after handing alarmModel to LogicCenter, and onResume refreshes the row texts when the user
 * comes back. Done turns the picker fields into minutes since midnight, copies the result into the
 * stored alarm when editing, then saves the alarm, registers it and closes the screen.
 */
package com.oblato.silentcallclock;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.oblato.database.AlarmModel;
import com.oblato.utils.Constant;
import com.oblato.utils.PickerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class NewAlarmActivity extends BaseActivity{
	PickerView hour_pv;
    PickerView minute_pv;
    PickerView apm_pv;	
	
    TextView textViewRepeat;
	TextView textViewLabel;
	TextView textViewSound;
	TextView textViewFade;
	Button buttonSnooze;
	
	/**
	 * Picker state. In 12-hour mode hour is 0..11 and apm is 0 for AM and 1 for PM; in 24-hour
	 * mode hour is 0..23 and apm is unused. The listeners update these fields and done() reads
	 * them.
	 */
	private int hour = 8;
    private int minute = 0;
    private int apm = 0;
	
	private int alarmType = Constant.ALARM_TYPE_ADD;
	private int alarmIndex = 0;
	
    /**
     * Working copy that the sub-screens edit. In edit mode the stored alarm is left unchanged
     * until done(), so Cancel discards every change.
     */
    private AlarmModel alarmModel;
    
    @Override
	protected void onBackward(View backwardView) {
		super.onBackward(backwardView);
		finish();
	}

	@Override
	protected void onForward(View forwardView) {
		super.onForward(forwardView);
		done();
	}

	@Override
	protected void onTitleClick(View titleView) {
		super.onTitleClick(titleView);
	}
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_alarm_new);
        
        showBackwardView(R.string.text_cancel, true);
        showForwardView(R.string.text_done, true);
        Intent intent = getIntent();
        alarmType = intent.getIntExtra("alarmType", Constant.ALARM_TYPE_ADD);
        alarmIndex = intent.getIntExtra("alarmIndex", 0);
        
        alarmModel = new AlarmModel();
        
        // These locals shadow the hour/minute fields and hold the 24-hour time; the fields get
        // their converted values below.
        int hour = 0, minute = 0;
		if(alarmType == Constant.ALARM_TYPE_MOD){
        	// Copies the stored alarm instead of editing it directly, so that backing out leaves
        	// it untouched.
        	AlarmModel alarm = LogicCenter.getInstance().getAlarmModel(alarmIndex);
        	int triggerTime = alarm.getTriggerTime();
        	
        	alarmModel.setTriggerTime(triggerTime);
        	alarmModel.setUniqueId(alarm.getUniqueId());
        	alarmModel.setName(alarm.getName());
        	alarmModel.setSnooze(alarm.isSnooze());
        	alarmModel.setRepeat(alarm.getRepeat());
        	alarmModel.setFade(alarm.getFade());
        	alarmModel.setSound(alarm.getSound());
        	alarmModel.setVibrator(alarm.getVibrator());
        	
        	// triggerTime is minutes since midnight, e.g. 1140 gives hour 19, minute 0.
        	hour = triggerTime / 60;
        	minute = triggerTime % 60;
        	
        	setTitle("Edit Alarm");
        }
		else{
			Calendar calendar = Calendar.getInstance();
	    	hour = calendar.get(Calendar.HOUR_OF_DAY);
	    	minute = calendar.get(Calendar.MINUTE);
	    	// A new alarm's id is the creation time in milliseconds.
	    	alarmModel.setUniqueId(calendar.getTimeInMillis());
	    	
	    	setTitle("Add Alarm");
		}
        
        boolean timeFormat12 = LogicCenter.getInstance().getSettings().isTimeFormat12();
        
        // Converts to 12-hour form: 19 becomes hour 7 with apm 1, and 0 stays hour 0 with apm 0;
        // the picker shows hour 0 as "12".
        if(timeFormat12){
        	if (hour > 11) {
    			this.hour = hour - 12;
    			apm = 1;
    		}
    		else {
    			this.hour = hour;
    			apm = 0;
    		}
        }
        else{
        	this.hour = hour;
        }
		this.minute = minute;
		
		// Must run after the fields are set, because the pickers take their initial selection from
		// hour, minute and apm.
		initializeTimes(timeFormat12);
		initializeViews();		
    }
    
    protected void onResume() {
		super.onResume();
		// Clears the model shared for a sub-screen. onRowClick sets it again before each launch.
		LogicCenter.getInstance().setAlarmModel(null);
		// Refreshes the rows after LabelActivity or OptionsActivity may have changed alarmModel;
		// the views exist because onCreate ran first.
		updateLabelTexts();
	}
    
    private void updateLabelTexts(){
    	textViewRepeat.setText(getFormatedRepeatDays(alarmModel.getRepeat()));
		textViewLabel.setText(alarmModel.getName());
		// Sound and fade are stored as indexes into the Constant label arrays.
		textViewSound.setText(Constant.Sounds[alarmModel.getSound()]);
		textViewFade.setText(Constant.Fades[alarmModel.getFade()]);
    }
    
    private void initializeViews(){
    	textViewRepeat = (TextView)findViewById(R.id.clock_repeat_text);
		textViewLabel = (TextView)findViewById(R.id.clock_label_text);
		textViewSound = (TextView)findViewById(R.id.clock_sound_text);
		textViewFade = (TextView)findViewById(R.id.clock_fade_text);
		buttonSnooze = (Button)findViewById(R.id.clock_snooze_btn);
		
		buttonSnooze.setBackgroundResource(alarmModel.isSnooze() ? R.drawable.icon_selected : R.drawable.icon_unselect);
		updateLabelTexts();
    }
    
    
    private void initializeTimes(final boolean timeFormat12) {
        // In every list the item's position equals the value it shows, so setSelected can take
        // hour and minute directly as indexes.
        List<String> hours_list = new ArrayList<String>();
        List<String> minutes_list = new ArrayList<String>();
        for (int i = 0; i < 60; i++) {
            if (i < 10) {
                minutes_list.add("0" + i);
            } else {
                minutes_list.add("" + i);
            }
        }
        View clock_pv_12 = findViewById(R.id.clock_pv_12);
        View clock_pv_24 = findViewById(R.id.clock_pv_24);
        if (timeFormat12) {
        	int size = 12;
            for (int i = 0; i < size; i++) {
            	// 12-hour list is "12","1".."11": position 0 stands for hour 0, matching the hour
            	// field.
            	if(i == 0)
            		hours_list.add("12");
            	else
            		hours_list.add(i + "");
            }
            List<String> apm_list = new ArrayList<String>();
            apm_list.add("AM");
            apm_list.add("PM");
            // Two picker layouts exist; only the one for the current format is visible, and the
            // picker fields point into it.
            clock_pv_12.setVisibility(View.VISIBLE);
            clock_pv_24.setVisibility(View.INVISIBLE);
            hour_pv = (PickerView)findViewById(R.id.clock_hour_pv);
            minute_pv = (PickerView)findViewById(R.id.clock_minute_pv);
            apm_pv = (PickerView)findViewById(R.id.clock_apm_pv);
            
            apm_pv.setDirectionLeft();
            apm_pv.setData(apm_list);
            apm_pv.setSelected(apm);
            apm_pv.setOnSelectListener(new PickerView.onSelectListener() {
                @Override
                public void onSelect(String text) {
                    if (text.equals("AM")) {
                        apm = 0;
                    } else {
                        apm = 1;
                    }                 
                }
            });
        } else {
            int size = 24;
            for (int i = 0; i < size; i++) {
                if (i < 10) {
                    hours_list.add("0" + i);
                } else {
                    hours_list.add("" + i);
                }
            }
            clock_pv_12.setVisibility(View.INVISIBLE);
            clock_pv_24.setVisibility(View.VISIBLE);
            hour_pv = (PickerView)findViewById(R.id.clock_hour_pv_24);
            minute_pv = (PickerView)findViewById(R.id.clock_minute_pv_24);
        }
        hour_pv.setDirectionLeft();
        minute_pv.setDirectionLeft();
        hour_pv.setData(hours_list);
        hour_pv.setSelected(hour);
        hour_pv.setOnSelectListener(new PickerView.onSelectListener() {
            @Override
            public void onSelect(String text) { 
                // parseInt accepts the zero-padded 24-hour labels, e.g. "08" gives 8.
                hour = Integer.parseInt(text);
                // "12" in 12-hour mode stands for hour 0
                if(timeFormat12 && hour == 12){
                	hour = hour -12;
                }
            }
        });
        minute_pv.setData(minutes_list);
        minute_pv.setSelected(minute);
        minute_pv.setOnSelectListener(new PickerView.onSelectListener() {
            @Override
            public void onSelect(String text) {  
                minute = Integer.parseInt(text);
            }
        });       
    }
    
    /**
     * Returns a fixed phrase for the named repeat values; otherwise lists each day whose bit is
     * set, e.g. Sun and Fri bits give "Sun Fri".
     */
    public static String getFormatedRepeatDays(int repeatDays) {
    	String repeat = "";
		if (repeatDays == Constant.RepeatNever) {
			repeat = "Never";
		} else if (repeatDays == Constant.RepeatEveryDay) {
			repeat = "Every Day";
		} else if (repeatDays == Constant.RepeatEverySunday) {
			repeat = "Every Sunday";
		} else if (repeatDays == Constant.RepeatEveryMonday) {
			repeat = "Every Monday";
		} else if (repeatDays == Constant.RepeatEveryTuesday) {
			repeat = "Every Tuesday";
		} else if (repeatDays == Constant.RepeatEveryWednesday) {
			repeat = "Every Wednesday";
		} else if (repeatDays == Constant.RepeatEveryThursday) {
			repeat = "Every Thursday";
		} else if (repeatDays == Constant.RepeatEveryFriday) {
			repeat = "Every Friday";
		} else if (repeatDays == Constant.RepeatEverySaturday) {
			repeat = "Every Saturday";
		} else {
			if ((repeatDays & Constant.SUN) != 0x00) {
				repeat += "Sun ";
			}
			if ((repeatDays & Constant.MON) != 0x00) {
				repeat += "Mon ";
			}
			if ((repeatDays & Constant.TUE) != 0x00) {
				repeat += "Tue ";
			}
			if ((repeatDays & Constant.WED) != 0x00) {
				repeat += "Wed ";
			}
			if ((repeatDays & Constant.THU) != 0x00) {
				repeat += "Thu ";
			}
			if ((repeatDays & Constant.FRI) != 0x00) {
				repeat += "Fri ";
			}
			if ((repeatDays & Constant.SAT) != 0x00) {
				repeat += "Sat ";
			}
			
			// Drops the trailing space left by the last appended day.
			repeat = repeat.substring(0, repeat.length()-1);
		}
		
		return repeat;
	}
	
    public void onRowClick(View view){
    	// Publishes the working model through LogicCenter so the launched screen can read and edit
    	// it.
    	LogicCenter.getInstance().setAlarmModel(alarmModel);
    	
    	if(view.getId() == R.id.clock_label_view){
    		Intent intent = new Intent(NewAlarmActivity.this,
					LabelActivity.class);
			startActivity(intent);
    	}
    	else {
    		// Any row other than label, repeat or sound is treated as the fade row.
    		int optionType = Constant.OptionTypeRepeat;  // default repeat	
    		if(view.getId() == R.id.clock_repeat_view)
    			optionType = Constant.OptionTypeRepeat;
    		else if(view.getId() == R.id.clock_sound_view)
    			optionType = Constant.OptionTypeSound;
    		else
    			optionType = Constant.OptionTypeFade;
    		
			Intent intent = new Intent(NewAlarmActivity.this,
					OptionsActivity.class);
			intent.putExtra("OptionType", optionType);
			startActivity(intent);
    	}
    }
    
    public void onNewAlarmSnoozeClick(View view){
    	// Toggles snooze on the working model and swaps the button icon to match.
    	alarmModel.setSnooze(!alarmModel.isSnooze());
    	((Button) view).setBackgroundResource(alarmModel.isSnooze() ? R.drawable.icon_selected : R.drawable.icon_unselect);
    }
    
    private void done(){
    	// Stores minutes since midnight. For example, picker "12" PM gives hour 0, apm 1, so 720 +
    	// minute; 7 PM gives (7 + 12) * 60 = 1140.
    	if(LogicCenter.getInstance().getSettings().isTimeFormat12())
    		alarmModel.setTriggerTime((hour + apm*12)*60 + minute);
    	else
    		alarmModel.setTriggerTime(hour*60 + minute);
    	
    	if(alarmType == Constant.ALARM_TYPE_MOD){
    		// In edit mode the edits are copied back into the stored alarm object, and that object
    		// is what gets saved and registered below.
    		AlarmModel alarm = LogicCenter.getInstance().getAlarmModel(alarmIndex);
    		alarm.setTriggerTime(alarmModel.getTriggerTime());
    		alarm.setUniqueId(alarmModel.getUniqueId());
    		alarm.setName(alarmModel.getName());
    		alarm.setSnooze(alarmModel.isSnooze());
    		alarm.setRepeat(alarmModel.getRepeat());
    		alarm.setFade(alarmModel.getFade());
    		alarm.setSound(alarmModel.getSound());
    		alarm.setVibrator(alarmModel.getVibrator());
    		
    		alarmModel = alarm;
    	}
    	
    	alarmModel.setNextTriggerTime(-1); //reset reminder time
    	
    	// Saving a closed alarm reopens it, so an edited alarm is active again.
    	if(alarmModel.getState() == Constant.AlarmStateClose)
    		alarmModel.setState(Constant.AlarmStateOpen);
    	alarmModel.save();  
    	
    	LogicCenter.getInstance().addAlarm(alarmModel);
    	
    	finish();
    }
}
