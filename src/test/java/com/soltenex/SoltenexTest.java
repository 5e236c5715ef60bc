/*
 * Tests of the soltenex activity's start with and without FontProviderStub registered. The font
 * callbacks run on the main looper, so shownTypeface idles it before reading a TextClock's
 * typeface. The static font flags and stored typefaces persist across tests in one process, so
 * each test clears them first.
 */
package com.soltenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.widget.TextClock;

import com.soltenex.stubs.FontProviderStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/** The app's start and the two font callbacks that it hands to FontsContractCompat. */
@RunWith(RobolectricTestRunner.class)
public class SoltenexTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void resetSharedState() {
        soltenex.setFontLoaded(false);
        soltenex.setFontSecondaryLoaded(false);
        soltenex.state.setTypeface(null);
        soltenex.state.setTypefaceSecondary(null);
    }

    private ActivityController<soltenex> launch() {
        // The package's launch intent resolves to soltenex, so the activity starts as it would
        // from the launcher.
        return Robolectric.buildActivity(soltenex.class,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    private Typeface shownTypeface(ActivityController<soltenex> controller, int viewId) {
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get().<TextClock>findViewById(viewId).getTypeface();
    }

    @Test
    public void launcherStartShowsTheClockSetsTheAlarmAndRequestsEachFontOnce() {
        FontProviderStub.register(context);
        assertNotNull(shownTypeface(launch().setup(), R.id.time));
        assertEquals(60000, shadowOf(context.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().interval);
        // The secondary font is asked for before the main one, matching the order in onCreate.
        assertEquals(Arrays.asList(context.getString(R.string.font_secondary), context.getString(R.string.font_main)),
                FontProviderStub.queries);

        // The callbacks have set both loaded flags, so a second launch sends no new query and the
        // count stays at 2.
        shownTypeface(launch().setup(), R.id.time);
        assertEquals(2, FontProviderStub.queries.size());
    }

    @Test
    public void mainFontIsShownAndFlagsTheWidgetsForRefresh() {
        FontProviderStub.register(context);
        int id = shadowOf(AppWidgetManager.getInstance(context)).createWidget(ClockWidgetProvider.class, R.layout.hellowidget_layout);
        // create() alone issues the font requests, because onCreate makes them.
        ActivityController<soltenex> app = launch().create();
        // This level is written after initialize has already read the preferences, so the state
        // keeps the old value until something reloads it.
        context.getSharedPreferences("settings", 0).edit().putInt("level1", 10).commit();
        Typeface time = shownTypeface(app, R.id.time);
        // Excluding Typeface.DEFAULT shows that the downloaded font, not a fallback, was applied.
        assertTrue(time != null && time != Typeface.DEFAULT);

        // The next widget update reloads the settings.
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(context, ClockWidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        shadowOf(Looper.getMainLooper()).idle();
        // 10 can only appear if this update reloaded the preferences, which the provider does only
        // while a refresh is pending.
        assertEquals(10, soltenex.state.getSettings().getLevels()[1]);
    }

    @Test
    public void secondFontIsShownOnceItArrivesAndAMissingProviderChangesNothing() {
        // With no provider registered, the request fails and no typeface is stored, so the date
        // view keeps null.
        assertNull(shownTypeface(launch().setup(), R.id.date));
        FontProviderStub.register(context);
        ActivityController<soltenex> app = launch().setup();
        Typeface date = shownTypeface(app, R.id.date);
        // The stub serves the same file for both names, but each arrives as its own Typeface
        // object, so the identity check tells the two apart.
        assertTrue(date != null && date != shownTypeface(app, R.id.time));
    }
}
