/*
 * Bound Android service that hands each binding client a new CasAidlStub and, once started on API
 * 26 or later, promotes itself to a foreground service with a plain notification.
 */
package com.huawei.zennorio.service;

import app.log.Log2;
import app.zennorio.aidl.stub.CasAidlStub;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

public class CASService extends Service {
    /**
     * Replaced with a fresh stub on every onBind and cleared in onUnbind.
     */
    public CasAidlStub binder = null;

    /**
     * Id passed to startForeground; Android rejects 0 for foreground notifications.
     */
    public int mNotificationId = 100;

    @Override
    public IBinder onBind(Intent intent) {
        Log2.info("CASService", "onBind");
        binder = new CasAidlStub();
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log2.info("CASService", "onUnbind");
        binder = null;
        return super.onUnbind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int ret = super.onStartCommand(intent, flags, startId);
        Log2.info("CASService", "onStartCommand");
        // Notification channels and the channel-based Builder exist only from API 26; on older
        // versions the service is never promoted to foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel =
                    new NotificationChannel("CASService", "CASService", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
            // The channel id here must match the channel created above for the notification to be
            // posted.
            Notification notification = new Notification.Builder(getApplicationContext(), "CASService").build();
            startForeground(mNotificationId, notification);
        }
        return ret;
    }

    @Override
    public void onCreate() {
        Log2.info("CASService", "onCreate");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Log2.info("CASService", "onDestroy");
        super.onDestroy();
    }
}
