/*
 * Runnable test that starts soltenex with FontProviderStub registered and lets the font callbacks
 * run. It then prints the title, the time and date text, the text colour in hex and the font names
 * that were requested.
 */
package com.soltenex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextClock;

import com.soltenex.stubs.FontProviderStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The README's start: opens the app with the stand-in font provider and prints its screen. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        FontProviderStub.register(RuntimeEnvironment.getApplication());
        soltenex activity = Robolectric.setupActivity(soltenex.class);
        // Idling delivers the font callbacks, so the printed screen shows the downloaded
        // typefaces.
        shadowOf(Looper.getMainLooper()).idle();
        TextClock time = activity.findViewById(R.id.time);
        TextClock date = activity.findViewById(R.id.date);
        // Robolectric's window never turns visible, so the clocks' own ticker does not start.
        time.refreshTime();
        date.refreshTime();
        // With no saved levels, all four default to 255, so the colour prints as ffffffff.
        System.out.println(activity.getTitle() + " shows " + time.getText() + ", " + date.getText() + " in colour #"
                + Integer.toHexString(time.getCurrentTextColor()) + " and the fonts " + FontProviderStub.queries);
    }
}
