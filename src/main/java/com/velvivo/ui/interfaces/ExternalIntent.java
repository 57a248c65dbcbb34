/*
 * Contract for launching an activity for a result, either from the implementer itself or through a
 * given fragment.
 */
package com.velvivo.ui.interfaces;

import android.content.Intent;

import androidx.fragment.app.Fragment;

public interface ExternalIntent {
    void startExternalActivity(Intent intent, int requestCode);
    void startExternalActivityFromFragment(Fragment fragment, Intent intent, int requestCode);
}
