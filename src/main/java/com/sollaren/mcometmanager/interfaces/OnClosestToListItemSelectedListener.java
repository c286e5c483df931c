package com.sollaren.mcometmanager.interfaces;

import com.sollaren.mcometmanager.components.User;

/**
 * Interface used to allow fragments to communicate selections events to the main list.
 */
public interface OnClosestToListItemSelectedListener {
    /**
     * Fires when a closest-to list item is selected.
     *
     * @param user the user
     */
    void onClosestToListItemSelected(User user);
}
