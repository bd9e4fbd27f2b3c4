/*
 * Records from the microphone until a sample beats a stored threshold, then saves the most recent
 * stretch of audio as a WAV file in the app's external-storage directory. onCreate reads the
 * settings, takes a partial wake lock, posts a handler message that starts the recording thread,
 * and starts a watcher that ends the activity if the end time passes with nothing heard. The
 * recording thread fills two alternating in-memory buffers. Detection starts a timer that clears
 * isRecording; the thread then writes record.tmp, and addWavHeader turns it into a WAV that is
 * registered and announced in a notification. The flags isRecording, searchflag and checkendflag
 * are shared across these threads.
 */
package ralbevel.android.snorerecorder;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

public class AlarmActivity extends Activity {
    public static final String PREFERENCES_FILE_NAME = "PreferencesFile";
    public static final String SOFT_NAME = "SnoreRecorder";
    /**
     * Appended to the external storage root, this gives the folder that holds both record.tmp and
     * the saved WAV files.
     */
    public static final String SOFT_NAME_DIRECTORY = "/" + SOFT_NAME + "/";
    // 検知のフラグ
    private boolean searchflag;
    // 録音中フラグ
    private boolean isRecording =false;
    //音声入力用
    private AudioRecord audioRecord;
    //バッファ用
    private byte buffer[];
    //適当バッファ
    private int audioBuf;
    
    /**
     * Acquired in onCreate. It is released by whichever path ends the session: the stop timer, the
     * end-time watcher, or the recording thread when nothing was heard. It is set to null after
     * release so that later paths skip it.
     */
    private PowerManager.WakeLock wakelock;
    
    /**
     * Seconds counted by the stop timer thread started on detection.
     */
    private int count = 0;
    //録音時間
    private int recordtime = 1;
    //録音開始時間
    private long start_time;
    //音量
    private int volume = 0;
    
    //終了時間
    private long end_time = 0;
    //フラグ
    private boolean checkendflag = false;
    
    //録音中表示用のView
    private TextView mTextView;
    //停止ボタン
    private Button button1;
    
    /**
     * Stream to record.tmp, opened in recordingStart. The recording thread writes the buffered
     * window to it, closes it and sets it back to null; if opening failed it stays null and
     * nothing is written.
     */
    private FileOutputStream out=null;
    
    /**
     * Selects the active buffer: false writes into master_array_out, true into slave_array_out.
     */
    private boolean ftoggle = false;
    private NotificationManager notificationManager;
    
