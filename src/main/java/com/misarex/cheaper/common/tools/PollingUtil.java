/*
 * Schedules a repeating AlarmManager alarm that starts the given service class with the given
 * action once per interval, measured in time since boot.
 */
package com.misarex.cheaper.common.tools;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * 定时启动后台服务
 */
public class PollingUtil {

    /**
     * @param minutes 间隔（分钟），第一次在一个间隔之后
     */
    public static void startPollingService(Context context, int minutes, Class<?> cls, String action) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, cls);
        intent.setAction(action);
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // minutes * 60 is int arithmetic, and the 1000L step makes the rest long; e.g. 5 minutes
        // gives 300000 ms.
        long period = minutes * 60 * 1000L;
        long triggerAtTime = SystemClock.elapsedRealtime() + period;
        // ELAPSED_REALTIME does not wake the device. A second call with the same class and action
        // yields the same PendingIntent, so it replaces the existing alarm.
        manager.setRepeating(AlarmManager.ELAPSED_REALTIME, triggerAtTime, period, pendingIntent);
    }
}
