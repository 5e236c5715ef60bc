/*
 * Launcher activity that shows the clock screen. onCreate loads and applies the colour through the
 * shared AlarmState, sets the minute alarm without wakeup and paints the views. It then asks the
 * fonts provider for the secondary and main typefaces, whose callbacks run on the main looper. The
 * static flags stop later launches in the same process from asking again once a font has arrived
 * (SoltenexTest shows two queries after two launches).
 */
package com.soltenex;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat;

/**
 * The app's start and the activity that the widget's mybutton opens: a clock screen drawn in the
 * downloaded fonts and the chosen colour.
 */
public final class soltenex extends Activity {
    /**
     * Static, so the widget provider and receivers use this same AlarmState for as long as the
     * process lives.
     */
    public static final AlarmState state = new AlarmState();
    private static final String FONT_AUTHORITY = "com.google.android.gms.fonts";
    private static final String FONT_PACKAGE = "com.google.android.gms";
    private static boolean fontLoaded;
    private static boolean fontSecondaryLoaded;

    public static final void setFontLoaded(boolean value) {
        fontLoaded = value;
    }

    public static final void setFontSecondaryLoaded(boolean value) {
        fontSecondaryLoaded = value;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.clock_screen);
        state.initialize(this);
        // false selects RTC, so a sleeping device isn't woken every minute.
        state.scheduleAlarm(this, false);
        // This painting happens before any font arrives, so it uses whatever typefaces are already
        // stored, which are null on a first launch.
        state.refreshDisplay(this);

        // The secondary font is asked for first, so it is stored by the time the main font's
        // callback redraws the display.
        Handler handler = new Handler(getMainLooper());
        if (!fontSecondaryLoaded) {
            FontsContractCompat.requestFont(this, fontRequest(R.string.font_secondary), new FontApplyCallback(), handler);
        }
        if (!fontLoaded) {
            FontsContractCompat.requestFont(this, fontRequest(R.string.font_main), new FontLoadSuccessCallback(this), handler);
        }
    }

    private final FontRequest fontRequest(int nameId) {
        // The provider package's signature must match one of these certificates, or
        // FontsContractCompat rejects the request.
        return new FontRequest(FONT_AUTHORITY, FONT_PACKAGE, getString(nameId), R.array.com_google_android_gms_fonts_certs);
    }
}
