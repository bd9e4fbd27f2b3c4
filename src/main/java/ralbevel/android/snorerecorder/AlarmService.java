/*
 * Forwards each start to the recording screen: it launches AlarmActivity, then stops itself, so
 * nothing is left running.
 */
package ralbevel.android.snorerecorder;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Started by AlarmReceiver when the onset alarm goes off: opens the recording screen. */
public class AlarmService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Intent activity = new Intent(this, AlarmActivity.class);
        // A service has no task of its own to start the activity in.
        activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(activity);
        stopSelf();
        // Not sticky, so if the process is killed the system never brings this service back.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
