/*
 * Shows the connection state of a speaker and a vibrator device, or a clock panel in their place,
 * switched by setConnScreen. A one-second timer posts to a main-thread Handler that redraws the
 * clock with a flashing colon. The activity stores itself in LogicCenter.connectActivity, through
 * which vibratorConnected and updateSpeakerConnectState can be called with new states. onConnClick
 * either opens the system Bluetooth settings or asks the root activity to rescan for the vibrator.
 */
package com.oblato.silentcallclock;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblato.database.SettingModel;
import com.oblato.utils.Constant;

import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class ConnectActivity extends BaseActivity
{
	private static final String TAG = ConnectActivity.class.getSimpleName();
		
	private TextView textViewInfo;
	private TextView textViewTime;
	
	private TextView textViewSpeaker;
	private TextView textViewVibrator;
	
	private ImageView bleConnectSpeaker;
	private ImageView bleConnectVibrator;

	private static final long SCAN_PERIOD = 6000;
	
	private Timer timer;
	/**
	 * Flips between 0 and 1 on each tick; at 1 the colon is drawn in the normal black, at 0 in
	 * light gray.
	 */
	private int   blink = 0;
	
	private View  viewConnDevices;
	private View  viewConnScreen;
	
	@Override
	protected void onForward(View view)
	{
		super.onForward(view);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.activity_connect);
		
		this.setTitle(" ");
		
		LogicCenter.connectActivity = this;
		
		//Get Windows size
		WindowManager wm = getWindowManager();
		// The logo is half the display width with a 3:1 shape; a 1080-pixel-wide display gives 540
		// by 180.
		int width = wm.getDefaultDisplay().getWidth();
		
		ImageView imageView = (ImageView) findViewById(R.id.conn_screen_logo);
		ViewGroup.LayoutParams params = imageView.getLayoutParams();
		params.width = width/2;
		params.height = params.width/3;
		
		imageView.setLayoutParams(params);
		
		viewConnDevices = findViewById(R.id.conn_devices);
		viewConnScreen = findViewById(R.id.conn_clock_screen);
					
		bleConnectSpeaker = (ImageView) findViewById(R.id.conn_speaker_icon);
		bleConnectVibrator = (ImageView) findViewById(R.id.conn_vibe_icon);
		
		textViewSpeaker = (TextView) findViewById(R.id.conn_speaker_text);
		textViewVibrator = (TextView) findViewById(R.id.conn_vibe_text);
		
		textViewTime = (TextView) findViewById(R.id.conn_screen_time);
		textViewInfo = (TextView) findViewById(R.id.conn_screen_info);
				
		Typeface helveticaUltraLight = Typeface.createFromAsset(getResources().getAssets(), "fonts/Helvetica Neue UltraLight.ttf");
	        
		textViewTime.setTypeface(helveticaUltraLight);
        
		// Seeds the speaker label from the root activity's current state so it is right before any
		// connection event arrives.
		if ( LogicCenter.rootActivity.getSpeakerConn() )
			updateSpeakerConnectState(BluetoothDevice.ACTION_ACL_CONNECTED);
		else
			updateSpeakerConnectState(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		
		// The clock timer runs from creation, before setConnScreen is ever called.
		setupClockTimer();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if ( timer != null )
			timer.cancel();
	}

	/**
	 * Showing the clock panel restarts the timer; showing the device list cancels it and clears
	 * the field, which is why onDestroy checks for null.
	 */
	public void setConnScreen(boolean connScreen)
	{
		if ( connScreen )
		{			
			this.setTitle(" ");
			
			viewConnDevices.setVisibility(View.INVISIBLE);
			viewConnScreen.setVisibility(View.VISIBLE);
				
			setupClockTimer();
		}
		else
		{			
			this.setTitle("Connect");
			
			viewConnDevices.setVisibility(View.VISIBLE);
			viewConnScreen.setVisibility(View.INVISIBLE);
			
			if ( timer != null )
			{
				timer.cancel();
				timer = null;
			}
		}
	}
	
	private void updateClock()
	{	
		SettingModel settingModel = LogicCenter.getInstance().getSettings();
		
		String text;
		
		Calendar cal = Calendar.getInstance();

		int minute = cal.get( Calendar.MINUTE );
		cal.get( Calendar.AM_PM );
		
		int weekday= cal.get( Calendar.DAY_OF_WEEK );
		int mday   = cal.get( Calendar.DAY_OF_MONTH );
		int month  = cal.get( Calendar.MONTH ) + 1;
			
		if ( settingModel.isTimeFormat12() )
		{	
			// Calendar.HOUR runs 0 to 11, so noon and midnight read 0 and are shown as 12.
			int hour12 = cal.get( Calendar.HOUR );
			if ( hour12 == 0 )
				hour12 = 12;
			
			text = String.format(Locale.ENGLISH, "%d:%02d", hour12, minute);
		}
		else
		{	
			text = String.format(Locale.ENGLISH, "%02d:%02d", cal.get( Calendar.HOUR_OF_DAY ), minute);
		}
		
		textViewTime.setText( text );
		textViewTime.setTextColor(0xff000000);
		
		SpannableStringBuilder spannable = new SpannableStringBuilder(textViewTime.getText());
        
        int nor_color = 0xff000000;
        int fad_color = 0xffC6C6C6;
            
        if ( blink == 1 )
        	fad_color = nor_color;
                
        ForegroundColorSpan foregroundColorSpanBL = new ForegroundColorSpan( nor_color );
        ForegroundColorSpan foregroundColorSpanTR = new ForegroundColorSpan( fad_color );
      
        // The colon is the third character from the end: for "9:05" the spans cover 0-1 black, 1-2
        // the colon, and 2-4 black.
        spannable.setSpan( foregroundColorSpanBL, 0, text.length()-3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
        spannable.setSpan( foregroundColorSpanTR, text.length()-3, text.length()-2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
        spannable.setSpan( foregroundColorSpanBL, text.length()-2, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
        textViewTime.setText(spannable);
        
		String withInfo;
		withInfo =  String.format(Locale.ENGLISH,  "%s, %s %d", 
													Constant.getWeek(weekday), 
											        Constant.getMonth(month), 
											        mday);
        
        textViewInfo.setText(withInfo);

		blink = 1 - blink;
	}
	
	private void setupClockTimer()
	{
		// Cancels any running timer first so repeated calls never leave two timers ticking.
		if ( timer != null )
			timer.cancel();
		
		timer = new Timer(true);
        timer.schedule( 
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
						updateClock();
					break;				
			}
        }   
    };

    public void onConnClick( View view )
	{		
    	int id = view.getId();
    	if ( id == R.id.conn_speaker_section )
    	{
    		// open BT setting
    		Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS); 
    	    startActivity(intent);
    	}
    	else
    	{
    		// A scan starts only after an error, which vibratorConnected shows as
    		// not connected.
    		if ( LogicCenter.rootActivity.getVibratorConn() == RootActivity.CONNECT_STATE_ERROR )
    		{
    			// scan vibrator device
    			LogicCenter.rootActivity.processDeviceScan();
    		}
    	}
	}

    /**
     * CONNECTED means connected, DISABLED means connecting, and any other value means not connected.
     */
    public void vibratorConnected(int value)
	{
		if ( value == RootActivity.CONNECT_STATE_CONNECTED )
		{
			bleConnectVibrator.setImageResource(R.drawable.ic_tab_connect_selected);
			textViewVibrator.setText("Connected");
		}
		else
		{
			bleConnectVibrator.setImageResource(R.drawable.ic_tab_connect_normal);
			if ( value == RootActivity.CONNECT_STATE_DISABLED )
				textViewVibrator.setText("Connecting");
			else
				textViewVibrator.setText("Not Connected");
		}
	}
	
    public void updateSpeakerConnectState(String action)
	{
		// Only ACL_CONNECTED and ACL_DISCONNECTED change the icon and text; the other actions
		// tested here leave the display as it is.
		if ( BluetoothDevice.ACTION_ACL_CONNECTED.equals(action) )
	    {
			bleConnectSpeaker.setImageResource(R.drawable.ic_tab_connect_selected);
			textViewSpeaker.setText("Connected");
	    }
		else if ( BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action) ||
				( BluetoothDevice.ACTION_FOUND.equals(action) ) )
			;
		else if ( BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action) )
		{
			bleConnectSpeaker.setImageResource(R.drawable.ic_tab_connect_normal);
			textViewSpeaker.setText("Not Connected");
		}
		else if ( action.equals(BluetoothAdapter.STATE_OFF) || 
				  action.equals(BluetoothAdapter.STATE_ON) )
		{
		}
		else if ( action.equals(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED) )
		{
			
		}
	}
}
