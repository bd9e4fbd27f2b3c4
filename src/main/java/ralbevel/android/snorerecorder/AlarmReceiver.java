/*
 * Responds to any broadcast it receives by starting AlarmService from the given context, without
 * reading the intent.
 */
package ralbevel.android.snorerecorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {
    // コンテキスト
    private Context context;

    public void onReceive(Context context, Intent intent) {
        this.context = context;

        nextActivity();
    }
    /*
     * 処理の切り替えをする部分
     */
    public void nextActivity() {
        //サービスの起動をする
        Intent intent = new Intent(context, AlarmService.class);
        context.startService(intent);      
    }

}
