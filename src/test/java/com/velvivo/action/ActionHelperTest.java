/*
 * Tests ActionHelper.isUserActionReady against a fully filled UserActionTable from ready(). The
 * first test breaks one required field at a time to show that each one blocks the full check. The
 * second test shows how the partial-check flag treats blank, completed and filled actions.
 */
package com.velvivo.action;

import com.velvivo.db.model.user.action.UserActionTable;
import com.velvivo.ui.action.ActionHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** "Log action" and "Complete now" accept an action only when ActionHelper.isUserActionReady does. */
@RunWith(RobolectricTestRunner.class)
public class ActionHelperTest {

    /**
     * Builds the baseline that passes the full check: 0 is accepted as an id, and a
     * three-character hazard description is long enough.
     */
    private static UserActionTable ready() {
        UserActionTable action = new UserActionTable();
        action.setHazardDescription("abc");
        action.setActionCategoryId(0);
        action.setPriorityId(0);
        action.setTargetDate(new Date());
        action.setActionRequiredDescription("Fix it");
        action.setInspectorId(0);
        return action;
    }

    @Test
    public void everyRequiredFieldIsNeeded() {
        assertTrue(ActionHelper.isUserActionReady(ready(), false));
        // Each later case rebuilds from ready(), so exactly one field is invalid when checked: -1
        // for an id, null for the date, an empty string for the required action.
        UserActionTable action = ready();
        // Two characters fail where three pass, so the hazard text needs more than two characters.
        action.setHazardDescription("ab");
        assertFalse(ActionHelper.isUserActionReady(action, false));
        (action = ready()).setActionCategoryId(-1);
        assertFalse(ActionHelper.isUserActionReady(action, false));
        (action = ready()).setPriorityId(-1);
        assertFalse(ActionHelper.isUserActionReady(action, false));
        (action = ready()).setTargetDate(null);
        assertFalse(ActionHelper.isUserActionReady(action, false));
        (action = ready()).setActionRequiredDescription("");
        assertFalse(ActionHelper.isUserActionReady(action, false));
        (action = ready()).setInspectorId(-1);
        assertFalse(ActionHelper.isUserActionReady(action, false));
    }

    @Test
    public void aPartialCheckPassesAnUnloggedActionOnly() {
        // With the partial flag, an action with nothing set passes only while it is not completed.
        UserActionTable blank = new UserActionTable();
        assertTrue(ActionHelper.isUserActionReady(blank, true));
        blank.setIsCompleted(true);
        assertFalse(ActionHelper.isUserActionReady(blank, true));
        // A completed action still passes the partial check when all its required fields are
        // filled.
        UserActionTable logged = ready();
        logged.setIsCompleted(true);
        assertTrue(ActionHelper.isUserActionReady(logged, true));
    }
}
