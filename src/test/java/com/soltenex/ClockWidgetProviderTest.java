/*
 * Robolectric tests of ClockWidgetProvider and DeviceBootReceiver. Widgets are placed through
 * ShadowAppWidgetManager, and updates and taps go through real broadcasts followed by idling the
 * main looper. Each check reads which drawable resource a view's background was built from.
 * soltenex.state and ClockWidgetProvider.launcher are static and outlive a test, so every test
 * starts from camera mode off and the refresh flag on.
 */
package com.soltenex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The widget's jobs and the boot receiver that restores it. Placing a widget sends its first update. */
@RunWith(RobolectricTestRunner.class)
public class ClockWidgetProviderTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));

    @Before
    public void resetSharedState() {
        soltenex.state.setCameraMode(false);
        ClockWidgetProvider.launcher.setRefreshFlag(true);
    }

    private void setLevels(int level) {
        // Only R, G and B are written. level0, the alpha, keeps its default of 255.
        context.getSharedPreferences("settings", 0).edit()
                .putInt("level1", level).putInt("level2", level).putInt("level3", level).commit();
    }

    private int place() {
        return widgets.createWidget(ClockWidgetProvider.class, R.layout.hellowidget_layout);
    }

    private void broadcast(Intent intent) {
        context.sendBroadcast(intent);
        // Receivers run on the main looper, so idling it runs onReceive before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void update(int id) {
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, context, ClockWidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
    }

    private int background(int widgetId, int viewId) {
        // The resource id the background was inflated from tells which drawable the provider chose
        // for that state.
        return shadowOf(widgets.getViewFor(widgetId).findViewById(viewId).getBackground()).getCreatedFromResId();
    }

    private void tap(int widgetId, int viewId) {
        // The click fires the view's PendingIntent, which lands as a broadcast that the idle then
        // delivers.
        widgets.getViewFor(widgetId).findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void placedWidgetIsDrawnFromTheColourLevels() {
        setLevels(200);
        int id = place();
        // 3 * 200 = 600 is above 576, so the button gets imgbtn_states. Camera mode is off, so bg1
        // gets clockcheckx.
        assertEquals(R.drawable.imgbtn_states, background(id, R.id.mybutton));
        assertEquals(R.drawable.clockcheckx, background(id, R.id.bg1));
    }

    @Test
    public void updateReloadsSettingsOnlyWhenARefreshIsPending() {
        setLevels(200);
        int first = place();
        setLevels(192);
        // Placing the first widget used up the pending refresh, so this update keeps the old level
        // 200.
        update(first);
        assertEquals(200, soltenex.state.getSettings().getLevels()[1]);

        // A newly tracked widget forces the reload, and every widget is redrawn: 3 * 192 is not above 576.
        place();
        assertEquals(R.drawable.imgbtn_states1, background(first, R.id.mybutton));

        // A failing load leaves the widgets undrawn and the flag set, so the next update retries.
        soltenex.state.setCameraMode(true);
        context.getSharedPreferences("settings", 0).edit().putString("level1", "bright").commit();
        ClockWidgetProvider.launcher.setRefreshFlag(true);
        update(first);
        assertEquals(R.drawable.clockcheckx, background(first, R.id.bg1));
        setLevels(250);
        update(first);
        // The retry now succeeds: camera mode gives clockchecko, and 3 * 250 = 750 is above 576,
        // giving imgbtn_states.
        assertEquals(R.drawable.clockchecko, background(first, R.id.bg1));
        assertEquals(R.drawable.imgbtn_states, background(first, R.id.mybutton));
    }

    @Test
    public void bg1TapFlipsCameraModeCommandsTheServiceAndRedrawsEveryWidget() {
        int[] ids = {place(), place()};
        // The tap on the first widget turns camera mode on and sends bCamera. The check on the
        // second widget shows that every widget was redrawn.
        tap(ids[0], R.id.bg1);
        Intent command = shadowOf(context).getNextStartedService();
        assertEquals(OnLock_Service.class.getName(), command.getComponent().getClassName());
        assertTrue(command.getBooleanExtra("bCamera", false));
        assertEquals(R.drawable.clockchecko, background(ids[1], R.id.bg1));

        // Tapping from the other widget turns camera mode back off and sends isflashoff instead.
        tap(ids[1], R.id.bg1);
        assertTrue(shadowOf(context).getNextStartedService().getBooleanExtra("isflashoff", false));
        assertEquals(R.drawable.clockcheckx, background(ids[0], R.id.bg1));
    }

    @Test
    public void mybuttonTapOpensTheAppAndANonNumericIdStartsNothing() {
        tap(place(), R.id.mybutton);
        Intent opened = shadowOf(context).getNextStartedActivity();
        assertEquals(soltenex.class.getName(), opened.getComponent().getClassName());
        // CLEAR_TOP with SINGLE_TOP brings an existing soltenex to the front rather than stacking
        // a new one.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP,
                opened.getFlags());

        // This action carries a non-numeric id, so onReceive throws NumberFormatException before
        // any activity starts.
        Intent broken = new Intent(context, ClockWidgetProvider.class).setAction("okopenthedoorX").putExtra("bButton", true);
        assertThrows(NumberFormatException.class, () -> new ClockWidgetProvider().onReceive(context, broken));
        assertNull(shadowOf(context).getNextStartedActivity());
    }

    @Test
    public void bootSetsTheMinuteAlarmAndRestoresTheWidgets() {
        int id = place();
        setLevels(100);
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        // Called directly with a time-zone change, the receiver schedules nothing.
        new DeviceBootReceiver().onReceive(context, new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // Sent as a broadcast, so the receiver is found through its registered filter. The alarm
        // checked below is RTC, repeats every 60000 ms, starts on a minute boundary and targets
        // the provider with the placed widget's id.
        broadcast(new Intent("android.intent.action.QUICKBOOT_POWERON"));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.type);
        assertEquals(60000, alarm.interval);
        assertEquals(0, alarm.triggerAtTime % 60000);
        Intent tick = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(ClockWidgetProvider.class.getName(), tick.getComponent().getClassName());
        assertArrayEquals(new int[] {id}, tick.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
        // The restore broadcast reached the widget: it is redrawn from the loaded levels.
        assertEquals(R.drawable.imgbtn_states1, background(id, R.id.mybutton));
    }
}
