/*
 * Immutable pair of an action id and the title shown for it in a QuickAction menu.
 */
package com.eldezo.android.mymenu;

public class ActionItem {
    private final int actionId;
    private final String title;

    public ActionItem(int actionId, String title) {
        this.actionId = actionId;
        this.title = title;
    }

    public int getActionId() {
        return actionId;
    }

    public String getTitle() {
        return title;
    }
}
