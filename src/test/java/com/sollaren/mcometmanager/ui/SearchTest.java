/*
 * Checks the search filter over the live list and the map. Matching ignores case, covers every
 * group, also matches a status name, and restores users when the query widens. Group 1 is expanded
 * so its markers follow the filter.
 */
package com.sollaren.mcometmanager.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.sollaren.mcometmanager.AppRun;
import com.sollaren.mcometmanager.AppTestBase;
import com.sollaren.mcometmanager.R;

import org.junit.Test;

public class SearchTest extends AppTestBase {
    /**
     * Sets the query without submitting, then idles so the filter run by the text listener
     * finishes before asserting.
     */
    private static void type(SearchView search, String query) {
        search.setQuery(query, false);
        AppRun.idle();
    }

    @Test
    public void theSearchKeepsMatchingUsersWhateverTheCaseAndWidensAgain() throws Exception {
        FragmentActivity activity = (FragmentActivity) AppRun.loggedIn().get();
        ExpandableListView list = activity.findViewById(R.id.list_view);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        GoogleMap map = AppRun.map(activity);
        AppRun.tapGroup(list, 1);
        SearchView search = (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.action_search).getActionView();

        // "C" keeps all three users of group 1. "CA" keeps one of them, empties group 0, and
        // leaves the map with that user's marker only.
        type(search, "C");
        assertEquals(3, adapter.getChildrenCount(1));
        type(search, "CA");
        assertEquals(1, adapter.getChildrenCount(1));
        assertEquals(0, adapter.getChildrenCount(0));
        assertEquals("Cara Cruz", map.getMarkers().get(0).getTitle());
        // A status name matches too.
        type(search, "on break");
        assertEquals(1, adapter.getChildrenCount(1));

        // Going from "CA" back to "C" brings group 0's two and group 1's three users back, with
        // three markers. Each query is therefore matched against the full data rather than the
        // narrowed list.
        type(search, "CA");
        type(search, "C");
        assertEquals(3, adapter.getChildrenCount(1));
        assertEquals(2, adapter.getChildrenCount(0));
        assertEquals(3, map.getMarkers().size());
    }
}
