/*
 * Tests the closest-to view. The menu toggle swaps the expandable list's adapter between the live
 * list and a closest-to list, switches the menu title and icon, shows the location layout and
 * stops paging by swipe. Tapping a closest-to row opens an overlay that lists the entries within
 * the slider's radius, nearest first, with one map marker per entry. Releasing the slider filters
 * the list and the markers again and stores the radius as the default distance.
 */
package com.sollaren.mcometmanager.ui;

import static com.sollaren.mcometmanager.AppRun.childText;
import static com.sollaren.mcometmanager.AppRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.GoogleMap;
import com.sollaren.mcometmanager.AppRun;
import com.sollaren.mcometmanager.AppTestBase;
import com.sollaren.mcometmanager.R;
import com.sollaren.mcometmanager.database.SetupTable;

import org.junit.Test;

public class ClosestToTest extends AppTestBase {
    @Test
    public void switchingViewShowsTheClosestToListAndBackTheLiveList() throws Exception {
        FragmentActivity activity = (FragmentActivity) AppRun.loggedIn().get();
        ExpandableListView list = activity.findViewById(R.id.list_view);
        // Kept so that later checks can confirm by identity that the live view gets this same
        // adapter back rather than a new one.
        ExpandableListAdapter live = list.getExpandableListAdapter();
        Menu menu = shadowOf(activity).getOptionsMenu();

        shadowOf(activity).clickMenuItem(R.id.menu_view);
        ExpandableListAdapter closest = list.getExpandableListAdapter();
        // The closest-to list has two groups, and the first opens expanded.
        assertEquals(2, closest.getGroupCount());
        assertEquals(true, list.isGroupExpanded(0));
        assertEquals("North Yard", childText(list, 0, 0));
        assertEquals("Main Depot", childText(list, 0, 1));
        // In closest-to mode the menu entry offers the way back, so its title and icon are those
        // of the live view.
        assertEquals(activity.getString(R.string.label_live), menu.findItem(R.id.menu_view).getTitle());
        assertEquals(R.drawable.action_icon_live, shadowOf(menu.findItem(R.id.action_view).getIcon()).getCreatedFromResId());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.location_layout).getVisibility());
        // Paging by swipe stops in the closest-to view and comes back with the live view.
        ViewPager pager = activity.findViewById(R.id.pager);
        // One down event is enough: the pager refuses it while closest-to shows and takes it in
        // the live view.
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0);
        assertEquals(false, pager.onTouchEvent(down));

        // action_view toggles back to live, as menu_view did in the other direction.
        shadowOf(activity).clickMenuItem(R.id.action_view);
        assertSame(live, list.getExpandableListAdapter());
        assertEquals(true, pager.onTouchEvent(down));
        // Back into closest-to, then two Backs also return to the same live adapter and restore
        // the closest label.
        shadowOf(activity).clickMenuItem(R.id.action_view);
        activity.onBackPressed();
        activity.onBackPressed();
        assertSame(live, list.getExpandableListAdapter());
        assertEquals(activity.getString(R.string.label_closest), menu.findItem(R.id.menu_view).getTitle());
    }

    @Test
    public void aClosestToRowListsTheUsersInRangeByDistance() throws Exception {
        FragmentActivity activity = (FragmentActivity) AppRun.loggedIn().get();
        ExpandableListView list = activity.findViewById(R.id.list_view);
        View overlay = activity.findViewById(R.id.closest_to_overlay);
        GoogleMap map = AppRun.map(activity);
        shadowOf(activity).clickMenuItem(R.id.menu_view);
        // Child 1 of group 0 is the depot row whose overlay the rest of the test reads.
        AppRun.tapChild(list, 0, 1);
        AppRun.await("closest-to overlay", () -> overlay.getVisibility() == View.VISIBLE);
        assertEquals("Main Depot - L1", text(overlay, R.id.closest_to_overlay_address));
        // The overlay starts at the stored default distance of 50 on a bar whose max is the max
        // distance, 100.
        assertEquals("50 miles", text(overlay, R.id.closest_to_overlay_distance));
        SeekBar bar = overlay.findViewById(R.id.closest_to_overlay_distance_bar);
        assertEquals(100, bar.getMax());

        // Ben Brooks stands at the depot: both are listed, nearest first.
        ListView distances = overlay.findViewById(R.id.distance_list_view);
        // Six entries within 50 miles, and the depot itself is one of them.
        assertEquals(6, distances.getAdapter().getCount());
        View first = distances.getAdapter().getView(0, null, distances);
        View second = distances.getAdapter().getView(1, null, distances);
        assertEquals("Ben Brooks Main Depot", text(first, R.id.title) + " " + text(second, R.id.title));
        assertEquals("0.0 miles", text(first, R.id.last_update));
        assertEquals("North Yard", text(distances.getAdapter().getView(5, null, distances), R.id.title));
        // The map carries one marker for each list entry.
        assertEquals(6, map.getMarkers().size());
        // A row recycled from a moving user shows no speed for the depot, whose position status is 0.
        View recycled = distances.getAdapter().getView(2, null, distances);
        assertEquals("35 mph", text(recycled, R.id.position_time));
        assertEquals("", text(distances.getAdapter().getView(1, recycled, distances), R.id.position_time));

        // Letting go of the slider filters to the new radius and keeps it as the default.
        bar.setProgress(5);
        ((SeekBar.OnSeekBarChangeListener) activity).onStopTrackingTouch(bar);
        // The activity is the slider's listener, so the release is delivered by calling
        // onStopTrackingTouch directly. At 5 miles four entries remain.
        assertEquals(4, distances.getAdapter().getCount());
        // The released radius becomes the new default distance.
        assertEquals(5, SetupTable.getInstance().getInt(SetupTable.KEY_DEFAULT_DISTANCE));
        assertEquals(4, map.getMarkers().size());

        // A row shows its user on the map.
        AppRun.pass(1000);
        distances.performItemClick(distances.getAdapter().getView(3, null, distances), 3, 3);
        AppRun.pass(1000);
        // Tolerances of 0.05 and 0.01 degrees allow the camera target to sit near, not exactly on,
        // the row's stored position.
        assertEquals(32.8, map.getCameraPosition().target.latitude, 0.05);
        assertEquals(-96.77, map.getCameraPosition().target.longitude, 0.01);

        // The radius is in the miles shown: Dan Diaz, 9.7 miles (15.7 km) away, is in at 10.
        bar.setProgress(10);
        ((SeekBar.OnSeekBarChangeListener) activity).onStopTrackingTouch(bar);
        // The label shows the slider value with the unit, not the stored 5.
        assertEquals("10 miles", text(overlay, R.id.closest_to_overlay_distance));
        // One entry more than at 5 miles.
        assertEquals(5, distances.getAdapter().getCount());

        // Widening the radius again brings every user in it back to the list and the map.
        bar.setProgress(50);
        ((SeekBar.OnSeekBarChangeListener) activity).onStopTrackingTouch(bar);
        // Back at 50 the six entries and markers return, so the entries a narrower radius drops
        // are not lost.
        assertEquals(6, distances.getAdapter().getCount());
        assertEquals(6, map.getMarkers().size());

        // The close button hides the overlay with GONE.
        overlay.findViewById(R.id.closest_to_close).performClick();
        assertEquals(View.GONE, overlay.getVisibility());
    }
}
