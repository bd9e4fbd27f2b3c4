/*
 * Lists the files in the app's external-storage folder, plays a tapped one with MediaPlayer and
 * deletes one after a long press and confirmation. Starting playback posts a handler message that
 * starts a thread advancing the seek bar every 100 ms. The volatile flags fplay, fstop, pauseFlag
 * and threadFlag let the main thread pause that thread, end it, or stop it when a new track
 * starts. The single button toggles between pause and resume while a track is active.
 */
package ralbevel.android.snorerecorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ListUp extends Activity {
	public static final String PREFERENCES_FILE_NAME = "PreferencesFile";
    public static final String SOFT_NAME = "SnoreRecorder";
    public static final String SOFT_NAME_DIRECTORY = "/" + SOFT_NAME + "/";
	
	ListView listView;
	ListItemAdapter adapter;
	Button button;
	boolean fedit = false;
	private Resources resources;
	private MediaPlayer mp;
	private TextView mTextView1;
	int time;
	/**
	 * Set by the main thread to make the current progress thread exit early; that thread clears it
	 * on exit.
	 */
	volatile boolean fstop = false;
	/**
	 * True from playback start until the progress thread exits.
	 */
	volatile boolean fplay = false;
	/**
	 * Index of the long-pressed row, read again in onActivityResult.
	 */
	int pos;
	private SeekBar seekBar1;
	volatile boolean pauseFlag = false;
	volatile boolean threadFlag = true;

    /** Called when the activity is first created. */
    @SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        button = (Button)findViewById(R.id.stop);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// The button does nothing unless a track has been started and its progress thread
            	// is still running.
            	if (fplay){		// 音楽を再生中(一時停止中含む)の場合、時間表示用スレッドは動いているよ
            		if(!pauseFlag) {	// ボタンがは「一時停止」するものだよ
            			pauseFlag = true;
            			if(null != mp){
                			mp.pause();
                		}
            			button.setText(getText(R.string.play));
            		} else {		// ボタンが「再生」するものだよ
            			pauseFlag = false;
            			if(null != mp){
            				mp.start();
            			}
            			button.setText(getText(R.string.halt));
            		}
            	}
            }
        });
        

        
        seekBar1 = (SeekBar)findViewById(R.id.SeekBar01);
        seekBar1.setMax(100);   
        seekBar1.setProgress(0);
        /*
         * progress を変更すると表示にも反映される。
         */
        seekBar1.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {    
                    public void onStartTrackingTouch(SeekBar seekBar) {    
                    }
                    public void onProgressChanged(SeekBar seekBar,int progress,boolean fromTouch) {    
                        
                    }
                    public void onStopTrackingTouch(SeekBar seekBar) {    
                    }
                }
            );

        mTextView1 = (TextView)findViewById(R.id.time);
        mTextView1.setText("0:00");
        
		/*
		 *	take resource
		 */
		resources = getResources();
        
        // One ListItem per file name, with an empty comment.
        List<ListItem> objects = new ArrayList<ListItem>(); 
		/*
		 * file check
		 */
        List<String> dirs = new ArrayList<String>();
		File sdcard = Environment.getExternalStorageDirectory();
		dirs.add(sdcard.getPath() + SOFT_NAME_DIRECTORY);
		int i = 0;
		int j = 0;
		for( ; dirs.size() > j; j++){
			File file = new File(dirs.get(j));
	        // list() returns null when the folder is missing or unreadable; the screen then shows
	        // a toast and never gets an adapter.
	        if(file.list() == null){
	        	Toast.makeText(this, resources.getText(R.string.NoData), Toast.LENGTH_LONG).show();
	        	return ;
	        }
			String[] filename = file.list();
			for( ; filename.length > i; i++){
				ListItem item = new ListItem();
				item.name = filename[i];
				item.comment = "";
				objects.add(item);
			}
		}
		// An existing but empty folder also ends in a toast with no list.
		if ( objects.size() == 0 ) {
        	Toast.makeText(this, resources.getText(R.string.NoData), Toast.LENGTH_LONG).show();
		} else {
			adapter = new ListItemAdapter(this, 0, objects);
		    listView = (ListView)findViewById(R.id.ListView01);
		    listView.setAdapter(adapter);
		    
		    listView.setOnItemClickListener(new ListView.OnItemClickListener(){
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// クリックされたアイテムを取得します
					ListView listView = (ListView)parent;
					final ListItem item = (ListItem)listView.getItemAtPosition(position);
					// 保存ディレクトリを取得
					File file = new File(Environment.getExternalStorageDirectory().getPath()+SOFT_NAME_DIRECTORY);
					// Tells the running progress thread to stop before a new track starts. The 200
					// ms sleep covers at least one of its 100 ms checks, so it can exit before its
					// replacement starts.
					if (fplay) {
						fstop = true;
					}
					try {
	                    Thread.sleep(200);
	                } catch (InterruptedException e) {
	                    e.printStackTrace();
	                }
					if(null != mp){
						mp.stop();
						mp.release();
					}
					// The old player is stopped and released above, so only one player exists at a
					// time.
					mp = new MediaPlayer();
					try {
						mp.setDataSource(file + "/" + item.name);
						mp.prepare();
						// Duration in milliseconds, read by the handler to size the seek bar and
						// the time label.
						time = mp.getDuration();
						mp.start();
						fplay = true;
						pauseFlag = false;
						button.setText(getText(R.string.halt));
						// Message 0 makes the handler start a new progress thread for this track.
						mHandler.sendEmptyMessage(0);
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (SecurityException e) {
						e.printStackTrace();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			});
		    
		    listView.setOnItemLongClickListener(new ListView.OnItemLongClickListener(){
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					// Blocks a second delete dialog while one is open; both buttons clear the
					// flag.
					if (!fedit) {
						fedit = true;
						// クリックされたアイテムを取得します
						ListView listView = (ListView)parent;
						final ListItem item = (ListItem)listView.getItemAtPosition(position);
						pos = position;
						
						new AlertDialog.Builder(ListUp.this)
                        .setTitle(resources.getText(R.string.delete))
                        .setMessage(resources.getText(R.string.delete_q))
                        .setPositiveButton(resources.getText(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                        		Delete(item.name);
                            	// The file is deleted first, then its row is removed, so the list
                            	// matches what is on disk.
                            	adapter.remove(item);
                            	fedit = false;
                            }
                        })
                        .setNegativeButton(resources.getText(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                            	fedit = false;
                            }
                        })
                        .show();
					}
					return true;
				}
			});
		}
    }
    
    
    
    
    // ハンドラ    
    private Handler mHandler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		if(msg.what==0){	// 再生開始時
    			// One seek-bar step per 100 ms tick; for example, 60000 ms gives a maximum of 600.
    			seekBar1.setMax(time / 100);    
    			// Shows minutes and zero-padded seconds; for example, 125000 ms shows 2:05.
    			mTextView1.setText(String.format("%d",time / 60000) + ":" + String.format("%02d",time % 60000 / 1000));
    			new Thread(new Runnable(){   
    				public void run() {
    					int aim = 0;
    					while(threadFlag){
    						try {
    							Thread.sleep(100);
    						} catch (InterruptedException e) {
    							e.printStackTrace();
    						}
    						// Progress only advances while not paused, so pausing freezes the bar
    						// at its position.
    						if(!pauseFlag){		// 一時停止中は'aim'(シーク)を止めるよ
    							aim = aim + 1;
    						}
    						seekBar1.setProgress(aim);
    						// The loop ends when the bar reaches the track length or when a new
    						// selection sets fstop.
    						if(aim >= time/100 || fstop) {
    							fstop = false;
    							break;
    						}
    					}
    					// Clearing fplay makes the pause button inactive until the next track
    					// starts.
    					fplay = false;
    				}
    			}).start();
    		}
    	}
    };
    
    
    
    
    
    /**
     * Deletes the named file from the app folder; any failure is swallowed.
     */
    public void Delete(String fname) {
		File file = new File(Environment.getExternalStorageDirectory().getPath()+SOFT_NAME_DIRECTORY+fname);
		// 記憶中に使用したファイルを削除
		try { file.delete(); } catch (Exception e){};
	}    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 0)	{
			// Uses the row saved by the last long press and renames it from the CHANGENAME
			// preference, defaulting to an empty string.
			ListItem item = (ListItem)listView.getItemAtPosition(pos);
			// プリファレンスから変更後の名前を取り出す
			SharedPreferences pref = getSharedPreferences(PREFERENCES_FILE_NAME, MODE_PRIVATE);
			// Only the in-memory row changes here; the file on disk is not renamed by this method.
			item.name = pref.getString("CHANGENAME", "");
			listView.invalidateViews(); /*これでdataの内容でlistviewが更新される*/
		}
	}
	@Override
    protected void onDestroy() {
		// Ends the loop of any running progress thread before the player is released.
		threadFlag = false;
		if(null != mp){
			mp.stop();
			mp.release();
		}
		System.gc();
		super.onDestroy();
    }
}
