package com.velvivo.sync;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.velvivo.Device;
import com.velvivo.R;
import com.velvivo.db.model.dictionaries.ModulesInspectionTable;
import com.velvivo.db.model.properties.PropertiesTable;
import com.velvivo.io.VelviVoApiHelper;
import com.velvivo.io.VelviVoIntentService;
import com.velvivo.ui.fragments.ProgressFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CancelSyncTest {

    /**
     * The sync service runs on its own worker thread, as on a device, while the stub server is kept
     * from answering its first request; cancel is pressed while that request is open.
     */
    @Test
    public void cancelStopsTheRunningSync() throws Exception {
        Object server = Device.server();
        Device device = new Device();
        Activity activity = device.launch();
        device.login(activity, "demo", "inspector", "secret");
        device.holdNext(VelviVoIntentService.class, "com.velvivo.service.action.SYNCHRONIZE");
        device.smartSync(activity, "Harbour Retail Unit");
        TextView stage = activity.findViewById(R.id.progress_label), cancel = activity.findViewById(R.id.cancel);

        Intent intent = device.held();
        IntentServiceController<VelviVoIntentService> sync = Robolectric.buildIntentService(VelviVoIntentService.class, intent).create();
        Object lastCall = VelviVoApiHelper.getActiveCall();
        synchronized (server) {
            sync.get().onStartCommand(intent, 0, 1); // handled on the service's worker thread
            waitFor(() -> VelviVoApiHelper.getActiveCall() != lastCall // its first request is open
                    && stage.getText().toString().equals("Downloading inspection types..."));
            cancel.performClick();
            shadowOf(Looper.getMainLooper()).idle(); // the service's cancel receiver runs
        }
        assertEquals("Cancelled", stage.getText().toString());
        assertEquals("Cancelling, please wait...", cancel.getText().toString());
        assertFalse(cancel.isEnabled());
        waitFor(() -> shadowOf(sync.get()).isStoppedBySelf());
        sync.destroy();
        device.settle();

        assertTrue(((FragmentActivity) activity).getSupportFragmentManager().getFragments().stream()
                .noneMatch(f -> f instanceof ProgressFragment));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing()); // no error dialog
        assertTrue(Rows.of(ModulesInspectionTable.CONTENT_URI, "id", null).isEmpty());
        assertTrue(Rows.of(PropertiesTable.CONTENT_URI, "id", null).isEmpty());

        shadowOf(activity).clickMenuItem(R.id.action_refresh); // the next sync is not cancelled
        device.settle();
        assertEquals(List.of("103"), Rows.of(PropertiesTable.CONTENT_URI, "id", null));
    }

    /** Lets the main looper run, as the device would, until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
