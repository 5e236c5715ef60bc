/*
 * Briefly launched activity that raises the screen brightness to full or puts it back. It changes
 * both the system brightness setting and its own window's brightness, then finishes as soon as it
 * resumes.
 */
package com.soltenex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;

@SuppressLint("Registered")
public final class CDummyActivity extends Activity {
    /**
     * Brightness read from the system before the last raise. It is static, so it survives between
     * launches in one process; 125 is used if an end request comes first.
     */
    private static float savedBrightness = 125.0f;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        Intent intent = getIntent();
        if (intent == null || intent.getExtras() == null) {
            return;
        }

        ContentResolver contentResolver = getContentResolver();
        Bundle extras = intent.getExtras();
        boolean endRequested = extras.getBoolean("bEnd", false);

        // With bEnd true the saved value is restored, otherwise 255 is applied; the window gets
        // this divided by 255, so 125 gives about 0.49.
        float changeTo = endRequested ? savedBrightness : 255.0f;

        if (!endRequested) {
            try {
                savedBrightness = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS);
            } catch (Settings.SettingNotFoundException notFound) {
                throw sneakyThrow(notFound);
            }
        }

        try {
            Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, (int) changeTo);
        } catch (Exception ignored) {
        }

        WindowManager.LayoutParams params = window.getAttributes();
        params.screenBrightness = changeTo / 255.0f;
        window.setAttributes(params);
    }

    @Override
    public void onResume() {
        super.onResume();
        finish();
    }

    // Rethrows a checked exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
