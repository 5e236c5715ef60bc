/*
 * Robolectric tests of CDummyActivity's brightness passes. A pass with the extra source saves the
 * system brightness, then sets it to 255 and the window to full brightness. A pass with bEnd
 * restores the saved value. A plain intent changes neither. Every pass finishes at once.
 */
package com.soltenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CDummyActivityTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    private final String key = Settings.System.SCREEN_BRIGHTNESS;

    private float run(Intent intent, int expectedBrightness) throws Exception {
        // setup() runs create, start and resume. The helper then checks that the activity finished
        // and that the system value is as expected, and returns the window's brightness for the
        // caller to compare.
        CDummyActivity activity = Robolectric.buildActivity(CDummyActivity.class, intent).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(expectedBrightness, Settings.System.getInt(resolver, key));
        return activity.getWindow().getAttributes().screenBrightness;
    }

    @Test
    public void startPassSetsFullBrightnessAndEndPassRestoresTheRememberedValue() throws Exception {
        Settings.System.putInt(resolver, key, 80);
        // The system value becomes 255 and the window brightness 1f.
        assertEquals(1f, run(new Intent().putExtra("source", "widget"), 255), 0.0001f);
        // The end pass is a new instance and still restores the value that the start pass saved.
        assertEquals(80 / 255f, run(new Intent().putExtra("bEnd", true), 80), 0.0001f);
        // -1f is BRIGHTNESS_OVERRIDE_NONE: the window keeps the system brightness, which stays 80.
        assertEquals(-1f, run(new Intent(), 80), 0f);
    }

    @Test
    public void startPassWithoutABrightnessSettingAbortsCreation() {
        // With a null value, Settings.System.getInt throws SettingNotFoundException, and the test
        // expects that exception to escape create().
        Settings.System.putString(resolver, key, null);
        assertThrows(Settings.SettingNotFoundException.class, () -> Robolectric
                .buildActivity(CDummyActivity.class, new Intent().putExtra("source", "widget")).create());
    }
}
