/*
 * Each start increments a process-wide counter, posts it on the default EventBus tagged
 * EVENT_BUS_HOUTAI_FRESH, and stops the service at once.
 */
package com.misarex.cheaper.common.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.simple.eventbus.EventBus;

/**
 * 后台刷新：由 PollingUtil 的闹钟定时启动，每次把累计次数发给首页
 */
public class PollingService extends Service {

    /**
     * Static, so the count survives between starts but goes back to 0 when the process is
     * restarted.
     */
    private static int count = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        count++;
        // onStartCommand 在主线程运行
        EventBus.getDefault().post(count, "EVENT_BUS_HOUTAI_FRESH");
        stopSelf();
        // START_NOT_STICKY means the system does not recreate the service by itself after the
        // process is killed.
        return START_NOT_STICKY;
    }
}