    private String  name;
    private String  path;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alarm);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        SharedPreferences settings = getSharedPreferences(PREFERENCES_FILE_NAME,MODE_PRIVATE);
        // Minutes per buffer period. With the default of 0 the stop timer loop never runs, so
        // stopping follows detection at once.
        recordtime = settings.getInt("RECORDTIME", 0);
        // Threshold compared against each sample value in the recording thread. It defaults to
        // 5000 when unset.
        volume = settings.getInt("VOLUME",5000);
        // Wall-clock milliseconds. Recording only starts before this time, and the watcher ends
        // the activity once it passes without a detection.
        end_time = settings.getLong("ENDTIME",0);
        mTextView = (TextView)findViewById(R.id.TextView01);
        mTextView.setTextColor(Color.GREEN);
        mTextView.setText(getText(R.string.under_search));
        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE); //パワーマネージャ
        // The partial lock keeps the CPU running so the recording and timer threads continue; the
        // screen itself is kept on by the window flag above.
        wakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,"PowerManager");
        wakelock.acquire();
        
        // Posting message 0 instead of calling recordingStart directly means it runs on the main
        // thread after onCreate returns.
        mHandler.sendEmptyMessage(0);
        try {
            Thread.sleep(50);
        } catch (Exception e) {
        };
        
        // Starts the end-time watcher; it runs alongside the recording thread until one of them
        // decides how the session ends.
        checkend();
        
        button1 = (Button)findViewById(R.id.Button01);
        button1.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // Runs off the main thread because it sleeps. The one-second pause sits between
                // clearing isRecording and finishing, while the recording thread leaves its loop
                // and writes out the audio.
                new Thread(new Runnable() {
                    public void run() {

                        recordingStop();

                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        finish();
                    }
                }).start();
            }
        });
    }    
    
    // ハンドラ
    
    private Handler mHandler = new Handler() {
        // Message 0 starts recording, 1 marks a detection and schedules the stop, and 2 restores
        // the waiting text.
        public void handleMessage(Message msg) {
            if(msg.what==0)//記録スタート
            {
                recordingStart();
            }else if(msg.what==1)//音を検知
            {
                mTextView.setTextColor(Color.RED);
                mTextView.setText(getText(R.string.under_recording));
                //録音時間の経過後に録音を停止する
                new Thread(new Runnable(){
                    public void run(){
                        // Waits recordtime*60 - 5 seconds, one second per pass. For example,
                        // recordtime 2 gives 115 passes, about 115 seconds, before the stop.
                        for(count = 0;count < recordtime*60 - 5;count++) {
                            try {
                                Thread.sleep(1000);
                            } catch (Exception e) {}
                        }
                
                        //録音を停止する
                        recordingStop();
                        
                        try {
                            // Keeps the wake lock for three more seconds while the recording
                            // thread writes and converts the file, and only then releases it and
                            // finishes.
                            Thread.sleep(3000);
                        } catch (Exception e) {}
                
                        // WakeLock系を解除
                        try {
                            if(wakelock != null) {
                                wakelock.release();
                                wakelock = null;
                            }
                        } catch (Exception e) {}

                        finish();
                    }
                }).start();
            }else if(msg.what==2)//検知待ち表示
            {
                mTextView.setTextColor(Color.GREEN);
                mTextView.setText(getText(R.string.under_search));
            }
        }
    };    
    
    /*
     * 終了時刻のチェック
     */
    public void checkend() {

        new Thread(new Runnable(){
            public void run() {
                // Polls once a second. The loop ends when end_time passes or when a detection sets
                // checkendflag.
                while(end_time > System.currentTimeMillis() && !checkendflag) {
                    // true ... 終了
                    /*
                     * スリープ状態にするとCPUが停止しスレッドの遅延やバグの原因になるかもしれない
                     */
                    try {
                        Thread.sleep(1000);
                    } catch(Exception e){}
                }
                
                // Cleanup happens here only if nothing was heard; after a detection, the handler's
                // timer thread is the one that ends the activity.
                if(!checkendflag) {
                    File temporary = new File(Environment.getExternalStorageDirectory().getPath()+SOFT_NAME_DIRECTORY+"record.tmp");
                    // 一時的に使用したファイルを削除
                    try { temporary.delete();
                    } catch (Exception e){};
                    // WakeLock系を解除
                    try {
                        if(wakelock != null) {
                            wakelock.release();
                            wakelock=null;
                        }
                    } catch (Exception e) {}
                    
                    // Clearing the flag lets the recording thread leave its loop. Since searchflag
                    // is false there, it deletes the temporary file instead of saving it.
                    isRecording = false;
                    
                    // The recording thread reads under the same lock, so the recorder is not released mid-read.
                    synchronized(AlarmActivity.this) {
                        if(audioRecord!=null){
                            try{
                              audioRecord.stop();
                              audioRecord.release();
                              audioRecord=null;
                            }catch(IllegalStateException e){
                              e.printStackTrace();
                            }catch(Exception e){
                              e.printStackTrace();
                            }
                        }
                    }
                    
                    finish();
                    
                }
            }
        }).start();
    }
    
    
    //音声取得スレッド
    public void recordingStart() {
        // At most one session runs at a time, and none starts once end_time has passed.
        if(!isRecording && end_time > System.currentTimeMillis()){

            //音声取得開始
            isRecording=true;
            
            int SAMPLE_RATE=8000;
            // Uses twice the platform minimum for 8 kHz mono 16-bit input. Since the count is
            // even, the detection loop's paired reads at i and i+1 stay inside the buffer.
            audioBuf = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                        AudioFormat.CHANNEL_IN_MONO,
                      AudioFormat.ENCODING_PCM_16BIT)*2;

              //録音...
              audioRecord=new AudioRecord(
                                  MediaRecorder.AudioSource.MIC,
                                  SAMPLE_RATE,
                                  AudioFormat.CHANNEL_IN_MONO,
                                  AudioFormat.ENCODING_PCM_16BIT,
                                  audioBuf
                    );

          //録音バッファ
          buffer=new byte[audioBuf];
          
          File recDir = new File(Environment.getExternalStorageDirectory().getPath()+SOFT_NAME_DIRECTORY);
          // 録音保存用ディレクトリ作成
          try {
              // A failure to create the folder is ignored. Opening the file then fails, out stays
              // null, and recording continues with nothing written to disk.
              if(!recDir.exists()){
                  recDir.mkdir();
              }
          } catch(SecurityException e){
          }

          String recFileName = recDir.getAbsolutePath() + "/" + "record.tmp";
          try {

              //音声記録ファイルを開く
              out = new FileOutputStream(recFileName);

          } catch (FileNotFoundException ex) {
              ex.printStackTrace();
          }
          


          //録音スタート
          audioRecord.startRecording();
            
          //スレッドを立てて録音
          new Thread(new Runnable(){
              public void run(){
                  //スレッドの優先度をあげる
                  android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
                  // Two buffers alternate by period, so at most the current and the previous
                  // period of audio are held in memory.
                  ByteArrayOutputStream master_array_out = new ByteArrayOutputStream(); 
                  ByteArrayOutputStream slave_array_out = new ByteArrayOutputStream();
                  
                  int i;
                  // Marks the start of the current buffer period and is reset at each switch.
                  start_time = System.currentTimeMillis();
                  while(isRecording){
                      //音声取得
                      synchronized(AlarmActivity.this) {
                          if(audioRecord!=null) audioRecord.read(buffer, 0, audioBuf);
                      }
                      
                      // 音を検知しなかったらチェックする
                      if(!searchflag){
                          // Steps two bytes at a time, treating each pair as one little-endian
                          // 16-bit sample.
                          for(i=0;i<audioBuf;i++,i++){ // バッファのデータから音を本当に鳴っているかチェック。
                              // The low byte plus 256 times the high byte is compared to volume.
                              // For example, bytes 16 and 20 give 16 + 20*256 = 5136, which beats
                              // the default 5000.
                              if(buffer[i]+buffer[i+1]*256>volume) { // ここで鳴っていると判断されたら録音開始
                                  // The message starts the stop timer on the main thread. Setting
                                  // checkendflag makes the end-time watcher exit without cleaning
                                  // up, and searchflag ends all further checking.
                                  mHandler.sendEmptyMessage(1);
                                  searchflag = true;
                                  checkendflag = true;
                                  break;
                             }
                          }
                      }

                       // Every read is kept, whether or not sound has been heard, so the saved
                       // clip includes audio from before the detection.
                       if(!ftoggle) {
                           master_array_out.write(buffer, 0, audioBuf);
                      } else {
                           slave_array_out.write(buffer, 0 ,audioBuf);
                       }
                                
                      // 経過時間のチェック
                      if((System.currentTimeMillis()-start_time)>60000*recordtime) {
                          start_time = System.currentTimeMillis();
                          if(ftoggle) {
                              master_array_out.reset();
                              ftoggle = false;
                          } else {
                              slave_array_out.reset();
                              ftoggle = true;
                          }
                      }
                  }
                  
                  // バッファをPCMファイルに書き込み
                  if(out != null) try {
                      // Writes a window as long as the larger buffer that ends with the newest
                      // audio: first the tail of the larger buffer, then the whole smaller one.
                      // For example, with 960000 and 200000 bytes it writes the last 760000 bytes
                      // of the larger and then all 200000.
                      if(master_array_out.toByteArray().length >  slave_array_out.toByteArray().length) {
                          out.write(master_array_out.toByteArray(), slave_array_out.toByteArray().length, master_array_out.toByteArray().length - slave_array_out.toByteArray().length);
                          out.write(slave_array_out.toByteArray());
                      } else {
                          out.write(slave_array_out.toByteArray(), master_array_out.toByteArray().length,  slave_array_out.toByteArray().length - master_array_out.toByteArray().length);
                          out.write(master_array_out.toByteArray());                          
                      }
                  } catch (IOException e1) {
                      e1.printStackTrace();
                  }

                  // 録音停止
                  if(audioRecord!=null){
                      try{
                        audioRecord.stop();
                        audioRecord.release();
                        audioRecord=null;
                      }catch(IllegalStateException e){
                        e.printStackTrace();
                      }catch(Exception e){
                        e.printStackTrace();
                      }
                  }

                  try {

                      //音声記録ファイルを閉じる
                      if(out != null) out.close();

                  } catch (IOException ex) {
                      ex.printStackTrace();
                  }
                  out = null;
                  
                  // After a detection the audio is kept as a WAV. Otherwise the temporary file is
                  // dropped and the wake lock released.
                  if(searchflag) {      
                      addWavHeader();
                      //録音バッファ停止
                      if(audioRecord!=null){
                          try{
                            audioRecord.stop();
                            audioRecord.release();
                            audioRecord=null;
                          }catch(IllegalStateException e){
                            e.printStackTrace();
                          }catch(Exception e){
                            e.printStackTrace();
                          }
                      }
                  } else {
                      File temporary = new File(Environment.getExternalStorageDirectory().getPath()+SOFT_NAME_DIRECTORY+"record.tmp");
                      // 一時的に使用したファイルを削除
                      try { temporary.delete(); } catch (Exception e){};
                      // WakeLock系を解除 Activityは終了しない
                      try {
                          if(wakelock != null) {
                              wakelock.release();
                              wakelock=null;
                          }
                      } catch (Exception e) {}
                  }

              }
              }).start();
          }

      }
    

    /**
     * Wraps record.tmp in a WAV header under a timestamp name, copies it into the app folder, adds
     * a MediaStore entry and a notification that opens it, then deletes the temporary file.
     */
    public void addWavHeader() {
    	File dir = Environment.getExternalStorageDirectory();
        File appDir = new File(dir, SOFT_NAME);
        if (!appDir.exists()) {
            appDir.mkdir();
        }
    	
    	Calendar calendar = Calendar.getInstance();
    	int year = calendar.get(Calendar.YEAR);
    	// Calendar.MONTH counts from zero, so one is added to get the usual month number.
    	int month = calendar.get(Calendar.MONTH) + 1;
    	int day = calendar.get(Calendar.DAY_OF_MONTH);
    	int hour = calendar.get(Calendar.HOUR_OF_DAY);
    	int minute = calendar.get(Calendar.MINUTE);
    	int second = calendar.get(Calendar.SECOND);
    	
    	// The fields are joined with underscores and no zero padding, so the ninth second appears
    	// as _9; two saves within the same second get the same name.
    	name = year + "_" + month + "_" + day + "_" + hour + "_" + minute + "_" + second;
    	path = new File(appDir, name + ".wav").getAbsolutePath();
        
        int sampleRate = 8000;  //サンプリングレート(Hz)

        File recFile = new File(Environment.getExternalStorageDirectory().getPath()+SOFT_NAME_DIRECTORY+"record.tmp");
        File wavFile = new File(Environment.getExternalStorageDirectory().getPath()+SOFT_NAME_DIRECTORY+name+".wav");
        
        //ファイル書き込みに失敗した場合nullが入る
        FileOutputStream out = null;
        //ファイル読み込みに失敗した場合nullが入る
        FileInputStream in = null;

        //PCMファイル書き込み読み込みストリームの初期化
        //下で書くが、ここでわざわざnulltoを入れているのは
        //これをやらないとin.close()やout.close()でエラーが出るからである。
        try {
                in = new FileInputStream(recFile);
        } catch (FileNotFoundException e) {
                e.printStackTrace();
        }
        try {
                out = new FileOutputStream(wavFile);
        } catch (FileNotFoundException e) {
                e.printStackTrace();
        }

        // Without both files there is nothing to save, so no entry and no notification.
        if(in == null || out == null) return;

        //ヘッダーの読み込みと書き込み
        byte[] header = createHeader(sampleRate, (int)recFile.length());

        try {
                out.write(header);
        } catch (IOException e) {
                e.printStackTrace();
        }

        //ファイル読み込みと書き込み
        byte[] buffer = new byte[1024];
        try {
                int len;
                // Copies the PCM data after the header in 1024-byte chunks, up to end of file.
                while ((len = in.read(buffer))!= -1){
                        out.write(buffer, 0, len);
                }
        } catch (IOException e) {
                e.printStackTrace();
        }

        //書き込み・読み込みストリームのクローズ
        try {
                in.close();
        } catch (IOException e) {
                e.printStackTrace();
        }
        try {
                out.close();
        } catch (IOException e) {
                e.printStackTrace();
        }
        
        
        ContentValues values = new ContentValues();
        ContentResolver contentResolver = getContentResolver();
        values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/x-wav");
        values.put(MediaStore.Audio.Media.TITLE, name);
        values.put(MediaStore.Audio.Media.ARTIST, (String) getText(R.string.app_name));
        values.put(MediaStore.Audio.Media.ALBUM, (String) getText(R.string.app_name));
        // Points the media entry at the absolute path of the WAV that was just written.
        values.put(MediaStore.Audio.Media.DATA, path);
        
        contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values); 
        
        
        
        //通知マネージャーの準備
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);


        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.parse("file://" + path);
        intent.setDataAndType(uri, "audio/x-wav");
        // The notification's tap action opens the WAV with any viewer for audio/x-wav.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);


        Notification notification = new Notification(R.drawable.media_play, getText(R.string.recording_was_ended),System.currentTimeMillis());
        notification.setLatestEventInfo(this, getString(R.string.app_name), getText(R.string.media_player), contentIntent);
        // Tapping the notification also dismisses it.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        // Uses a fixed id, so a newer recording's notification replaces the previous one.
        notificationManager.notify(R.string.app_name, notification);
        
        
        
        // 一時的に使用したファイルを削除
        File file = new File(Environment.getExternalStorageDirectory().getPath()+SOFT_NAME_DIRECTORY+"record.tmp");
        try { file.delete(); } catch (Exception e){};
  }

    /**
     * Builds the 44-byte header for mono 16-bit PCM. The RIFF size is datasize + 36, which is the
     * file length minus the first 8 bytes; for example, 960000 data bytes give 960036.
     */
    public static byte[] createHeader(int sampleRate, int datasize)
    {
            //ヘッダー作成
            byte[] Riff_chunkSize = intToBytes(datasize + 36);
            byte[] fmt_subchunkSize = intToBytes(16);
            byte[] fmt_sampleRate = intToBytes(sampleRate);
            // Two bytes per sample at one channel; 8000 Hz gives 16000 bytes per second.
            byte[] fmt_byteRate = intToBytes(sampleRate*2);
            byte[] data_subchunkSize = intToBytes(datasize);

            //ヘッダーの結合
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                    out.write(new byte[]{'R','I','F','F'});
                    out.write(Riff_chunkSize);
                    out.write(new byte[]{'W','A','V','E'});
                    out.write(new byte[]{'f','m','t',' '});
                    out.write(fmt_subchunkSize);
                    out.write(new byte[]{1,0,1,0}); // PCM, mono
                    out.write(fmt_sampleRate);
                    out.write(fmt_byteRate);
                    out.write(new byte[]{2,0,16,0}); // block align 2, 16 bits per sample
                    out.write(new byte[]{'d','a','t','a'});
                    out.write(data_subchunkSize);
            } catch (IOException e) {
                    return out.toByteArray();
            }

            return out.toByteArray();
    }

    /**
     * Splits a value into four bytes, lowest first; for example, 16000 (0x3E80) becomes 0x80,
     * 0x3E, 0, 0.
     */
    public static byte[] intToBytes(int data)
    { 
            byte[] bt = {(byte)data, (byte)(data >> 8), (byte)(data >> 16), (byte)(data >> 24)}; // little-endian
            return bt ;
    }    
    
    //停止ボタン
    public void recordingStop(){
        // Only clears the flag; the recording thread notices it on its next pass and does the
        // actual stopping and saving.
        if(isRecording){
            isRecording=false;
        }
    }
    /* (non-Javadoc)
     * @see android.app.Activity#dispatchKeyEvent(android.view.KeyEvent)
     */
    
    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        boolean status = false;

        switch (event.getKeyCode()) {
        case KeyEvent.KEYCODE_BACK:
            status = onKeyEventBack(event);
            break;

        default:
            break;
        }

        // A handled BACK key is consumed here and never reaches the default handling, so the
        // activity cannot be left that way.
        return status ? true : super.dispatchKeyEvent(event);
    }
    
    /**
     * 戻るキーの動作をスキップ。
     * 
     * @param event
     * @return
     */
    private boolean onKeyEventBack(final KeyEvent event) {
        // Reports the key as handled without doing anything, which makes BACK a no-op on this
        // screen.
        return true;
    }
}
