/*
 * Keeps the colour levels, camera mode and two typefaces in one object, and uses them both to
 * paint the activity and to send widget updates. initialize loads the four levels from the
 * "settings" preferences into Settings and folds them into one ARGB colour. refreshDisplay then
 * paints the time and date views with that colour and the stored typefaces. scheduleAlarm and
 * restoreState both send ClockWidgetProvider an update intent that lists every placed widget's id.
 * Call initialize before refreshDisplay, or the text stays opaque white.
 */
package com.soltenex;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.widget.TextView;

/**
 * State shared by the app, its widgets and its receivers: camera mode, the clock colour settings,
 * the two typefaces and the minute alarm that redraws the widgets.
 */
public final class AlarmState {
    private static final long MINUTE = 60000;
    /**
     * Settings hands out its array by reference, so loadSettings fills the same array that
     * applySettings and outside callers read.
     */
    private final Settings settings = new Settings();
    private boolean cameraMode;
    /**
     * Opaque white matches the four default levels of 255 until applySettings runs.
     */
    private int clockColor = Color.WHITE;
    private Typeface typeface;
    private Typeface typefaceSecondary;

    public final boolean isCameraMode() {
        return this.cameraMode;
    }

    public final void setCameraMode(boolean cameraMode) {
        this.cameraMode = cameraMode;
    }

    public final Settings getSettings() {
        return this.settings;
    }

    /** Reads the A, R, G, B levels of the clock colour. A level that was never saved is 255. */
    public final void loadSettings(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        int[] levels = this.settings.getLevels();
        for (int i = 0; i < levels.length; i++) {
            // The keys are level0 to level3, in the order A, R, G, B. A stored value of another
            // type makes getInt throw ClassCastException, and by then the earlier levels have
            // already been overwritten.
            levels[i] = prefs.getInt("level" + i, 255);
        }
    }

    public final void applySettings(Context context) {
        int[] levels = this.settings.getLevels();
        // For example, levels {255, 200, 200, 200} give 0xFFC8C8C8.
        this.clockColor = Color.argb(levels[0], levels[1], levels[2], levels[3]);
    }

    public final void initialize(Context context) {
        loadSettings(context);
        applySettings(context);
    }

    /** Repeats from the next whole minute, so the widgets change with the clock's minute. */
    public final void scheduleAlarm(Context context, boolean wakeup) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long now = System.currentTimeMillis();
        // Request code 0 and an intent for the same component give a matching PendingIntent on
        // every call, because extras don't count in the match. So setRepeating replaces the
        // earlier alarm rather than adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, buildUpdateIntent(context),
                ClockWidgetProvider.launcher.getPendingIntentFlag());
        // Example: with now = 125000 ms, 125000 - 5000 + 60000 = 180000, the start of the next
        // minute. A call made exactly on a minute waits a full minute. RTC doesn't wake the
        // device; the alarm fires when it next wakes.
        alarmManager.setRepeating(wakeup ? AlarmManager.RTC_WAKEUP : AlarmManager.RTC,
                now - now % MINUTE + MINUTE, MINUTE, pendingIntent);
    }

    public final void restoreState(Context context) {
        // With the flag set, the provider reloads the settings when this broadcast arrives, as
        // ClockWidgetProviderTest checks.
        ClockWidgetProvider.launcher.setRefreshFlag(true);
        context.sendBroadcast(buildUpdateIntent(context));
    }

    public final void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    public final void setTypefaceSecondary(Typeface typeface) {
        this.typefaceSecondary = typeface;
    }

    /** Redraws the clock screen of the activity that the context is. */
    public final void refreshDisplay(Context context) {
        // A context that is not an Activity throws ClassCastException here. A layout without these
        // ids gives null views.
        Activity activity = (Activity) context;
        TextView time = activity.findViewById(R.id.time);
        TextView date = activity.findViewById(R.id.date);
        time.setTypeface(this.typeface);
        date.setTypeface(this.typefaceSecondary);
        time.setTextColor(this.clockColor);
        date.setTextColor(this.clockColor);
    }

    private static Intent buildUpdateIntent(Context context) {
        ComponentName provider = new ComponentName(context, ClockWidgetProvider.class);
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.setComponent(provider);
        // The ids are read when the intent is built, so a widget placed later is listed only in
        // intents built after it.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                AppWidgetManager.getInstance(context).getAppWidgetIds(provider));
        return intent;
    }

    public static final class Settings {
        private final int[] levels = {255, 255, 255, 255};

        public final int[] getLevels() {
            return this.levels;
        }
    }
}
