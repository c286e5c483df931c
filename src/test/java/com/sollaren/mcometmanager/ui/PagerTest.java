/*
 * Checks that selecting a tab reaches the activity's options menu. The map item is hidden on the
 * list tab, shown on the map tab and hidden again on returning. AppRun.idle() after each select
 * lets the menu rebuild before it is read.
 */
package com.sollaren.mcometmanager.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.google.android.material.tabs.TabLayout;
import com.sollaren.mcometmanager.AppRun;
import com.sollaren.mcometmanager.AppTestBase;
import com.sollaren.mcometmanager.R;

import org.junit.Test;

public class PagerTest extends AppTestBase {
    @Test
    public void aTabChangeReachesTheActivityWhichShowsTheMapTypesOnTheMapPage() throws Exception {
        Activity activity = AppRun.launch().get();
        TabLayout tabs = activity.findViewById(R.id.sliding_tabs);
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.action_map).isVisible());

        tabs.getTabAt(1).select();
        AppRun.idle();
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_map).isVisible());

        tabs.getTabAt(0).select();
        AppRun.idle();
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_map).isVisible());
    }
}
