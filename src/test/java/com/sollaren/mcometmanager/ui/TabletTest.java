/*
 * Drives the signed-in activity on an extra-large screen and checks that the list, map markers,
 * details overlay and closest-to overlay all work in one layout with no sliding tabs. Back presses
 * close each overlay and leave the list on the adapter it started with.
 */
package com.sollaren.mcometmanager.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.sollaren.mcometmanager.AppRun;
import com.sollaren.mcometmanager.AppTestBase;
import com.sollaren.mcometmanager.R;

import org.junit.Test;
import org.robolectric.annotation.Config;

/**
 * The xlarge qualifier makes Robolectric select the extra-large resources, so the activity
 * inflates the layout this test is about.
 */
@Config(qualifiers = "xlarge")
public class TabletTest extends AppTestBase {
    @Test
    public void onATabletTheListMapDetailsAndClosestToRunWithoutTabs() throws Exception {
        FragmentActivity activity = (FragmentActivity) AppRun.loggedIn().get();
        ExpandableListView list = activity.findViewById(R.id.list_view);
        // Kept so the last assertion can prove the back presses return the list to this same
        // adapter object.
        ExpandableListAdapter live = list.getExpandableListAdapter();
        GoogleMap map = AppRun.map(activity);
        View details = activity.findViewById(R.id.details_overlay);
        View overlay = activity.findViewById(R.id.closest_to_overlay);
        assertNull(activity.findViewById(R.id.sliding_tabs));

        AppRun.tapGroup(list, 1);
        assertEquals(3, map.getMarkers().size());
        AppRun.tapChild(list, 1, 2);
        // Awaited because the overlay becomes visible some time after the tap, not within
        // tapChild.
        AppRun.await("details", () -> details.getVisibility() == View.VISIBLE);
        assertEquals("Dan Diaz", AppRun.text(details, R.id.details_title));
        activity.onBackPressed();
        assertEquals(View.GONE, details.getVisibility());

        shadowOf(activity).clickMenuItem(R.id.action_view);
        AppRun.tapChild(list, 0, 0);
        AppRun.await("closest-to overlay", () -> overlay.getVisibility() == View.VISIBLE);
        assertEquals("North Yard - L2", AppRun.text(overlay, R.id.closest_to_overlay_address));
        activity.onBackPressed();
        assertEquals(View.GONE, overlay.getVisibility());
        // The second back press comes after the overlay is already gone, and it must still leave
        // the list on its original adapter.
        activity.onBackPressed();
        assertSame(live, list.getExpandableListAdapter());
    }
}
