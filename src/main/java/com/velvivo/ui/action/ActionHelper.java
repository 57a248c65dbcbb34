package com.velvivo.ui.action;

import android.text.TextUtils;

import com.velvivo.db.model.user.action.UserActionTable;

/**
 * Checks which values are present in a user action
 */
public class ActionHelper {
	public static final int MIN_HAZARD_LENGHT = 3;

	/**
	 *
	 * @param actionTable The actionTable to be used as source of data
	 * @param partial Partial data or not
	 * @return true if the action is partial and not completed, or all required values are present
	 */
	public static boolean isUserActionReady(final UserActionTable actionTable, final boolean partial) {

		// In partial mode, an action that is not completed passes without further checks. A
		// completed action, or any non-partial check, needs every field below.
		if (partial && !isActionCompleated(actionTable)) {
			return true;
		}
		return isHazardReady(actionTable) && isCategoryReady(actionTable) &&  isPriorityReady(actionTable) && isTargetDateReady(actionTable)
				&& isActionRequaredReady(actionTable) && isInspectorReady(actionTable);
	}

	public static boolean isHazardReady(final UserActionTable aTable) {
		// A null or empty description fails. With the minimum of 3, "ab" fails and "abc" passes.
		return (!(TextUtils.isEmpty(aTable.getHazardDescription())) && aTable.getHazardDescription().length() >= MIN_HAZARD_LENGHT);
	}

	public static boolean isCategoryReady(final UserActionTable aTable) {
		// Unset ids are -1, so any value above -1 counts as chosen. Priority and inspector follow
		// the same rule.
		return aTable.getActionCategoryId() > -1;
	}

	public static boolean isActionCompleated(final UserActionTable aTable) {
		return aTable.isCompleted();
	}

	public static boolean isPriorityReady(final UserActionTable aTable) {
		return aTable.getPriorityId() > -1;
	}

	public static boolean isTargetDateReady(final UserActionTable aTable) {
		return aTable.getTargetDate() != null;
	}

	public static boolean isActionRequaredReady(final UserActionTable aTable) {
		return !TextUtils.isEmpty(aTable.getActionRequiredDescription());
	}

	public static boolean isInspectorReady(final UserActionTable aTable) {
		return aTable.getInspectorId() > -1;
	}

}
