// Stand-in for Crashlytics Answers analytics (com.crashlytics.sdk.android:answers, not served):
// custom events are only written to the log.
package com.crashlytics.android.answers;

import android.util.Log;

public final class Answers {
    private static final Answers INSTANCE = new Answers();

    private Answers() {
    }

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
        Log.d("Answers", "custom event: " + event.getEventName());
    }
}
