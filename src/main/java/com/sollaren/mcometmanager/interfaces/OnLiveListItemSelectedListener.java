package com.sollaren.mcometmanager.interfaces;

import com.sollaren.mcometmanager.components.User;

/**
 * Interface used to allow fragments to communicate selections events to the main list.
 */
public interface OnLiveListItemSelectedListener {
    /**
     * Fires when a user is selected.
     *
     * @param user The selected user.
     */
    void onLiveListItemSelected(User user, int position);
}
