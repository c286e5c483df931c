/*
 * Checks the order in which Back and Home unwind the main screen. An open drawer closes first,
 * then the details overlay, and Home returns the pager to its first page. Back next iconifies an
 * open search, closes the closest-to overlay, then leaves the closest-to view for the live list. A
 * Back with none of these open finishes the activity.
 */
package com.sollaren.mcometmanager.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import androidx.appcompat.widget.SearchView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.sollaren.mcometmanager.AppRun;
import com.sollaren.mcometmanager.AppTestBase;
import com.sollaren.mcometmanager.R;

import org.junit.Test;

public class BackTest extends AppTestBase {
    @Test
    public void backAndHomeUnwindDrawerDetailsMapTabSearchOverlayAndClosestTo() throws Exception {
        Activity activity = AppRun.loggedIn().get();
        ExpandableListView list = activity.findViewById(R.id.list_view);
        ExpandableListAdapter live = list.getExpandableListAdapter();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        ViewPager pager = activity.findViewById(R.id.pager);
        View details = activity.findViewById(R.id.details_overlay);
        View overlay = activity.findViewById(R.id.closest_to_overlay);
        SearchView search = (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.action_search).getActionView();
        // Tapping the first child of the first group opens the details overlay and moves the pager
        // to page 1.
        AppRun.tapGroup(list, 0);
        AppRun.tapChild(list, 0, 0);
        AppRun.await("details", () -> details.getVisibility() == View.VISIBLE);
        assertEquals(1, pager.getCurrentItem());
        // The drawer is opened without animation on top of the details, so the first Back has two
        // layers to choose between.
        drawer.openDrawer(Gravity.START, false);

        activity.onBackPressed();
        // AppRun.slide is called on the drawer before its open state is read.
        AppRun.slide(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertEquals(View.VISIBLE, details.getVisibility());
        // With the drawer shut, this Back closes the details overlay.
        activity.onBackPressed();
        assertEquals(View.GONE, details.getVisibility());
        // Home acts only on the pager here: it goes back to page 0.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        AppRun.idle();
        assertEquals(0, pager.getCurrentItem());

        shadowOf(activity).clickMenuItem(R.id.menu_search);
        assertFalse(search.isIconified());
        activity.onBackPressed();
        assertTrue(search.isIconified());

        shadowOf(activity).clickMenuItem(R.id.menu_view);
        AppRun.tapChild(list, 0, 0);
        AppRun.await("closest-to overlay", () -> overlay.getVisibility() == View.VISIBLE);
        activity.onBackPressed();
        assertEquals(View.GONE, overlay.getVisibility());
        // This second Back leaves closest-to, and the live list gets back the very adapter object
        // it had at the start.
        activity.onBackPressed();
        assertSame(live, list.getExpandableListAdapter());
        assertFalse(activity.isFinishing());
        // Only now, with nothing left to close, does Back finish the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
