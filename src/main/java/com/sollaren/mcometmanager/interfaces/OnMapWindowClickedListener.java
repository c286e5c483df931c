package com.sollaren.mcometmanager.interfaces;

import com.sollaren.mcometmanager.components.User;

/**
 * Interface used to allow fragments to communicate a map window click.
 */
public interface OnMapWindowClickedListener {
    /**
     * Fires when a map window is clicked.
     *
     * @param user The user associated with this info window.
     */
    void onMapWindowSelected(User user, int position);
}
