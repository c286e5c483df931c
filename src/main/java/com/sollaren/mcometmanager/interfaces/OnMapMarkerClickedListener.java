package com.sollaren.mcometmanager.interfaces;

/**
 * Interface used to allow fragments to communicate a map marker selection.
 */
public interface OnMapMarkerClickedListener {
    /**
     * Fires when a map marker is selected.
     */
    void onMapMarkerSelected();
}
