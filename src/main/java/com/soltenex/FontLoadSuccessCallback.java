/*
 * Font request callback that keeps its construction context: on success it stores the typeface in
 * soltenex.state, marks the font loaded, flags the widgets for a settings reload and calls
 * refreshDisplay with that context; failures are ignored.
 */
package com.soltenex;

import android.content.Context;
import android.graphics.Typeface;

import androidx.core.provider.FontsContractCompat;

public final class FontLoadSuccessCallback extends FontsContractCompat.FontRequestCallback {
    final Context context;

    FontLoadSuccessCallback(Context context) {
        this.context = context;
    }

    @Override
    public void onTypefaceRequestFailed(int reason) {
    }

    @Override
    public void onTypefaceRetrieved(Typeface typeface) {
        AlarmState alarmState = soltenex.state;
        alarmState.setTypeface(typeface);
        soltenex.setFontLoaded(true);
        ClockWidgetProvider.launcher.setRefreshFlag(true);
        alarmState.refreshDisplay(this.context);
    }
}
