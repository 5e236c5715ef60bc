/*
 * Foreground service that acts on the boolean extras of each start: it opens the app-details or
 * battery-optimisation settings screen, turns the first camera's torch on or off, and then stops
 * itself unless the torch is lit. torchOn is the only state kept between starts. A start that
 * carries none of these extras while the torch is on therefore leaves the service running in the
 * foreground.
 */
package com.soltenex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;

/**
 * Carries out the command extra of each start from ClockWidgetProvider.launcher. It stays in the
 * foreground only while the torch is on.
 */
public final class OnLock_Service extends Service {
    private static final String CHANNEL_ID = "onlock";
    private boolean torchOn;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start came from startForegroundService, so each one must reach startForeground.
        startForeground(1, buildNotification());
        // START_NOT_STICKY: Android never restarts it with a null intent.
        Uri packageUri = Uri.parse("package:" + getPackageName());
        // The extras are checked in this order, and one intent may set several of them. If it sets
        // both on and off, the torch ends up off, because off is applied last.
        if (intent.getBooleanExtra("bPermission", false)) {
            openScreen(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri));
        }
        if (intent.getBooleanExtra("bPermissionBattery", false)) {
            openScreen(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, packageUri));
        }
        if (intent.getBooleanExtra("bCamera", false)) {
            setTorch(true);
        }
        if (intent.getBooleanExtra("isflashoff", false) || intent.getBooleanExtra("isend", false)) {
            setTorch(false);
        }
        // If bCamera failed, for example with no camera, torchOn stays false and the service
        // leaves the foreground and stops, as OnLockServiceTest checks.
        if (!this.torchOn) {
            stopForeground(true);
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    private final void openScreen(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private final void setTorch(boolean on) {
        try {
            CameraManager cameraManager = (CameraManager) getSystemService(CAMERA_SERVICE);
            // Only the first listed camera id is used. With no camera, indexing the empty list
            // throws, and the catch below absorbs it. torchOn changes only after setTorchMode
            // returns.
            cameraManager.setTorchMode(cameraManager.getCameraIdList()[0], on);
            this.torchOn = on;
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    private final Notification buildNotification() {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            // Creating a channel whose id already exists does not add a second channel, so doing
            // it on every start leaves just the one.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            // From API 26, a notification must name a channel.
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        return builder.setSmallIcon(R.drawable.clockchecko)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.service_running))
                .build();
    }
}
