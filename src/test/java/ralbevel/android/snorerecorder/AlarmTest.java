/*
 * Drives AlarmActivity end to end under Robolectric. open stores the record length, the level
 * border and the termination time in PreferencesFile, sets what the microphone hears and builds
 * the screen. The tests then poll the files, the status text, the wake lock, the media provider
 * and the notification manager while the activity's own threads run in real time. A level above
 * the stored border of 5000 should end in a .wav file, a media insert and a notification; a quiet
 * level should end in none of these.
 */
package ralbevel.android.snorerecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    /**
     * Above the VOLUME of 5000 that open stores, so it counts as a snore; QUIET, at 100, stays
     * below it.
     */
    private static final short SNORE = 8000;
    private static final short QUIET = 100;
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());
    private File folder;
    private MediaLibrary media;
    private ActivityController<AlarmActivity> controller;
    private long endTime;

    /** Stands in for the phone's media library, which takes the app's insert at SDK 22: keeps what it is given. */
    public static class MediaLibrary extends ContentProvider {
        final List<ContentValues> inserted = new CopyOnWriteArrayList<>();

        public boolean onCreate() {
            return true;
        }

        public Uri insert(Uri uri, ContentValues values) {
            inserted.add(values);
            return Uri.withAppendedPath(uri, String.valueOf(inserted.size()));
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        public String getType(Uri uri) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        // Registered under the MediaStore authority "media", so the activity's inserts into
        // MediaStore URIs reach this provider and are kept in inserted.
        media = Robolectric.setupContentProvider(MediaLibrary.class, "media");
        folder = new File(Environment.getExternalStorageDirectory(), "SnoreRecorder");
        // The first activity of a test JVM takes seconds to build: warm up before ENDTIME is set.
        Robolectric.buildActivity(Help.class).setup().pause().stop().destroy();
    }

    @After
    public void close() throws InterruptedException {
        if (controller != null) {
            controller.get().recordingStop();
            // Lets the recording thread and, without a snore, the termination check run out.
            Thread.sleep(Math.max(700, endTime + 1200 - System.currentTimeMillis()));
            controller.pause().stop().destroy();
        }
        ShadowAudioRecord.clearSource();
    }

    private AlarmActivity open(long endInMs, short level) {
        // Set before the activity is built, so its very first reads already get this level.
        Microphone.hear(level);
        endTime = System.currentTimeMillis() + endInMs;
        // commit writes synchronously, so the values are in place before setup runs onCreate; a
        // negative endInMs stores a time that has already passed.
        app.getSharedPreferences("PreferencesFile", Context.MODE_PRIVATE).edit()
                .putInt("RECORDTIME", 1).putInt("VOLUME", 5000).putLong("ENDTIME", endTime).commit();
        controller = Robolectric.buildActivity(AlarmActivity.class).setup();
        return controller.get();
    }

    private File temporary() {
        return new File(folder, "record.tmp");
    }

    private File[] recordings() {
        // listFiles returns null when the folder does not exist, and an empty array is returned in
        // that case.
        File[] wavs = folder.listFiles((dir, name) -> name.endsWith(".wav"));
        return wavs == null ? new File[0] : wavs;
    }

    private static TextView status(AlarmActivity a) {
        return (TextView) a.findViewById(R.id.TextView01);
    }

    /** Waits until the screen has heard a snore and says it records. */
    private void waitForRecording(AlarmActivity a) throws InterruptedException {
        Microphone.waitUntil(() -> {
            // Running what the activity posted to the main thread lets the status text change
            // between polls.
            looper.idle();
            return status(a).getText().toString().equals("Recording…");
        }, 3000);
    }

    @Test
    public void alarmBroadcastStartsTheServiceWhichOpensTheRecordingScreen() {
        // An explicit intent, so only AlarmReceiver gets it; idling the main looper lets it run
        // and start the service.
        app.sendBroadcast(new Intent(app, AlarmReceiver.class));
        ShadowLooper.idleMainLooper();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(AlarmService.class.getName(), service.getComponent().getClassName());
        // startCommand runs onStartCommand with flags 0 and start id 1, which must start the
        // activity and stop the service.
        ServiceController<AlarmService> started = Robolectric.buildService(AlarmService.class, service)
                .create().startCommand(0, 1);
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), screen.getComponent().getClassName());
        assertTrue((screen.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(shadowOf(started.get()).isStoppedBySelf());
    }

    @Test
    public void waitingScreenIgnoresBackAndGivesUpAtTheTerminationTime() throws Exception {
        // QUIET with the end 4 seconds away: the screen should wait, never keep a recording, and
        // close itself at the end.
        AlarmActivity a = open(4000, QUIET);
        assertEquals("Waiting for a snore…", status(a).getText().toString());
        assertEquals(Color.GREEN, status(a).getCurrentTextColor());
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        // The temporary file appears once the screen is listening, so back is pressed while it
        // listens.
        Microphone.waitUntil(() -> temporary().exists(), 3000);
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(a.isFinishing());

        Microphone.waitUntil(a::isFinishing, 8000);
        assertFalse(temporary().exists());
        assertFalse(wakeLock.isHeld());
        assertEquals(0, recordings().length);
    }

    @Test
    public void snoreIsRecordedUntilStopAndSavedAsAWavFile() throws Exception {
        // SNORE is above the stored border, so the screen should start recording.
        AlarmActivity a = open(4000, SNORE);
        waitForRecording(a);
        assertEquals(Color.RED, status(a).getCurrentTextColor());
        a.findViewById(R.id.Button01).performClick();
        // Both are awaited, because finishing the screen and removing the temporary file need not
        // happen together.
        Microphone.waitUntil(() -> a.isFinishing() && !temporary().exists(), 5000);

        File[] wavs = recordings();
        assertEquals(1, wavs.length);
        // Four digits, then five groups of one or two digits, joined by underscores.
        assertTrue(wavs[0].getName().matches("\\d{4}_\\d{1,2}_\\d{1,2}_\\d{1,2}_\\d{1,2}_\\d{1,2}\\.wav"));
        try (AudioInputStream in = AudioSystem.getAudioInputStream(wavs[0])) {
            AudioFormat format = in.getFormat();
            assertEquals(8000f, format.getSampleRate(), 0f);
            assertEquals(16, format.getSampleSizeInBits());
            assertEquals(1, format.getChannels());
            // The header is 44 bytes and each mono 16-bit frame is 2 bytes, so a 16044-byte file
            // must hold 8000 frames.
            assertEquals(wavs[0].length() - 44, in.getFrameLength() * 2);
            byte[] first = new byte[2];
            assertEquals(2, in.read(first));
            // Rebuilds the first little-endian sample; masking the low byte stops its sign bit
            // from spreading, so 8000 reads back as 8000.
            assertEquals(SNORE, (short) ((first[0] & 0xff) | first[1] << 8));
        }

        assertEquals(1, media.inserted.size());
        assertEquals(wavs[0].getAbsolutePath(), media.inserted.get(0).getAsString(MediaStore.Audio.Media.DATA));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        assertEquals(1, notifications.size());
        Notification notification = notifications.get(0);
        assertEquals(R.drawable.media_play, notification.icon);
        assertEquals("The recording has ended", notification.tickerText.toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("file://" + wavs[0].getAbsolutePath(), open.getDataString());
    }

    @Test
    public void stopWithoutASnoreDeletesTheTemporaryFileAndSavesNothing() throws Exception {
        // With the end 6 seconds away, there is time to stop well before the termination check
        // would close the screen.
        AlarmActivity a = open(6000, QUIET);
        Microphone.waitUntil(() -> temporary().exists(), 3000);
        a.findViewById(R.id.Button01).performClick();
        Microphone.waitUntil(a::isFinishing, 3000);
        // Shows that the screen closed because of the button and not because the end time came.
        assertTrue("before the termination time", System.currentTimeMillis() < endTime);
        assertFalse(temporary().exists());
        assertEquals(0, recordings().length);
    }

    @Test
    public void terminationTimeAlreadyPassedRecordsNothing() throws Exception {
        // An end time a second in the past should close the screen straight away.
        AlarmActivity a = open(-1000, QUIET);
        Microphone.waitUntil(a::isFinishing, 3000);
        looper.idle();
        // Gives any late recording thread time to show itself by creating the temporary file.
        Thread.sleep(700);
        assertFalse("no recording goes on after the screen closes", temporary().exists());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void aSnoreThatCannotBeWrittenSavesNothingAndNoThreadDies() throws Exception {
        // Collects exceptions from any thread that dies, since a crash on a background thread
        // would not fail the test by itself.
        List<Throwable> died = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> died.add(e));
        try {
            // A plain file named SnoreRecorder takes the folder's place, so the recording cannot
            // be saved there.
            folder.getParentFile().mkdirs();
            assertTrue("a file where the folder should be", folder.createNewFile());
            AlarmActivity a = open(4000, SNORE);
            waitForRecording(a);
            a.findViewById(R.id.Button01).performClick();
            Microphone.waitUntil(a::isFinishing, 5000);
            // Gives background threads time to finish and, if they fail, to reach the handler.
            Thread.sleep(300);
            assertEquals(List.of(), died);
            assertEquals(0, media.inserted.size());
            NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            assertEquals(0, shadowOf(manager).getAllNotifications().size());
        } finally {
            // Restores the JVM-wide handler, which would otherwise carry over into later tests.
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }
}
