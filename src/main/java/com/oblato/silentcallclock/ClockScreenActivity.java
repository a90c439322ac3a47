/*
 * Shows a full-screen clock whose pages are swiped sideways to change color and swiped vertically
 * to change brightness. Each second a timer posts to a main-thread Handler. Unless a swipe is in
 * progress, the handler has updateClock rebuild eight page descriptions in list, one per color,
 * and then makes the ViewPager re-create its pages. Each description is an underscore-separated
 * string that instantiateItem parses back into the time text, the colors, the date line and the
 * next-alarm line. updateNextAlarm finds the next alarm at start and whenever the
 * "oblato.action.alarm" broadcast arrives, and a tap sends "oblato.action.clockscreen" and closes
 * the screen.
 */
package com.oblato.silentcallclock;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblato.database.AlarmModel;
import com.oblato.database.SettingModel;
import com.oblato.utils.Constant;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class ClockScreenActivity extends Activity implements ViewPager.OnPageChangeListener
{	
	private static final String TAG = ClockScreenActivity.class.getSimpleName();

	private MyAdapter myAdapter;
	private ViewPager viewPager;
	
	/**
	 * Eight page descriptions, one for each color index 0 to 7, rebuilt in place by updateClock;
	 * the adapter holds this same list, so clearing and refilling it changes what the next
	 * instantiateItem reads.
	 */
	private ArrayList<String> list = new ArrayList<String>();
	/**
	 * Minutes after midnight of the soonest pending alarm, 0 to 1439, or -1 when there is none or
	 * isDeviceConn() returned false.
	 */
	private int nextTriggerTime = -1;
	/**
	 * Brightness factor kept between 0.2 and 1.0 by touchUp and touchDown, turned into a 0-255
	 * alpha in updateClock.
	 */
	private float alpha = 1.0f;
	
	/**
	 * Last ViewPager scroll state; the handler skips its refresh unless this is idle, so a page
	 * rebuild never lands in the middle of a swipe.
	 */
	private int scrollState = 0;

	private Timer pageTimer;
	private MyBroadcastReceiver alarmChangeReceiver;
	
  	/**
  	 * Recomputes the next alarm when the "oblato.action.alarm" broadcast arrives.
  	 */
  	public class MyBroadcastReceiver extends BroadcastReceiver
  	{
    	@Override
    	public void onReceive(Context context, Intent intent)
    	{
    		Log.e(TAG, "receive action");
    		
    		// Only nextTriggerTime changes here; the new value reaches the screen on the next
    		// timer tick, when updateClock copies it into the page strings.
    		updateNextAlarm();
    	}
  	}    
    
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		
		this.getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );
	    this.getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );		
		
		setContentView( R.layout.activity_clock_screen );
		
		LogicCenter.getInstance().setActiveActivity(this);
		
		viewPager = (ViewPager) findViewById( R.id.viewPager );
		
		// Order matters: updateNextAlarm must set nextTriggerTime before updateClock copies it,
		// and updateClock must fill list before the adapter is attached, since instantiateItem
		// takes the position modulo list.size() and an empty list would divide by zero.
		updateNextAlarm();
		updateClock();

		myAdapter = new MyAdapter( this, list );
		viewPager.setAdapter( myAdapter );
		viewPager.setOnPageChangeListener(this);
		
		// Starts far into the very large page range so the user can swipe either way; 8 * 10000 =
		// 80000 is a multiple of 8, so the first page shown is color 0.
		viewPager.setCurrentItem( list.size()*10000 );	
		
		setupTimer();
		
    	// Registered here and unregistered in onDestroy, so the pair spans the whole life of the
    	// activity.
    	alarmChangeReceiver = new MyBroadcastReceiver();
        IntentFilter filter = new IntentFilter();  
        filter.addAction("oblato.action.alarm");  
        registerReceiver(alarmChangeReceiver, filter); 
	}
	
	/**
	 * The view argument is not read, which lets the touch listener call this with null for a tap.
	 */
	public void onClockScreenClick( View view )
	{
		Intent intent = new Intent("oblato.action.clockscreen");
		this.sendBroadcast( intent, null );
		
		finish();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// setupTimer runs in every onCreate, so pageTimer is set here; cancelling it stops further
		// ticks from posting to handler.
		pageTimer.cancel();
		unregisterReceiver(alarmChangeReceiver);
	}
	
	@Override
	public void onPageScrollStateChanged( int state )
	{
		scrollState = state;
	}
	 
	@Override
	public void onPageScrolled( int position, float positionOffset, int positionOffsetPixels )
	{
	}
	 
	@Override
	public void onPageSelected( int position )
	{
	}
	
	/**
	 * Presents the eight descriptions as a very long run of pages: page position p shows
	 * description p % list.size(), so swiping sideways cycles through the colors.
	 */
	public class MyAdapter extends PagerAdapter
	{
		private Context	   context;
		private List<String> list;
		private LayoutInflater layoutInflater;
		/**
		 * Set to getCount() on each refresh and counted down by getItemPosition; because
		 * getCount() is Integer.MAX_VALUE, each page asked about after a refresh reports
		 * POSITION_NONE, which makes ViewPager destroy and re-create it with the new data.
		 */
		private int mChildCount = 0;
		
		private float mPosX;
		private float mPosY; 
		private float mCurPosX;
		private float mCurPosY;
		
		public MyAdapter( Context context, List<String> list )
		{
			this.context = context;
			this.list    = list;
			layoutInflater = LayoutInflater.from( context );
		}
		
		@Override
		public void notifyDataSetChanged()
		{
			mChildCount = getCount(); 
			super.notifyDataSetChanged();
		}	
		
		@Override
		public int getCount()
		{
			return Integer.MAX_VALUE;
		}
		
		@Override
		public boolean isViewFromObject( View view, Object object )
		{
			return view == object;
		}
		
		@Override
		public int getItemPosition( Object object )
		{
			int position;
		   if ( (mChildCount > 0) ) 
		   {
		      mChildCount--;
		      position = POSITION_NONE;
		   }
		   else
		   {
		      position = super.getItemPosition(object);
		   }
		   return position;
		}
				
		@Override
		public void restoreState( Parcelable state, ClassLoader loader )
		{
		}
		
		@Override
		public Parcelable saveState()
		{
			return null;
		}
		
		@Override
		public void startUpdate( View container )
		{
		}
		
		@Override
		public Object instantiateItem( ViewGroup container, int position )
		{
			int size  = list.size();
			
			// Example: position 80003 with 8 entries gives index 3, the fourth color.
			int index = position%size;
			
			// A page for this color already in the container is found by its tag (index + 10) and
			// reused, so only its text and colors are refreshed; otherwise a new view is inflated,
			// tagged, added and given the gesture listener.
			View layout = container.findViewWithTag(index+10);
			if (layout==null)
			{
				Log.d(TAG, "Hh");
				
				layout = layoutInflater.inflate( R.layout.poster_list_item, null, false );
				layout.setTag(index+10);
				
				container.addView( layout, 0 );
				
				setGestureListener(layout);
			}
			
			// Text size in dp: 140 in portrait, 200 in landscape.
			float  txtSize = 140;
			
			// Checks the orientation of the screen
			if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				Log.i("info", "landscape");
				
				txtSize = 200;
			}
				
	        Typeface helveticaUltraLight = Typeface.createFromAsset( getResources().getAssets(), "fonts/Helvetica Neue UltraLight.ttf");
	  
	        String text = list.get(index);	        
	        // Fields come in the order updateClock writes them: alpha, blink, color, 12-hour flag,
	        // hour, minute, next hour, next minute, date line.
	        String[] sepList = text.split("_");
	        
	        int alpha   = Integer.parseInt(sepList[0]);
	        int blink 	= Integer.parseInt(sepList[1]);	        
	        int color   = Integer.parseInt(sepList[2]);
	        int timeFormat12= Integer.parseInt(sepList[3]);

	        int hour    = Integer.parseInt(sepList[4]);
	        int minute 	= Integer.parseInt(sepList[5]);
	        int nextHour= Integer.parseInt(sepList[6]);
	        int nextMin = Integer.parseInt(sepList[7]);

	        // The 12-hour display has no AM/PM: hour 0 becomes 12 and 13 becomes 1, while 24-hour
	        // mode pads the hour to two digits.
	        if (timeFormat12 == 1)
	        {
	        	if (hour >= 12)
	        		hour -= 12;
	        	if (hour == 0)
	        		hour = 12;
	        	
	        	text = String.format(Locale.ENGLISH, "%d:%02d", hour, minute);
	        }
	        else
	        	text = String.format(Locale.ENGLISH, "%02d:%02d", hour, minute);
	        	
	        // Set Clock time
	        TextView tw = (TextView) layout.findViewById(R.id.clock_screen_time);
	        tw.setText(text);
	        tw.setTextSize(TypedValue.COMPLEX_UNIT_DIP, txtSize);
	        tw.setTypeface(helveticaUltraLight);
	        
	        SpannableStringBuilder spannable = new SpannableStringBuilder(tw.getText().toString());
	        
	        int nor_color = Constant.colors[color];
	        int fad_color;
	        
	        // blink alternates between 1 and 0 on successive ticks; at 1 the colon takes the
	        // normal color, at 0 the faded one, so the colon flashes once a second.
	        if ( blink == 1 )
	        	fad_color = Constant.colors[color];
	        else
	        	fad_color = Constant.fadeColors[color];
	        
	        // The page alpha replaces the top byte of each color; for example brightness 0.7 gives
	        // alpha 178 (0xB2) in front of the palette's RGB.
	        nor_color = ( alpha << 24 ) | ( nor_color & 0xffffff );
	        fad_color = ( alpha << 24 ) | ( fad_color & 0xffffff );
	        
	        tw.setTextColor( nor_color );
	        
	        ForegroundColorSpan foregroundColorSpanBL = new ForegroundColorSpan( nor_color );
	        ForegroundColorSpan foregroundColorSpanTR = new ForegroundColorSpan( fad_color );

	        // The colon is always the third character from the end: for "9:05" the spans cover 0-1
	        // normal, 1-2 (the colon) faded, and 2-4 normal.
	        spannable.setSpan( foregroundColorSpanBL, 0, text.length()-3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
	        spannable.setSpan( foregroundColorSpanTR, text.length()-3, text.length()-2, Spannable.SPAN_INCLUSIVE_INCLUSIVE );
	        spannable.setSpan( foregroundColorSpanBL, text.length()-2, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
	        tw.setText(spannable);      
	        	
	        // Set Time info
	        TextView tw2 = (TextView) layout.findViewById(R.id.clock_screen_info);
	        tw2.setText(sepList[8]);
	        tw2.setTextColor(nor_color);
	        
	        ImageView imageView = (ImageView) layout.findViewById(R.id.clock_screen_icon);

	        TextView tw3 = (TextView) layout.findViewById(R.id.clock_screen_next_alarm);
	        // 99 is the marker updateClock writes when nextTriggerTime is -1; the alarm icon and
	        // next-alarm text are then hidden but keep their space in the layout.
	        if ( nextHour == 99 )
	        {
	        	imageView.setVisibility(View.INVISIBLE);
	        	tw3.setVisibility(View.INVISIBLE);
	        }
	        else
	        {
	        	imageView.setVisibility(View.VISIBLE);
	        	tw3.setVisibility(View.VISIBLE);
	        	
	        	// The icon id is the base resource id plus the color index, so the eight icons are
	        	// expected to have consecutive ids in color order.
	        	imageView.setImageResource(R.drawable.ic_alarmlist_sound_normal+color);
	        	tw3.setTextColor(nor_color);
	        	
	        	// Unlike the main time, the next alarm shows AM or PM: hour 0 becomes 12 AM, 12
	        	// stays 12 PM, 15 becomes 3 PM.
	        	if (timeFormat12 == 1)
	        	{
	        		String ampm = "AM";
	        		if (nextHour >= 12)
	        		{
	        			nextHour -= 12;
	        			ampm = "PM";
	        		}
	        		if (nextHour == 0)
	        			nextHour = 12;
	        	
	        		text = String.format(Locale.ENGLISH, "Sound Alarm At %d:%02d %s", nextHour, nextMin, ampm);
	        	}
	        	else
	        		text = String.format(Locale.ENGLISH, "Sound Alarm At %02d:%02d", nextHour, nextMin);	
	        		        	
	        	tw3.setText(text);
	        }
	        
			return layout;
		}
		
		@Override
		public void finishUpdate( View container )
		{
		}
		
		@Override
		public void destroyItem( View container, int position, Object object )
		{
			( (ViewPager) container ).removeView( (View) object );
		}
		
		/**
		 * The touch positions are adapter fields shared by every page's listener, so only one
		 * gesture is tracked at a time.
		 */
		private void setGestureListener(View myView)  
		{  
		    myView.setOnTouchListener(new View.OnTouchListener() 
		    {   
		        @Override  
		        public boolean onTouch(View v, MotionEvent event)   
		        {    
		            switch (event.getAction()) {    
		            case MotionEvent.ACTION_DOWN: 
		            	
		            	mPosX = event.getX();  
		            	mPosY = event.getY();  
		                Log.e(TAG, "ACTION_DOWN" + mPosY);  
		                
		                mCurPosX = mPosX;  
		                mCurPosY = mPosY;  
		                break;    
		            case MotionEvent.ACTION_MOVE: 
		            	mCurPosX = event.getX();   
		            	mCurPosY = event.getY();  
		                break;
		                
		            case MotionEvent.ACTION_UP: 		            	
		                // On release, a vertical travel of more than 25 pixels counts as a swipe:
		                // downward dims through touchDown, upward brightens through touchUp, and
		                // anything shorter is a tap that closes the screen.
		                if ( mCurPosY - mPosY > 0 && ( Math.abs(mCurPosY - mPosY) > 25) )   
		                {  
		                    Log.e(TAG, "move down" + (mCurPosX - mPosY));  
		                    touchDown();
		                 
		                }   
		                else if ( mCurPosY - mPosY < 0  && ( Math.abs(mCurPosY - mPosY) > 25) )   
		                {  
		                	Log.e(TAG, "move up" + (mCurPosX - mPosY));
		                	touchUp();
		                }  
		                else  
		                {
		                	Log.e(TAG, "stand" + (mCurPosX - mPosY));
		                	onClockScreenClick(null);
		                }
		                break;   
		            }   
		            // Returning true keeps this view receiving the MOVE and UP events of the
		            // gesture.
		            return true;   
		        }    
		    });
		}
		
		    
	}
	
	/**
	 * Each step adds 0.3, capped at 1.0: from 0.2 the values go 0.5, 0.8, 1.0; the new brightness
	 * is applied at once instead of waiting for the next tick.
	 */
	public void touchUp()
	{
		alpha += 0.3f;
		if (alpha > 1.0f)
			alpha = 1.0f;
		
		updateClockScreen();
	}
	
	/**
	 * Each step subtracts 0.3, floored at 0.2: from 1.0 the values go 0.7, 0.4, 0.2, which gives
	 * alpha 51 at the bottom.
	 */
	public void touchDown()
	{
		alpha -= 0.3f;
		if (alpha < 0.2f)
			alpha = 0.2f;
		
		updateClockScreen();
	}
	
	/**
	 * Alarm trigger times are minutes after midnight, compared with the current second of the day
	 * by multiplying by 60. Each alarm that is not closed or running becomes a candidate counted
	 * from today's midnight, possibly days ahead, or its own next trigger time when that is not
	 * -1; the smallest candidate wins.
	 */
	private void updateNextAlarm()
	{
    	nextTriggerTime = -1;
    	if ( LogicCenter.rootActivity.isDeviceConn() )
    	{
	    	List<AlarmModel> alarmList = LogicCenter.getInstance().getAlarms();
	    	
			Calendar cal = Calendar.getInstance();
			
			int hour   = cal.get( Calendar.HOUR_OF_DAY );
			int minute = cal.get( Calendar.MINUTE );
			int second = cal.get( Calendar.SECOND );
			
			// Sunday is 0 through Saturday 6, matching the bit positions of a weekly repeat mask.
			int wday = cal.get( Calendar.DAY_OF_WEEK ) - 1;
			int cursec = ( ( hour*60 ) + minute )*60 + second;
			
	    	for (int i = 0; i < alarmList.size(); i++)
	    	{
	    		AlarmModel alarmModel = alarmList.get(i);
	    		if (alarmModel.getState() == Constant.AlarmStateClose || alarmModel.getState() == Constant.AlarmStateRunning)
	    			continue;
	    	
	    		int triggerTime = 0;
	    		if (alarmModel.getNextTriggerTime() == -1)
	    		{
	    			if (alarmModel.getRepeat() == Constant.RepeatNever || alarmModel.getRepeat() == Constant.RepeatEveryDay) // no repeat or every day
	    			{
	    				// Example: alarm at 420 (7:00) at 8:00, so cursec 28800 >= 25200 and the
	    				// candidate becomes 420 + 1440 = 1860, tomorrow.
	    				triggerTime = alarmModel.getTriggerTime();
	    				if (cursec >= alarmModel.getTriggerTime() * 60)
	    					triggerTime += 24 * 60;
	    			}
	    			else
	    			{
	    				// Walks from today through the next six days to the first day whose bit is
	    				// set. On Wednesday (3) with only Friday's bit (32) set, j = 2 matches and
	    				// the candidate is T + 2880. If today is the only day and its time has
	    				// passed, j = 0 sets T + 1440 and six misses add 1440 each, ending at T +
	    				// 7 * 1440.
	    				for (int j = 0; j < 7; j++)
		    			{
		    				int day = (wday+j);
		    				if (day > 6)
		    					day = day - 7;
		    		
		    				int value = (int) Math.pow(2.0, day);
		    				if ((alarmModel.getRepeat() & value) != 0)
		    				{
		    					if (j != 0)
		    					{
		    						triggerTime = alarmModel.getTriggerTime() + j * 24 * 60;
		    						break;
		    					}
		    				
		    					if (cursec < alarmModel.getTriggerTime() * 60)
		    					{
		    						triggerTime = alarmModel.getTriggerTime();
		    						break;
		    					}
		    					else
		    						triggerTime = alarmModel.getTriggerTime() + 24 * 60;
		    				}
		    				else
		    					triggerTime += 24 * 60;
		    			}
	    			}
	    		}
	    		else
	    			triggerTime = alarmModel.getNextTriggerTime();
	
		    	if (nextTriggerTime == -1)
		    		nextTriggerTime = triggerTime;
		    	else
		    		nextTriggerTime = Math.min(nextTriggerTime, triggerTime);
	    	}
	    	
	    	// Reduces the soonest candidate to a time of day; with no candidate the value stays
	    	// -1, because -1 % 1440 is -1 in Java.
	    	nextTriggerTime = nextTriggerTime % (24*60);
    	}
    }	
		    		

	/**
	 * Starts at 1 and flips after each updateClock call, so successive page sets alternate the
	 * colon color.
	 */
	private int blink = 1;
	
	/**
	 * One string per color, so all pages share the same time, date and next alarm and differ only
	 * in color.
	 */
	private void updateClock()
	{
		SettingModel settingModel = LogicCenter.getInstance().getSettings();
		
		Calendar cal = Calendar.getInstance();

		int hour   = cal.get( Calendar.HOUR_OF_DAY );
		int minute = cal.get( Calendar.MINUTE );
		cal.get( Calendar.AM_PM );
		
		int weekday= cal.get( Calendar.DAY_OF_WEEK );
		int mday   = cal.get( Calendar.DAY_OF_MONTH );
		int month  = cal.get( Calendar.MONTH ) + 1;
			
		String withInfo;
		withInfo =  String.format(Locale.ENGLISH,  "%s, %s %d", 
													Constant.getWeek(weekday), 
											        Constant.getMonth(month), 
											        mday);
		
		list.clear();
		
		// 99 marks no upcoming alarm; otherwise, for example, 450 minutes becomes hour 7, minute
		// 30.
		int nexthour = 99;
		int nextmin = 99;
		if(nextTriggerTime != -1)
		{
			nexthour = nextTriggerTime / 60;
			nextmin = nextTriggerTime % 60;
		}
		
		// format: alpha/blink/color/12h format/hour/min/next hour/next min/info
		int  alphaInt = (int) (255*alpha);
		int  timeFormat12 = settingModel.isTimeFormat12() ? 1 : 0;
		
		for (int color = 0; color < 8; color++)
		{
			String  str  = String.format(Locale.ENGLISH, "%d_%d_%d_%d_%d_%d_%d_%d_%s", alphaInt, blink, color, 
					                                                                    timeFormat12, hour, minute,
					                                                                    nexthour, nextmin, withInfo);
			list.add(str);
		}
		
		blink = 1 - blink;		
	}
	
	/**
	 * Moves ahead by exactly list.size() pages so the same color stays in view while the pager
	 * re-requests the page; past 100000 it drops back by 100000, also a multiple of 8, so the
	 * color is kept and the position stays bounded.
	 */
	private void updateViewPage()
	{
		int currentPage = viewPager.getCurrentItem();
		currentPage += list.size();
		
		if ( currentPage > 100000 )
		{
			currentPage -= 100000;
		}
		
		viewPager.setCurrentItem( currentPage, false );
	}
	
	private void updateClockScreen()
	{
		updateClock();
		
		updateViewPage();
	}
	
	private void setupTimer()
	{
		// Daemon timer that fires at once and then every second; its thread only posts a message,
		// because views must be changed on the main thread where handler was created.
		pageTimer = new Timer(true);
        pageTimer.schedule( 
        	new TimerTask() 
        	{
        		@Override
            	public void run() 
        		{
        			Message message = new Message();
        	        message.what = 1;
                
                	handler.sendMessage(message);
        		}
        	}, 0, 1000 );
	}

    Handler handler = new Handler()
    {
    	@Override
        public void handleMessage(Message msg)
    	{
    		switch (msg.what)
			{
				case 1:
					if ( scrollState == ViewPager.SCROLL_STATE_IDLE )
					{
						updateClockScreen();
						// notifyDataSetChanged resets mChildCount so the visible pages are
						// re-created from the freshly rebuilt strings.
						myAdapter.notifyDataSetChanged();
					}
					break;				
			}
        }   
    };
            
}
