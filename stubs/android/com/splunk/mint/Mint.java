// Stand-in for Splunk MINT crash reporting (com.splunk.mint:mint, not served): starting a session
// does nothing; crash reports are not sent anywhere.
package com.splunk.mint;

import android.content.Context;

public final class Mint {
    private Mint() {
    }

    public static void initAndStartSession(Context context, String apiKey) {
        // No crash-reporting service here.
    }
}
