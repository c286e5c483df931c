package com.sollaren.mcometmanager.interfaces;

/**
 * Interface used to allow a Pager Fragment to communicate back to the hosting Activity that a directional arrow has been selected.
 */
public interface OnDirectionArrowSelectedListener {
    /**
     * Respond to click event.
     *
     * @param position - The position of the user whose arrow has been selected.
     */
    public void onDirectionArrowSelected(int position);
}
