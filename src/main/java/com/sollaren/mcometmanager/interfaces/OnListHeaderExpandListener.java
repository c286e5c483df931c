/*
 * Declares a single callback that passes a list of users when a list header expands.
 */
package com.sollaren.mcometmanager.interfaces;

import com.sollaren.mcometmanager.components.User;

import java.util.ArrayList;

public interface OnListHeaderExpandListener {
    void onListHeaderExpanded(ArrayList<User> users);
}
