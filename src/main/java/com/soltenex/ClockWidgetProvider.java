/*
 * Drives a home-screen widget with two tappable views, kept in step with soltenex.state. onUpdate
 * tracks the provider's widget ids in a static list, reloads settings when that list changes or a
 * minute has passed, and redraws each widget. Each view gets a broadcast PendingIntent that comes
 * back to onReceive. Tapping bg1 flips camera mode, sends a service command through OnLockLauncher
 * and redraws every widget, while tapping mybutton opens the soltenex activity.
 */
package com.soltenex;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public final class ClockWidgetProvider extends AppWidgetProvider {
    /**
     * Only instance of OnLockLauncher, since its constructor is private; other classes reach the
     * service commands and PendingIntent flags through it.
     */
    public static final OnLockLauncher launcher = new OnLockLauncher();
    /**
     * Null until the first onUpdate, which also replaces it with an empty list whenever a refresh
     * is due.
     */
    private static ArrayList<Integer> widgetIdList;
    private static long lastUpdateTime;
    /**
     * When true, the next onUpdate reloads and applies settings before drawing.
     */
    private static boolean needsRefresh = true;
    /**
     * Set while onUpdate runs, so a call arriving while one is in progress returns at once instead
     * of working on the shared list.
     */
    private static boolean updating;
    private Context lastContext;
    private Intent lastIntent;

    /**
     * Adds the id only if absent and returns whether it did, which onUpdate uses to force a
     * refresh; needs widgetIdList set by onUpdate.
     */
    private final boolean trackWidget(int appWidgetId) {
        if (containsId(appWidgetId)) {
            return false;
        }
        widgetIdList.add(appWidgetId);
        return true;
    }

    private final void toggleAndRefresh(Context context, Intent intent) {
        AlarmState alarmState = soltenex.state;
        // After flipping, a true mode makes sendFlashOrCamera add the bCamera extra, since it
        // reads the mode just set.
        alarmState.setCameraMode(!alarmState.isCameraMode());
        if (alarmState.isCameraMode()) {
            launcher.sendFlashOrCamera(context);
        } else {
            launcher.sendFlashOff(context);
        }

        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        int[] widgetIds = widgetManager.getAppWidgetIds(new ComponentName(context, ClockWidgetProvider.class));
        int length = widgetIds.length;
        for (int i = 0; i < length; i++) {
            int widgetId = widgetIds[i];
            updateWidget(context, widgetManager, widgetId, widgetIds);
        }
    }

    private final boolean containsId(int appWidgetId) {
        int last = widgetIdList.size() - 1;
        int i = 0;
        if (last < 0) {
            return false;
        }
        while (true) {
            int idx = i + 1;
            Integer item = widgetIdList.get(i);
            if (item != null && item.intValue() == appWidgetId) {
                return true;
            }
            if (idx > last) {
                return false;
            }
            i = idx;
        }
    }

    private final boolean removeId(int appWidgetId) {
        int last = widgetIdList.size() - 1;
        int i = 0;
        if (last < 0) {
            return false;
        }
        while (true) {
            int idx = i + 1;
            Integer item = widgetIdList.get(i);
            if (item != null && item.intValue() == appWidgetId) {
                break;
            }
            if (idx <= last) {
                i = idx;
            } else {
                return false;
            }
        }
        // The argument is an Integer, so remove(Object) is chosen and the first equal element, the
        // one just found, is removed rather than one at a position.
        widgetIdList.remove(widgetIdList.get(i));
        return true;
    }

    /**
     * Removes tracked ids no longer among the active ids and returns whether any went, collecting
     * them first so the index loop never runs over a shrinking list. Example: list [4, 7, 9] with
     * active [7, 9, 12] removes 4 and returns true; 12 is added later by trackWidget.
     */
    private final boolean pruneStaleIds(int[] activeIds) {
        ArrayList<Integer> stale = new ArrayList<>();
        int last = widgetIdList.size() - 1;
        int i = 0;
        if (last >= 0) {
            while (true) {
                int i2 = i + 1;
                boolean match = false;
                for (int active : activeIds) {
                    Integer item = widgetIdList.get(i);
                    if (item != null && item.intValue() == active) {
                        match = true;
                        break;
                    }
                }
                if (!match) {
                    stale.add(widgetIdList.get(i));
                }
                if (i2 > last) {
                    break;
                }
                i = i2;
            }
        }

        boolean removedAny = false;
        int last2 = stale.size() - 1;
        int j = 0;
        if (last2 >= 0) {
            while (true) {
                int i3 = j + 1;
                Integer id = stale.get(j);
                if (removeId(id.intValue())) {
                    removedAny = true;
                }
                if (i3 > last2) {
                    break;
                }
                j = i3;
            }
        }
        return removedAny;
    }

    /**
     * Static so FontLoadSuccessCallback, through OnLockLauncher.setRefreshFlag, can mark the
     * widgets for a settings reload on the next onUpdate.
     */
    public static final void setNeedsRefresh(boolean value) {
        needsRefresh = value;
    }

    /**
     * Builds the full RemoteViews for one widget from the shared state and pushes it; any
     * exception is printed and sets needsRefresh.
     */
    private final void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, int[] widgetIds) {
        try {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.hellowidget_layout);
            AlarmState alarmState = soltenex.state;
            // Button background follows the sum of levels 1 to 3: 200 + 200 + 200 = 600 is over
            // 576 and picks imgbtn_states, while exactly 576 picks imgbtn_states1.
            if (alarmState.getSettings().getLevels()[1] + alarmState.getSettings().getLevels()[2]
                    + alarmState.getSettings().getLevels()[3] > 576) {
                remoteViews.setInt(R.id.mybutton, "setBackgroundResource", R.drawable.imgbtn_states);
            } else {
                remoteViews.setInt(R.id.mybutton, "setBackgroundResource", R.drawable.imgbtn_states1);
            }

            if (alarmState.isCameraMode()) {
                remoteViews.setInt(R.id.bg1, "setBackgroundResource", R.drawable.clockchecko);
            } else {
                remoteViews.setInt(R.id.bg1, "setBackgroundResource", R.drawable.clockcheckx);
            }

            // Each view gets its own PendingIntent; only the mybutton one carries bButton true,
            // which onReceive uses to tell the taps apart.
            remoteViews.setOnClickPendingIntent(R.id.bg1,
                    buildPendingIntent(context, R.id.bg1, appWidgetId, widgetIds, false));
            remoteViews.setOnClickPendingIntent(R.id.mybutton,
                    buildPendingIntent(context, R.id.mybutton, appWidgetId, widgetIds, true));

            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        } catch (Exception error) {
            error.printStackTrace();
            needsRefresh = true;
        }
    }

    private final PendingIntent buildPendingIntent(Context context, int viewId, int appWidgetId, int[] widgetIds, boolean openApp) {
        Intent intent = new Intent(context, ClockWidgetProvider.class);
        // The widget id in the action makes intents for different widgets unequal, so
        // FLAG_UPDATE_CURRENT does not overwrite one widget's extras with another's; widget 42
        // gets action okopenthedoor42, and the view id as request code keeps its two views apart.
        intent.setAction("okopenthedoor" + appWidgetId);
        intent.putExtra("viewId", viewId);
        intent.putExtra("appWidgetIds", widgetIds);
        intent.putExtra("bButton", openApp);
        int flags = launcher.getPendingIntentFlag();
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, viewId, intent, flags);
        return pendingIntent;
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        String action = intent.getAction();
        if (!"android.appwidget.action.APPWIDGET_UPDATE".equals(action)
                && !"android.appwidget.action.APPWIDGET_DISABLED".equals(action)) {
            if (action.startsWith("okopenthedoor")) {
                Bundle extras = intent.getExtras();
                if (extras.getBoolean("bButton")) {
                    // The widget id follows the "okopenthedoor" prefix
                    String idText = action.substring(13);
                    // The parsed value is not kept; a suffix that is not an integer makes parseInt
                    // throw NumberFormatException before the activity starts.
                    Integer.parseInt(idText);
                    Intent openIntent = new Intent();
                    openIntent.setClass(context, soltenex.class);
                    // NEW_TASK is needed to start an activity from a receiver's context;
                    // SINGLE_TOP with CLEAR_TOP brings an existing instance to the front instead
                    // of stacking a new one.
                    openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(openIntent);
                } else {
                    this.lastIntent = intent;
                    this.lastContext = context;
                    toggleAndRefresh(context, intent);
                }
            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Skips overlapping runs; both exits after the flag is set clear it again.
        if (updating) {
            return;
        }
        updating = true;

        long now = System.currentTimeMillis();
        // Forces a settings reload when more than 60000 ms (one minute) have passed since the last
        // forced one; lastUpdateTime starts at 0, so the first call always does.
        if (now - lastUpdateTime > 60000) {
            lastUpdateTime = now;
            setNeedsRefresh(true);
        }

        if (widgetIdList == null || needsRefresh) {
            widgetIdList = new ArrayList<>();
        }

        // Uses every id of this provider rather than only appWidgetIds from the broadcast, so the
        // list and the redraw cover all placed widgets.
        int[] widgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, ClockWidgetProvider.class));
        if (pruneStaleIds(widgetIds)) {
            setNeedsRefresh(true);
        }

        int index = widgetIds.length;
        for (int i = 0; i < index; i++) {
            boolean appended = trackWidget(widgetIds[i]);
            if (appended) {
                setNeedsRefresh(true);
            }
        }

        if (needsRefresh) {
            // On a failed load nothing is drawn; the flag stays true and updating is cleared so
            // the next onUpdate tries again.
            try {
                soltenex.state.loadSettings(context);
                soltenex.state.applySettings(context);
            } catch (Exception loadError) {
                loadError.printStackTrace();
                setNeedsRefresh(true);
                updating = false;
                return;
            }
        }

        for (int appWidgetId : widgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId, widgetIds);
        }

        setNeedsRefresh(false);

        updating = false;
    }

    /**
     * Builds explicit intents to OnLock_Service, each marked by a boolean extra, and starts the
     * service with ContextCompat.startForegroundService; also supplies the widget's PendingIntent
     * flags.
     */
    public static final class OnLockLauncher {
        private OnLockLauncher() {
        }

        public final void sendFlashOff(Context context) {
            Intent intent = new Intent(context, OnLock_Service.class);
            intent.putExtra("isflashoff", true);
            ContextCompat.startForegroundService(context, intent);
        }

        public final void sendEnd(Context context) {
            Intent intent = new Intent(context, OnLock_Service.class);
            intent.putExtra("isend", true);
            ContextCompat.startForegroundService(context, intent);
        }

        // FLAG_UPDATE_CURRENT, plus FLAG_IMMUTABLE on API 23+
        public final int getPendingIntentFlag() {
            return PendingIntent.FLAG_UPDATE_CURRENT | getImmutableFlag();
        }

        // FLAG_CANCEL_CURRENT, plus FLAG_IMMUTABLE on API 23+
        public final int getCancelCurrentFlag() {
            return PendingIntent.FLAG_CANCEL_CURRENT | getImmutableFlag();
        }

        /**
         * Returns 0 below API 23, so OR-ing it into the other flags leaves them unchanged there.
         */
        public final int getImmutableFlag() {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
        }

        // FLAG_ONE_SHOT, plus FLAG_IMMUTABLE on API 23+
        public final int getOneShotFlag() {
            return PendingIntent.FLAG_ONE_SHOT | getImmutableFlag();
        }

        public final void sendStopService(Context context) {
            Intent intent = new Intent(context, OnLock_Service.class);
            intent.putExtra("isend", false);
            ContextCompat.startForegroundService(context, intent);
        }

        public final void sendFlashOrCamera(Context context) {
            Intent intent = new Intent(context, OnLock_Service.class);
            intent.putExtra("isend", false);
            intent.putExtra(soltenex.state.isCameraMode() ? "bCamera" : "isflashoff", true);
            ContextCompat.startForegroundService(context, intent);
        }

        public final void sendPermissionRequest(Context context, boolean camera) {
            Intent intent = new Intent(context, OnLock_Service.class);
            intent.putExtra("bPermission", true);
            ContextCompat.startForegroundService(context, intent);
        }

        public final void sendBatteryPermissionRequest(Context context, boolean camera) {
            Intent intent = new Intent(context, OnLock_Service.class);
            intent.putExtra("bPermissionBattery", true);
            ContextCompat.startForegroundService(context, intent);
        }

        public final void setRefreshFlag(boolean value) {
            ClockWidgetProvider.setNeedsRefresh(value);
        }
    }
}
