/*
 * Declares a single no-argument callback that signals that a list header contracted.
 */
package com.sollaren.mcometmanager.interfaces;

public interface OnListHeaderContractListener {
    void onListHeaderContracted();
}
