package com.velvivo.ui.inspection;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.velvivo.R;
import com.velvivo.db.model.properties.properties.InspectionsTable;
import com.velvivo.ui.inspection.fragments.ScheduledInspectionsFragment;

/**
 * Hosts ScheduledInspectionsFragment. A tapped scheduled date opens InspectionActivity for that
 * inspection; the footer button starts a new inspection.
 */
public class ScheduledInspectionsActivity extends InspectionsListActivity
        implements ScheduledInspectionsFragment.OnScheduleInspectionClickable {

    @Override
    protected Fragment newListFragment(final long propertyId, final String propertyName) {
        return ScheduledInspectionsFragment.newInstance(propertyId, propertyName);
    }

    @Override
    protected int getTitleRes() {
        return R.string.label_scheduled_inspections;
    }

    @Override
    public void onNewInspection(final long propertyId) {
        InspectionActivity.startIntent(this, propertyId, InspectionsTable.InspectionType.NONE);
    }

    @Override
    public void onScheduleInspectionClick(final long propertyId, final long inspectionId,
                                          final String unitId, final String unitName) {
        // getRawIntent parses the unit id, so a row without a unit is passed as "0" (no unit).
        final Intent intent = InspectionActivity.getRawIntent(this, propertyId, inspectionId,
                InspectionsTable.InspectionType.SCHEDULED,
                unitId == null ? "0" : unitId, unitName == null ? "0" : unitName);
        startActivity(intent);
    }
}
