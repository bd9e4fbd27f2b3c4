/*
 * Exercises the main screen under Robolectric: the launch counter and layout, the level LED, the
 * slider, the two time pickers and the Start button. Start stores settings in PreferencesFile and
 * sets an RTC_WAKEUP alarm for AlarmReceiver. The tests also cover the Recordings and Help buttons
 * and the back key's occasional dialog. The tests learn what the level monitor heard through the
 * main looper: a pending task means it heard something over the border. close tears down every
 * screen opened and removes the microphone source.
 */
package ralbevel.android.snorerecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTimePickerDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SnoreRecorderTest {
    private static final long MINUTE = 60 * 1000;
    private static final long HOUR = 60 * MINUTE;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<SnoreRecorder>> opened = new ArrayList<>();
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());

    @Before
    public void quiet() {
        // Under the starting border of 5000, so the LED stays dark unless a test sets a louder
        // level.
        Microphone.hear((short) 100);
    }

    @After
    public void close() {
        for (ActivityController<SnoreRecorder> controller : opened) controller.pause().stop().destroy();
        ShadowAudioRecord.clearSource();
    }

    private SnoreRecorder open() {
        ActivityController<SnoreRecorder> controller = Robolectric.buildActivity(SnoreRecorder.class).setup();
        opened.add(controller);
        return controller.get();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("PreferencesFile", Context.MODE_PRIVATE);
    }

    /**
     * The alarm manager shadow records every alarm set, with its type, its time and its
     * PendingIntent.
     */
    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * The drawable resource the view shows, for comparing against R.drawable ids.
     */
    private static int shown(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void opensWithTitleIconAdBannerLedSpinnerSliderAndButtons() {
        // Launching raises COUNT by one: 2 becomes 3.
        prefs().edit().putInt("COUNT", 2).commit();
        SnoreRecorder a = open();
        assertEquals(3, prefs().getInt("COUNT", -1));
        // left_icon is the platform's title-bar icon view; it is looked up by name because it is
        // not in R.
        int leftIcon = a.getResources().getIdentifier("left_icon", "id", "android");
        assertEquals(R.drawable.icon, shown((ImageView) a.getWindow().getDecorView().findViewById(leftIcon)));
        assertTrue(a.findViewById(R.id.ad_view) instanceof AdView);
        assertEquals(R.drawable.led_off_l_r, shown((ImageView) a.findViewById(R.id.ImageView01)));
        Spinner spinner = (Spinner) a.findViewById(R.id.Spinner01);
        assertEquals(5, spinner.getCount());
        assertEquals("Record 5 minutes", spinner.getItemAtPosition(4));
        SeekBar seekBar = (SeekBar) a.findViewById(R.id.SeekBar01);
        assertEquals(10000, seekBar.getMax());
        assertEquals(5000, seekBar.getProgress());
        for (int id : new int[] {R.id.Button01, R.id.Button02, R.id.Button04, R.id.Button05, R.id.Button06}) {
            assertTrue(((TextView) a.findViewById(id)).getText().length() > 0);
        }
    }

    @Test
    public void ledLightsOnLoudSoundAndGoesDarkUntilTheScreenPauses() throws Exception {
        Microphone.hear((short) 8000);
        SnoreRecorder a = open();
        ImageView led = (ImageView) a.findViewById(R.id.ImageView01);
        // The monitor posts to the main looper when it hears 8000, so a pending task is the first
        // sign.
        Microphone.waitUntil(() -> !looper.isIdle(), 3000);
        // Runs only that task, which lights the LED.
        looper.runOneTask();
        assertEquals(R.drawable.led_on_l_r, shown(led));
        opened.get(0).pause();
        // After pause, the wait lets anything already posted arrive; idling runs it, and the LED
        // ends up dark.
        Thread.sleep(600);
        looper.idle();
        assertEquals(R.drawable.led_off_l_r, shown(led));
        Thread.sleep(600);
        // A second wait with nothing new posted shows the monitor no longer reports.
        assertTrue("the monitor stops on pause", looper.isIdle());
    }

    @Test
    public void sliderSetsTheMonitorBorderAndTheStoredVolume() throws Exception {
        Microphone.hear((short) 4000);
        SnoreRecorder a = open();
        Thread.sleep(1000);
        assertTrue("4000 stays under the starting border of 5000", looper.isIdle());
        ((SeekBar) a.findViewById(R.id.SeekBar01)).setProgress(7000);
        // Runs the slider's change handling, which moves the monitor's border.
        looper.idle();
        Microphone.waitUntil(() -> !looper.isIdle(), 3000);
        looper.runOneTask();
        // 4000 now lights the LED, so the border fell below it: progress 7000 on a 10000 scale
        // gives a border of 3000, which Start then stores as VOLUME.
        assertEquals(R.drawable.led_on_l_r, shown((ImageView) a.findViewById(R.id.ImageView01)));
        schedule(a);
        assertEquals(3000, prefs().getInt("VOLUME", -1));
    }

    /** Taps Start, waits for its worker thread to finish the screen and runs what it posted. */
    private void schedule(SnoreRecorder a) throws InterruptedException {
        a.findViewById(R.id.Button01).performClick();
        Microphone.waitUntil(a::isFinishing, 5000);
        looper.idle();
    }

    /** Presses a time button and confirms the picker at the press's own time moved by hours. */
    private long[] pick(SnoreRecorder a, int button, int hours) {
        // The two clock reads bracket the moment the picker takes its starting time.
        long before = System.currentTimeMillis();
        a.findViewById(button).performClick();
        long after = System.currentTimeMillis();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        ShadowTimePickerDialog shadow = shadowOf(dialog);
        assertTrue(shadow.getIs24HourView());
        // Adds the hours on the 24-hour dial, wrapping past midnight: 22:30 plus 3 hours becomes
        // (22 + 3) % 24 = 1, so 01:30.
        dialog.updateTime((shadow.getHourOfDay() + hours) % 24, shadow.getMinute());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        looper.idle();
        // Either way round midnight the picked time lies that many hours after the press,
        // rounded down to the minute.
        long low = before + hours * HOUR, high = after + hours * HOUR;
        // For example, a press at 22:30:40 with 1 hour gives low = 23:30:40, rounded down to
        // 23:30:00.
        return new long[] {low - low % MINUTE, high - high % MINUTE};
    }

    /** Presses a time button again and cancels its picker: the earlier choice stays. */
    private void cancel(SnoreRecorder a, int button) {
        a.findViewById(button).performClick();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        looper.idle();
    }

    private static void assertWithin(long[] range, long actual) {
        // Inclusive at both ends; on failure the message shows the range and the value.
        assertTrue(range[0] + " <= " + actual + " <= " + range[1], range[0] <= actual && actual <= range[1]);
    }

    private static String clock(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        // Zero-padded 24-hour time in the default time zone, such as 07:05, the form the summary
        // toast must show.
        return String.format("%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
    }

    @Test
    public void startSavesTheSettingsSetsTheAlarmAtThePickedOnsetAndShowsTheSummary() throws Exception {
        SnoreRecorder a = open();
        // Onset one hour on; the end is 23 hours on, which crosses midnight and lands an hour
        // before the press time on the next day.
        long[] onsetRange = pick(a, R.id.Button02, 1);
        long[] endRange = pick(a, R.id.Button04, 23);
        // Cancelling afterwards must keep both picks.
        cancel(a, R.id.Button02);
        cancel(a, R.id.Button04);
        ((Spinner) a.findViewById(R.id.Spinner01)).setSelection(2);
        a.findViewById(R.id.Button01).performClick(); // schedule(a) taps a second time
        schedule(a);

        // Spinner position 2 is stored as 3: the stored minutes are the position plus one, so
        // position 4 is "Record 5 minutes".
        assertEquals(3, prefs().getInt("RECORDTIME", -1));
        // The slider was not moved, so its value of 5000 is stored.
        assertEquals(5000, prefs().getInt("VOLUME", -1));
        long end = prefs().getLong("ENDTIME", 0);
        assertWithin(endRange, end);
        // Exactly one alarm, even though Start was tapped twice.
        assertEquals(1, alarms().getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        long onset = alarm.triggerAtTime;
        assertWithin(onsetRange, onset);
        // getSavedIntent gives the intent the PendingIntent was made from.
        Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), broadcast.getComponent().getClassName());
        // The alarm fires a broadcast, not an activity or service start.
        assertTrue(shadowOf(alarm.operation).isBroadcastIntent());

        assertEquals("a second tap does nothing", 1, ShadowToast.shownToastCount());
        // The summary toast uses a custom view with the icon, the onset and end clocks and a
        // greeting.
        View toast = ShadowToast.getLatestToast().getView();
        assertEquals(R.drawable.icon, shown((ImageView) toast.findViewById(R.id.imageview)));
        assertEquals(clock(onset), text(toast, R.id.TextView02));
        assertEquals(clock(end), text(toast, R.id.TextView04));
        assertEquals("Good night", text(toast, R.id.TextView05));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void withoutPickedTimesTheOnsetIsFiveMinutesOnAndTheEndHalfAnHourAfter() throws Exception {
        SnoreRecorder a = open();
        // The default onset is five minutes after the tap, bounded by clock reads taken before and
        // after it.
        long before = System.currentTimeMillis();
        schedule(a);
        long onset = alarms().getNextScheduledAlarm().triggerAtTime;
        assertTrue(onset >= before + 5 * MINUTE && onset <= System.currentTimeMillis() + 5 * MINUTE);
        assertEquals(onset + 30 * MINUTE, prefs().getLong("ENDTIME", 0));
        // The spinner was left at position 0, so the stored length is 1 minute.
        assertEquals(1, prefs().getInt("RECORDTIME", -1));
    }

    @Test
    public void withOnlyAnOnsetPickedTheEndIsHalfAnHourAfterIt() throws Exception {
        SnoreRecorder a = open();
        long[] onsetRange = pick(a, R.id.Button02, 2);
        schedule(a);
        long onset = alarms().getNextScheduledAlarm().triggerAtTime;
        assertWithin(onsetRange, onset);
        assertEquals(onset + 30 * MINUTE, prefs().getLong("ENDTIME", 0));
    }

    @Test
    public void recordingsAndHelpButtonsOpenTheirScreens() {
        SnoreRecorder a = open();
        a.findViewById(R.id.Button05).performClick();
        assertEquals(ListUp.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.Button06).performClick();
        Intent help = shadowOf(a).getNextStartedActivity();
        assertEquals(Help.class.getName(), help.getComponent().getClassName());
        Help h = Robolectric.buildActivity(Help.class, help).setup().get();
        // The help layout's root is the first child of the content frame, and that root's first
        // child shows help_text.
        View page = ((ViewGroup) h.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(h.getText(R.string.help_text), ((TextView) ((ViewGroup) page).getChildAt(0)).getText());
    }

    private static void back(SnoreRecorder a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backKeyFinishesButOnEveryFifthLaunchAsksFirst() {
        // Opening raises 3 to 4, the count at which back asks first.
        prefs().edit().putInt("COUNT", 3).commit();
        SnoreRecorder a = open();
        back(a);
        assertFalse(a.isFinishing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Thank you for using Snore Recorder", shadowOf(dialog).getTitle().toString());
        // Not cancelable, so only its two buttons close it.
        assertFalse(shadowOf(dialog).isCancelable());
        // The negative button opens the store search and then finishes the screen.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        looper.idle();
        Intent market = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://search?q=pub:samplesoft", market.getDataString());
        assertTrue(a.isFinishing());

        SnoreRecorder next = open();
        // 4 wraps round to 0 on the next launch, so counts run from 0 to 4 and the dialog comes on
        // one launch in five.
        assertEquals("the count wraps round to 0", 0, prefs().getInt("COUNT", -1));
        back(next);
        assertTrue(next.isFinishing());
        // No new dialog was made: the latest is still the first one.
        assertSame(dialog, ShadowDialog.getLatestDialog());

        prefs().edit().putInt("COUNT", 3).commit();
        SnoreRecorder third = open();
        back(third);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        looper.idle();
        // The positive button also finishes the screen.
        assertTrue(third.isFinishing());
    }
}
