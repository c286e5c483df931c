/*
 * Drives the map page on a logged-in activity: markers opening and closing details, a row's arrow
 * zooming to a user, a search followed by a list refresh, and the map type menu. Group 0 is
 * expanded first so the map holds its two markers. Marker 1 belongs to the group's second row.
 */
package com.sollaren.mcometmanager.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentActivity;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.ExpandableListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.sollaren.mcometmanager.AppRun;
import com.sollaren.mcometmanager.AppTestBase;
import com.sollaren.mcometmanager.R;
import com.sollaren.mcometmanager.components.Broadcast;

import org.junit.Test;

public class MapTest extends AppTestBase {
    @Test
    public void theMapOpensAndClosesDetailsZoomsToAUserAndChangesItsType() throws Exception {
        FragmentActivity activity = (FragmentActivity) AppRun.loggedIn().get();
        GoogleMap map = AppRun.map(activity);
        ExpandableListView list = activity.findViewById(R.id.list_view);
        View details = activity.findViewById(R.id.details_overlay);
        AppRun.tapGroup(list, 0);

        // An info-window click opens that user's details. A click on another marker, or on the
        // bare map, hides them again.
        map.performInfoWindowClick(map.getMarkers().get(1));
        AppRun.await("details", () -> details.getVisibility() == View.VISIBLE);
        assertEquals("Ben Brooks", AppRun.text(details, R.id.details_title));
        map.performMarkerClick(map.getMarkers().get(0));
        assertEquals(View.GONE, details.getVisibility());
        map.performInfoWindowClick(map.getMarkers().get(1));
        AppRun.await("details", () -> details.getVisibility() == View.VISIBLE);
        map.performMapClick(new LatLng(0, 0));
        assertEquals(View.GONE, details.getVisibility());

        // The direction arrow of a row zooms to that user.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 1));
        // Tapping the position container of row 1 centres the camera on that user's latitude at
        // USER_ZOOM and shows the user's info window.
        list.getAdapter().getView(flat, null, list).findViewById(R.id.position_container).performClick();
        assertEquals(32.7831, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(MapViewFragment.USER_ZOOM, map.getCameraPosition().zoom, 1e-6);
        assertTrue(map.getMarkers().get(1).isInfoWindowShown());
        // A search that leaves one user in the group, then a refresh: the kept index is past the list.
        SearchView search = (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.action_search).getActionView();
        search.setQuery("AL", false);
        AppRun.idle();
        assertEquals(1, map.getMarkers().size());
        // The "update_list" broadcast makes the list refresh. The marker count stays at one, so
        // the search filter outlives the refresh even though the kept index 1 no longer exists.
        Broadcast.send(new Intent("update_list"));
        AppRun.idle();
        assertEquals(1, map.getMarkers().size());

        // Each map type has two menu ids, and choosing one keeps both menus checked in step.
        // menu_satellite checks action_satellite; action_terrain then checks menu_terrain and
        // unchecks menu_satellite.
        shadowOf(activity).clickMenuItem(R.id.menu_satellite);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertTrue(menu.findItem(R.id.action_satellite).isChecked());
        shadowOf(activity).clickMenuItem(R.id.action_terrain);
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, map.getMapType());
        assertTrue(menu.findItem(R.id.menu_terrain).isChecked());
        assertFalse(menu.findItem(R.id.menu_satellite).isChecked());
    }
}
