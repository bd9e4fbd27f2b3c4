/*
 * Main screen of a sound-triggered recorder. While the screen is visible, a SoundSwitch runs on
 * its own thread and briefly lights an LED image each time the sound level passes a threshold set
 * by the seek bar. The start button saves RECORDTIME, VOLUME and ENDTIME to the preferences file,
 * sets a wakeup alarm that broadcasts to AlarmReceiver at the start time, shows a summary toast
 * and closes the screen. The two time pickers and the start button share start_time, end_time and
 * their set flags. A launch counter decides whether Back closes at once or first shows a dialog.
 */
package ralbevel.android.snorerecorder;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.Calendar;

public class SnoreRecorder extends Activity {
    /**
     * The screen uses this name both when counting launches and when saving recording settings.
     */
    public static final String PREFERENCES_FILE_NAME = "PreferencesFile"; 
    private AdView mAdView;
    private Spinner mSpinner;
    private Button button01;
    private Button button02;
    private Button button04;
    private Button button05;
    private Button button06;
    /**
     * Maps spinner positions 0..4 to the stored RECORDTIME value, so the third item saves 3.
     */
    private int[] recordtime = { 1, 2, 3, 4, 5 };
    private SoundSwitch mSoundSwitch;
    /**
     * Threshold passed to SoundSwitch. The seek bar writes 10000 - progress, so the starting
     * progress of 5000 gives 5000, and moving the bar right lowers the threshold.
     */
    private int volume = 5000;
    private Toast mToast;
    private Resources resources;
    /**
     * Hour and minute read when a picker opens; onTimeSet subtracts them from the picked time to
     * get an offset.
     */
    private int hour;
    private int minute;
    private boolean start_setflag = false;
    private boolean end_setflag = false;
    /**
     * Epoch milliseconds. They are valid only while the matching set flag is true, or after the
     * start thread fills in the defaults.
     */
    private long  start_time = 0;
    private long end_time = 0;
    /**
     * Created with the activity on the main thread, so anything posted to it runs on the UI
     * thread.
     */
    private Handler mHandler = new Handler();
    private ImageView imageView1;
    /**
     * Set once and never cleared here, so each activity instance starts the scheduling thread at
     * most once.
     */
    private boolean start_buttonflag = false;    
    /**
     * Launch counter cycled through 0..4; onKeyEventBack uses it.
     */
    private int count;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to run before setContentView, or the framework throws.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.main);
        setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.icon);
        
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        mAdView = (AdView) findViewById(R.id.ad_view);
        AdRequest adRequest = new AdRequest.Builder()
        .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
        .build();
        mAdView.loadAd(adRequest);
        
        resources = getResources();
        imageView1 = (ImageView) findViewById(R.id.ImageView01);
        imageView1.setImageResource(R.drawable.led_off_l_r);
        
        
        // Stored values run 1,2,3,4,0,1,... When the key is missing, the first launch stores 1 and
        // the fourth stores 4. So count is 4 on one launch in every five.
        SharedPreferences settings = getSharedPreferences(PREFERENCES_FILE_NAME, MODE_PRIVATE); 
        count = settings.getInt("COUNT",0);
        count++;
        if(count > 4) count = 0;
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("COUNT",count);
        editor.commit();        
        
        mSpinner = (Spinner) findViewById(R.id.Spinner01);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        String[] strs={(String)resources.getText(R.string.recording_time_1),
        		(String)resources.getText(R.string.recording_time_2),
        		(String)resources.getText(R.string.recording_time_3),
        		(String)resources.getText(R.string.recording_time_4),
        		(String)resources.getText(R.string.recording_time_5)};
        // Items are added in the same order as recordtime, so a spinner position indexes that
        // array directly.
        for(int i=0;i<strs.length;i++)adapter.add(strs[i]);
        mSpinner.setAdapter(adapter);
        mSpinner.setSelection(0);
        
        button01 = (Button) findViewById(R.id.Button01);
        button01.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	if(start_buttonflag==false){
            		start_buttonflag=true;
            		// The sleeps and the preference commit run off the UI thread. The toast is
            		// handed back through mHandler2.
            		Thread t=new Thread(new Runnable() {
                        public void run() {
            			try{
            				// Stops level monitoring before the recording is scheduled. Any
            				// exception here is ignored.
            				mSoundSwitch.stop();
            				Thread.sleep(200);
            			}catch(Exception e){}
            		
            			SharedPreferences settings = getSharedPreferences(PREFERENCES_FILE_NAME, MODE_PRIVATE); 
            			SharedPreferences.Editor editor = settings.edit();
            			editor.putInt("RECORDTIME",recordtime[mSpinner.getSelectedItemPosition()]);
            			editor.putInt("VOLUME",volume);
            			
            			// With no start picked, the alarm goes 5 minutes from now and the end is
            			// 30 minutes after that. For example, at 23:10 the alarm is set for 23:15
            			// and ENDTIME for 23:45. A picked end time is used as it stands.
            			Calendar calendar = Calendar.getInstance();
            			calendar.setTimeInMillis(System.currentTimeMillis());
            			if(start_setflag){
            				calendar.setTimeInMillis(start_time);
            				if(end_setflag){
            					 editor.putLong("ENDTIME",end_time);
            				}
            				else{
            					// With no end picked, the end defaults to 30 minutes after the
            					// picked start.
            					end_time=start_time+1000*60*30;
            					editor.putLong("ENDTIME",end_time);
            				}
            			}
            			else{
            				calendar.add(Calendar.MINUTE, 5);
            				start_time=calendar.getTimeInMillis();
            				if(end_setflag){
            					 editor.putLong("ENDTIME",end_time);
            				}
            				else{
            					// At this point calendar holds the new start_time, so this matches
            					// start_time plus 30 minutes.
            					end_time=calendar.getTimeInMillis()+1000*60*30;
            					editor.putLong("ENDTIME",end_time);
            				}
            			}
            			editor.commit();
            			
            			try{
            			Thread.sleep(200);
            			}catch(Exception e){}
            			
            			Intent intent = new Intent(SnoreRecorder.this, AlarmReceiver.class);
            			// Request code 0 with no flags. AlarmManager.set with an equal
            			// PendingIntent replaces any earlier alarm for it.
            			PendingIntent sender = PendingIntent.getBroadcast(SnoreRecorder.this, 0, intent, 0);
            			// Clears the start flag so the next run falls back to the 5-minute default
            			// unless a start is picked again.
            			start_setflag=false;
            			        		
            			AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            			// RTC_WAKEUP fires at the wall-clock start time and wakes the device if it
            			// is asleep.
            			alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
            			
            			// mHandler2 is bound to the main thread, so the toast is built there even
            			// though this runs on the worker.
            			mHandler2.sendEmptyMessage(1);
            			finish();
            		}});
            			t.start();
            	}
            }
            });
        
        button02 = (Button) findViewById(R.id.Button02);
        button02.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// The base for the picker offset is taken when the button is pressed. start_time
            	// takes base plus offset only if a time is confirmed, so a cancel keeps the earlier choice.
            	final long base=System.currentTimeMillis();

            	Calendar calendar = Calendar.getInstance();
            	hour = calendar.get(Calendar.HOUR_OF_DAY);
            	minute = calendar.get(Calendar.MINUTE);
            	TimePickerDialog timePickerDialog=new TimePickerDialog(SnoreRecorder.this,new TimePickerDialog.OnTimeSetListener(){ 
          	      public void onTimeSet(TimePicker view, int hourOfDay, int pickerminute) { 
          	         // For example, opened at 22:40:37 with 06:15 picked: -25 minutes plus -16
          	         // hours gives -16h25m. The next-day rule adds 24h, giving +7h35m, which is
          	         // 06:15:37.
          	         int sabun=(pickerminute-minute)*60*1000;
          	         start_time=base+sabun;

          	         sabun=(hourOfDay-hour)*60*60*1000;
          	         start_time=start_time+sabun;
          	         // a time earlier than now means the next day
          	         if(hourOfDay<hour || (hourOfDay==hour && pickerminute<minute)){
          	        	 sabun=1000*60*60*24;
          	        	start_time=start_time+sabun;
          	         }
          	         
          	       // Drops the seconds left over from base, so the example becomes 06:15:00.
          	       // Picking the current minute gives the current minute, not the next day.
          	       start_time-=start_time%(1000*60);
          	       start_setflag=true;
          	      } 
          	    },hour, minute, true); 
            	timePickerDialog.setTitle(resources.getText(R.string.time_of_onset));
            	timePickerDialog.show();

            }
            });
        button04 = (Button) findViewById(R.id.Button04);
        button04.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Same offset calculation as the start picker, but it is measured from when this
            	// button is pressed, not from start_time.
            	final long base=System.currentTimeMillis();

            	Calendar calendar = Calendar.getInstance();
            	hour = calendar.get(Calendar.HOUR_OF_DAY);
            	minute = calendar.get(Calendar.MINUTE);
            	TimePickerDialog timePickerDialog=new TimePickerDialog(SnoreRecorder.this,new TimePickerDialog.OnTimeSetListener(){ 
          	      public void onTimeSet(TimePicker view, int hourOfDay, int pickerminute) { 
          	         int sabun=(pickerminute-minute)*60*1000;
          	         end_time=base+sabun;

          	         sabun=(hourOfDay-hour)*60*60*1000;
          	         end_time=end_time+sabun;
          	         // a time earlier than now means the next day
          	         if(hourOfDay<hour || (hourOfDay==hour && pickerminute<minute)){
          	        	 sabun=1000*60*60*24;
          	        	end_time=end_time+sabun;
          	         }
          	       // Truncates to a whole minute so the toast and ENDTIME show exact minutes.
          	       end_time-=end_time%(1000*60);
          	       end_setflag=true;
          	      } 
          	    },hour, minute, true); 
            	timePickerDialog.setTitle(resources.getText(R.string.termination_time));
            	timePickerDialog.show();

            }
            });
        button05 = (Button) findViewById(R.id.Button05);
        button05.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Opens the ListUp screen; request code 0.
            	Intent intent = new Intent(SnoreRecorder.this, ListUp.class);
            	startActivityForResult(intent,0);
            }
            });
        button06 = (Button) findViewById(R.id.Button06);
        button06.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Opens the Help screen; request code 0.
            	Intent intent = new Intent(SnoreRecorder.this, Help.class);
            	startActivityForResult(intent,0);
            }
            });
        SeekBar seekBar1 = (SeekBar) findViewById(R.id.SeekBar01);
        // Range 0..10000, read in reverse, so a progress of 8000 sets a threshold of 2000.
        seekBar1.setMax(10000);
        seekBar1.setProgress(5000);
        seekBar1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        	public void onStartTrackingTouch(SeekBar seekBar) {
            }
            public void onProgressChanged(SeekBar seekBar, int progress,
              boolean fromTouch) {
            	try{
            		// Updates the running switch straight away; the exception is ignored if none
            		// is running. volume still keeps the value for the next searchStart.
            		mSoundSwitch.setBorderVolume((short) (10000-progress));
            	}catch(Exception e){}
            	volume=10000-progress;
            }
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
            }); 
    }
    public void onResume(){
    	super.onResume();
    	
    	// Starts a new monitor each time the screen returns to the foreground; onPause stops it.
    	searchStart();

    	
    }
    public void onPause(){
    	super.onPause();
    	try{
    		mSoundSwitch.stop();
    	}catch(Exception e){}
    }
    public void searchStart(){
    	// Each call makes a new SoundSwitch and thread, so the one stopped in onPause is never
    	// reused.
    	mSoundSwitch = new SoundSwitch();
    	mSoundSwitch.setBorderVolume((short) volume);
    	mSoundSwitch.setOnVolumeReachedListener(new SoundSwitch.OnReachedVolumeListener() {
    		// Called from the monitoring thread, so the image change is posted to the main thread.
    		public void onReachedVolume(short volume) {
    			mHandler.post(new Runnable() {
    				public void run() {
    					imageView1.setImageResource(R.drawable.led_on_l_r);
    					// Queues the turn-off, so the LED stays lit until this message is handled.
    					mHandler2.sendEmptyMessage(0);
    				}
    			});
        }
    });
    Thread thread = new Thread(mSoundSwitch);
    thread.start();
    
    }
    private Handler mHandler2 = new Handler() {
        @Override
        public void handleMessage(Message msg) {

        	// Message 0 ends an LED flash. The 10 ms sleep runs on the main thread before the
        	// image is reset.
        	if(msg.what==0){
        		try{
        			Thread.sleep(10);
        		}catch(Exception e){}
        		imageView1.setImageResource(R.drawable.led_off_l_r);
        	}
        	else if(msg.what==1){

        		// Message 1 builds a custom toast showing the start and end as HH:mm in local
        		// time.
        		Calendar calendar = Calendar.getInstance();
        		calendar.setTimeInMillis(start_time);
        		int start_hour=calendar.get(Calendar.HOUR_OF_DAY);
        		int start_minute=calendar.get(Calendar.MINUTE);
        		calendar.setTimeInMillis(end_time);
        		int end_hour=calendar.get(Calendar.HOUR_OF_DAY);
            	int end_minute=calendar.get(Calendar.MINUTE);

        		// Cancels any earlier toast so repeated starts don't queue up summaries.
        		if(mToast!=null)mToast.cancel(); 
        		LayoutInflater inflater = getLayoutInflater();
        		View v=inflater.inflate(R.layout.custom_toast, null); 
        		ImageView iv = (ImageView) v.findViewById(R.id.imageview);
        		iv.setImageResource(R.drawable.icon); 
            	TextView tv01 = (TextView) v.findViewById(R.id.TextView01); 
            	TextView tv02 = (TextView) v.findViewById(R.id.TextView02); 
            	TextView tv03 = (TextView) v.findViewById(R.id.TextView03); 
            	TextView tv04 = (TextView) v.findViewById(R.id.TextView04); 
                TextView tv05 = (TextView) v.findViewById(R.id.TextView05); 
                tv01.setText(resources.getText(R.string.time_of_onset)); 
                tv02.setText(String.format("%02d:%02d",start_hour,start_minute)); 
                tv03.setText(resources.getText(R.string.termination_time)); 
                tv04.setText(String.format("%02d:%02d",end_hour,end_minute)); 
                tv05.setText(resources.getText(R.string.good_night)); 
                if(mToast!=null)mToast.cancel(); 
                mToast=new Toast(getApplicationContext()); 
                mToast.setDuration(Toast.LENGTH_LONG); 
                mToast.setView(v); 
                mToast.show();
        		
        	}
        }
    };

    
    /**
     * Only Back is intercepted; all other keys go to the default dispatch.
     */
    public boolean dispatchKeyEvent(KeyEvent event) { 
        boolean status = false; 
        switch(event.getKeyCode()){ 
        case KeyEvent.KEYCODE_BACK: 
            status = onKeyEventBack(event); 
            break; 

        } 
        if(status){ 
            return true; 
        } else { 
            return super.dispatchKeyEvent(event); 
        } 
    } 
    private boolean onKeyEventBack(KeyEvent event){ 

        if(event.getAction() == KeyEvent.ACTION_DOWN){
    		// On most launches Back closes at once. On the launch where count is 4, a dialog is
    		// shown first.
    		if(count!=4){
    			finish();
            }
            else{
	            View view = LayoutInflater.from(this).inflate(R.layout.link_to_pub,null); 
	            ImageView iv = (ImageView) view.findViewById(R.id.ImageView01);
	            iv.setImageResource(R.drawable.image);
	            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
	            dialog.setTitle(getText(R.string.thank_you));
	            dialog.setView(view);
	            dialog.setPositiveButton(getText(R.string.it_ends),new DialogInterface.OnClickListener() {
	            	public void onClick(DialogInterface dialog,int which) {
	            		dialog.dismiss(); 
	            		finish();
	            	}
	            });
	            dialog.setNegativeButton(getText(R.string.link_to_pub), new DialogInterface.OnClickListener() {
	            	public void onClick(DialogInterface dialog,int which) {
	            		  Intent intentcode = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:samplesoft"));
	                      startActivity(intentcode);
	                      dialog.dismiss(); 
	                      finish();
	                    }
	            });

	            // Not cancelable, so it closes only through its two buttons, and both end the
	            // activity.
	            dialog.setCancelable(false);
	            dialog.show();
	    	}

        } 

        // Always returns true, so every Back event, including ACTION_UP, is consumed and never
        // reaches super.dispatchKeyEvent.
        return true; 
    } 
}
