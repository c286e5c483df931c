package com.sollaren.mcometmanager.interfaces;

/**
 * Interface used to allow fragments to communicate a page selection.
 */
public interface OnPageSelectedListener {
    /**
     * Fires when a page is selected.
     */
    void onPageSelected(int page);
}
