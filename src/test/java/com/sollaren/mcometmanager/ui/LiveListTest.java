/*
 * Checks how the live list renders its group headers and user rows, and how expanding groups
 * drives the map markers. Rows are built straight from the list's flat adapter, so a test can read
 * bound views without scrolling once the group has been expanded. The second test shows the rules
 * the screen keeps. Only one group is expanded at a time, and the map holds the markers of the
 * open group. Collapsing that group clears the markers and hides the details overlay.
 */
package com.sollaren.mcometmanager.ui;

import static com.sollaren.mcometmanager.AppRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.sollaren.mcometmanager.AppRun;
import com.sollaren.mcometmanager.AppTestBase;
import com.sollaren.mcometmanager.R;

import org.junit.Test;

public class LiveListTest extends AppTestBase {
    /**
     * Packs (group, child), converts it to a flat position and has the adapter inflate a fresh
     * view with no convertView, leaving the list's own rows untouched. The group must already be
     * expanded for its child to have a flat position.
     */
    private static View row(ExpandableListView list, int group, int child) {
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        return list.getAdapter().getView(flat, null, list);
    }

    @Test
    public void eachLiveGroupAndUserRowShowsItsState() throws Exception {
        Activity activity = AppRun.loggedIn().get();
        ExpandableListView list = activity.findViewById(R.id.list_view);
        // Before any group is expanded, flat position 0 is the first header and 1 is the second.
        // The header shows the group name and its user count in parentheses.
        View header = list.getAdapter().getView(1, null, list);
        assertEquals("Vans", text(header, R.id.live_view_group_header_name));
        assertEquals("(3)", text(header, R.id.live_view_group_header_count));
        AppRun.tapGroup(list, 0);

        View alice = row(list, 0, 0);
        assertEquals("Alice Archer", text(alice, R.id.title));
        assertEquals("100 Main St", text(alice, R.id.street));
        assertEquals("Dallas, TX 75201", text(alice, R.id.city_state));
        // A moving user's position field shows speed, and the arrow drawable shows the heading.
        // The stopped user below shows a landmark, a duration and the stop icon instead.
        assertEquals("35 mph", text(alice, R.id.position_time));
        assertEquals(R.drawable.icon_arrow_north_east, shadowOf(((ImageView) alice.findViewById(R.id.direction_arrow)).getDrawable()).getCreatedFromResId());
        assertEquals("1 min ago", text(alice, R.id.last_update));
        // A recent update and a clocked-in status both use the green colour resource. The third
        // row of the second group, checked below, shows red for its last update and hides its
        // clock time.
        int green = activity.getResources().getColor(R.color.green);
        assertEquals(green, ((TextView) alice.findViewById(R.id.last_update)).getCurrentTextColor());
        assertEquals("Clocked In", text(alice, R.id.clock_status));
        assertEquals(green, ((TextView) alice.findViewById(R.id.clock_status)).getCurrentTextColor());
        assertEquals("4 hrs 0 mins", text(alice, R.id.clock_time));

        View ben = row(list, 0, 1);
        assertEquals("Main Depot", text(ben, R.id.landmark));
        assertEquals("45 mins", text(ben, R.id.position_time));
        assertEquals(R.drawable.icon_stop, shadowOf(((ImageView) ben.findViewById(R.id.direction_arrow)).getDrawable()).getCreatedFromResId());

        AppRun.tapGroup(list, 1);
        View dan = row(list, 1, 2);
        assertEquals(activity.getResources().getColor(R.color.red), ((TextView) dan.findViewById(R.id.last_update)).getCurrentTextColor());
        assertEquals(View.GONE, dan.findViewById(R.id.clock_time).getVisibility());
    }

    @Test
    public void oneGroupIsOpenAtATimeAndItsUsersAreOnTheMap() throws Exception {
        FragmentActivity activity = (FragmentActivity) AppRun.loggedIn().get();
        ExpandableListView list = activity.findViewById(R.id.list_view);
        GoogleMap map = AppRun.map(activity);

        AppRun.tapGroup(list, 0);
        // Two markers match the two users of group 0, and the camera has zoomed in past level 10
        // towards them.
        assertEquals(2, map.getMarkers().size());
        assertTrue(map.getCameraPosition().zoom > 10);
        AppRun.tapGroup(list, 1);
        // Expanding group 1 collapses group 0, and the markers switch to group 1's three users.
        assertFalse(list.isGroupExpanded(0));
        assertTrue(list.isGroupExpanded(1));
        assertEquals(3, map.getMarkers().size());

        AppRun.tapChild(list, 1, 0);
        AppRun.await("details", () -> activity.findViewById(R.id.details_overlay).getVisibility() == View.VISIBLE);
        // Tapping the open group's header collapses it, which removes every marker and hides the
        // details overlay that was showing.
        AppRun.tapGroup(list, 1);
        assertFalse(list.isGroupExpanded(1));
        assertEquals(0, map.getMarkers().size());
        assertEquals(View.GONE, activity.findViewById(R.id.details_overlay).getVisibility());
        // The collapsed group isn't tracked any more: a search puts nobody on the map.
        SearchView search = (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.action_search).getActionView();
        // setQuery with submit false only fires the text-change listener, and idle lets the posted
        // filtering run.
        search.setQuery("CA", false);
        AppRun.idle();
        assertEquals(0, map.getMarkers().size());
    }
}
