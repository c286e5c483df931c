package com.sollaren.mcometmanager.interfaces;

/**
 * Interface used to allow Map Fragment to communicate when it has been prepared.
 */
public interface OnPrepareMapListener {
    /**
     * Fires when the map has been prepared.
     */
    void onMapPrepared();
}
