/*
 * Font request callback: a retrieved typeface is stored as the secondary typeface in
 * soltenex.state and the secondary-font flag is set; failures are ignored.
 */
package com.soltenex;

import android.graphics.Typeface;

import androidx.core.provider.FontsContractCompat;

public final class FontApplyCallback extends FontsContractCompat.FontRequestCallback {
    FontApplyCallback() {
    }

    @Override
    public void onTypefaceRequestFailed(int reason) {
    }

    @Override
    public void onTypefaceRetrieved(Typeface typeface) {
        soltenex.state.setTypefaceSecondary(typeface);
        soltenex.setFontSecondaryLoaded(true);
    }
}
