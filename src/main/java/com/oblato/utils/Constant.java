/*
 * Constants for an alarm clock: 7-bit day-of-week repeat masks, integer codes for option types,
 * formats, alarm states, sounds and trigger styles, display labels and ARGB colors. Several arrays
 * line up by index with the constants, so Sounds[MUSIC_3] is "High/Low Frequency" and Repeats[i]
 * names the day with bit 1 << i. getWeek and getMonth turn numeric days and months into English
 * names.
 */
package com.oblato.utils;

import java.util.Calendar;

public class Constant {

	/**
	 * MON through FRI summed is 0x02+0x04+0x08+0x10+0x20 = 0x3E; WEEKEND is SUN|SAT = 0x01+0x40 =
	 * 0x41; together they make ALL = 0x7F.
	 */
	public static final int WEEKDAY = 0x3E;
	public static final int WEEKEND = 0x41;
	public final static int ALL = 0x7F;

	/**
	 * One bit per day with Sunday as the lowest bit, so masks combine with bitwise OR, e.g.
	 * MON|WED = 0x0A, and ONCE (0) means no day repeats.
	 */
	public final static int SUN = 0x01;
	public final static int MON = 0x02;
	public final static int TUE = 0x04;
	public final static int WED = 0x08;
	public final static int THU = 0x10;
	public final static int FRI = 0x20;
	public final static int SAT = 0x40;
	public final static int ONCE = 0x00;


/*重复*/

	public static final int RepeatNever = 0x00;
	/**
	 * Same bit layout as SUN..SAT, so the two sets of constants are interchangeable.
	 */
	public static final int RepeatEverySunday = 0x01;
	public static final int RepeatEveryMonday = 0x02;
	public static final int RepeatEveryTuesday = 0x04;
	public static final int RepeatEveryWednesday = 0x08;
	public static final int RepeatEveryThursday = 0x10;
	public static final int RepeatEveryFriday = 0x20;
	public static final int RepeatEverySaturday = 0x40;
	public static final int RepeatEveryDay = 0x7F;


	/**
	 * Codes naming which alarm setting is being edited; they are small indices, not bit flags.
	 */
	public static final int OptionTypeRepeat = 0;
	public static final int OptionTypeLabel = 1;
	public static final int OptionTypeSound = 2;
	public static final int OptionTypeFade = 3;
	public static final int OptionTypeSnooze = 4;
	public static final int OptionTypeTimerSound = 5;
/*重复*/
	public static String Repeats[] = new String[]{
			"Every Sunday",
			"Every Monday",
			"Every Tuesday",
			"Every Wednesday",
			"Every Thursday",
			"Every Friday",
			"Every Saturday"
	};
    public static final int TIME_FORMAT_12 = 0;
    public static final int TIME_FORMAT_24 = 1;

    public static final int DATE_FORMAT_MMDD = 0;
    public static final int DATE_FORMAT_DDMM = 1;

	public static final int ALARM_TYPE_ADD = 0;
	public static final int ALARM_TYPE_MOD = 1;
	public static final int ALARM_TYPE_NONE = -1;

	public static final int ALARM_LIST_STATE_NORMAL = 0;
	public static final int ALARM_LIST_STATE_EDIT = 1;
	public static final int ALARM_LIST_STATE_DELETE = 2;

	
	public static final String MSG_UNIQUE_ID = "MSG_UNIQUE_ID";
    public static final String MSG_CLOCK_TYPE = "MSG_CLOCK_TYPE";
	
	public static final int AlarmStateClose = 0;
	public static final int AlarmStateOpen = 1;
	public static final int AlarmStateWaiting = 2;
	public static final int AlarmStateRunning = 3;

	/**
	 * Each code is an index into Sounds, e.g. MUSIC_4 selects Sounds[4], "Soothing".
	 */
	public static final int MUSIC_0 = 0;
	public static final int MUSIC_1 = 1;
	public static final int MUSIC_2 = 2;
	public static final int MUSIC_3 = 3; //high/low Frequency
	public static final int MUSIC_4 = 4; //Soothing

	public static final int TRIGGLE_STYLE_MUSIC = 0;
	public static final int TRIGGLE_STYLE_VIBRATE = 1;
	public static final int TRIGGLE_STYLE_BOTH = 2;

/*声音*/
	public static String Sounds[] = new String[]{
			"High Frequency Beep",
			"Low Frequency Beep",
			"Classic Alarm",
            "High/Low Frequency",
			"Soothing"
	};
/*声音结束*/

/*Fade*/
	public static String Fades[] = new String[]{
			"None",//none
			"10 Seconds",//10s
			"20 Seconds",//20s
			"30 Seconds",//30s
			"1 Minute", //1m
			"5 Minutes"//5m
	};

/*Snooze*/
	public static String Snoozes[] = new String[]{
			"5 Minutes",
			"10 Minutes",
			"15 Minutes",
			"20 Minutes",
			"25 Minutes",
			"30 Minutes",
			"35 Minutes",
			"40 Minutes",
			"45 Minutes",
			"50 Minutes",
	};
	
	/**
	 * ARGB ints with full alpha; entry i pairs with fadeColors[i], so both arrays must keep eight
	 * entries in the same order.
	 */
	public static int colors[] = new int[]{
			0xffffffff,
			0xffff9b43,
			0Xffb333b3,
			0Xff3333ff,
			0Xff33ff33,
			0Xffffff33,
			0Xffff9933,
			0Xffff3333
	}; 
	
	/**
	 * Each entry is its colors counterpart at about 40% brightness per channel, e.g. 0xff9b43
	 * becomes 0x66, 0x3e, 0x1b.
	 */
	public static int fadeColors[] = new int[]{
			0xff666666,
			0xff663e1b,
			0xff471447,
			0xff141466,
			0xff146614,
			0xff666614,
			0xff663d14,
			0xff661414
	};


	/**
	 * Expects Calendar day constants; SUNDAY and any unmatched value, such as 0 or 8, fall to the
	 * default and return "Sunday".
	 */
	public static String getWeek(int week) {
		String week_s = "";
		switch (week)
		{
			case Calendar.MONDAY:     week_s = "Monday";     break;
			case Calendar.TUESDAY:    week_s = "Tuesday";    break;
			case Calendar.WEDNESDAY:  week_s = "Wednesday";  break;
			case Calendar.THURSDAY:   week_s = "Thursday";   break;
			case Calendar.FRIDAY:     week_s = "Friday";     break;
			case Calendar.SATURDAY:   week_s = "Saturday";   break;
			default:                  week_s = "Sunday";     break;
		}

		return week_s;
	}


	// month is 1-based (1 = January)
	public static String getMonth(int month)
	{
		// Values 1, 0, 13 or any other unmatched number all return "January" through the default
		// branch.
		String month_s = "";
		switch (month)
		{
			case 2:     month_s = "February";       break;
			case 3:     month_s = "March";        break;
			case 4:     month_s = "April";        break;
			case 5:     month_s = "May";        break;
			case 6:     month_s = "June";        break;
			case 7:     month_s = "July";        break;
			case 8:     month_s = "August";        break;
			case 9:     month_s = "September";        break;
			case 10:    month_s = "October";        break;
			case 11:    month_s = "November";        break;
			case 12:    month_s = "December";        break;
			default:    month_s = "January";        break;
		}

		return month_s;
	}
}
