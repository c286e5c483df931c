/*
 * Tests the closest-to address search. A query submitted in the search view reaches the Geocoder,
 * which is shadowed here: its blocking getFromLocationName returns the static answer list, or
 * throws IOException when that list is null. A picked result is expected to be stored as a new
 * user with id 99, group -2 and zip 0. It should then show in the closest-to list and open the
 * overlay. An empty answer and a failure each show their own toast. The static answer outlives a
 * test, so each test sets it before searching.
 */
package com.sollaren.mcometmanager.ui;

import static com.sollaren.mcometmanager.AppRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.location.Address;
import android.location.Geocoder;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;

import com.sollaren.mcometmanager.AppRun;
import com.sollaren.mcometmanager.AppTestBase;
import com.sollaren.mcometmanager.R;
import com.sollaren.mcometmanager.components.User;
import com.sollaren.mcometmanager.database.UsersTable;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric's Geocoder answers only the listener form that the blocking call the app makes passes
 * by, so these tests give the blocking call its answers.
 */
@Config(shadows = AddressSearchTest.Geocoding.class)
public class AddressSearchTest extends AppTestBase {
    /**
     * Registered by the class-level Config, so every Geocoder the app creates in these tests
     * answers from here.
     */
    @Implements(Geocoder.class)
    public static class Geocoding {
        /**
         * An empty list means no match, and null makes the lookup fail.
         */
        static List<Address> answer;

        /**
         * The name, max and four bounding doubles are ignored, so every query gets the same list.
         */
        @Implementation
        protected List<Address> getFromLocationName(String name, int max, double a, double b, double c, double d) throws IOException {
            if (answer == null) throw new IOException("geocoder unavailable");
            return answer;
        }
    }

    /**
     * Street lines go in at index 0, 1 and so on. City, state and postal code are the same for
     * every result, so only the lines and the position tell results apart.
     */
    private static Address address(double lat, double lon, String... lines) {
        Address address = new Address(Locale.US);
        for (int i = 0; i < lines.length; i++) address.setAddressLine(i, lines[i]);
        address.setLatitude(lat);
        address.setLongitude(lon);
        address.setLocality("Dallas");
        address.setAdminArea("TX");
        address.setPostalCode("75201-4321");
        return address;
    }

    /**
     * Switches to the closest-to view through its menu entry, then returns the search view of the
     * action_search item, where queries are typed.
     */
    private static SearchView closestToSearch(Activity activity) {
        shadowOf(activity).clickMenuItem(R.id.menu_view);
        return (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.action_search).getActionView();
    }

    @Test
    public void aPickedAddressIsStoredAsANewAddressUserAndCentresClosestTo() throws Exception {
        File data = AppRun.serverCopy();
        // Ben's id sits right below the alphabetically first user's (Alice, 101).
        Files.writeString(data.toPath(), Files.readString(data.toPath()).replace("\"id\": 102", "\"id\": 100"));
        Activity activity = AppRun.loggedIn(data).get();
        // Two results, so the dialog has a list to pick from: the first has two address lines, the
        // second has one.
        Geocoding.answer = new ArrayList<>(List.of(address(32.79, -96.80, "5 Elm St", "Dallas, TX 75201"), address(32.70, -96.70, "9 Oak Ave")));

        // The second argument submits the query, which starts the search that ends in the Search
        // results dialog.
        closestToSearch(activity).setQuery("Elm", true);
        AppRun.await("results", () -> AppRun.dialogSaying("Search results") != null);
        Dialog results = AppRun.dialogSaying("Search results");
        String shown = AppRun.screen(results.getWindow().getDecorView());
        // No field of either result may print as null in the dialog's text.
        assertEquals(false, shown.contains("null"));
        // The list is reached as the parent of a text1 row, the id used by the platform's simple
        // list item layouts.
        ListView entries = (ListView) results.findViewById(android.R.id.text1).getParent();
        assertEquals("9 Oak Ave", entries.getAdapter().getItem(1).toString());
        // Picks position 0, the two-line Elm St result.
        entries.performItemClick(null, 0, 0);
        AppRun.idle();

        // The server user whose id was set to 100 keeps its row and name, while the new address
        // user is stored under 99.
        assertNotNull(UsersTable.getInstance().getUser(100));
        assertEquals("Ben Brooks", UsersTable.getInstance().getUser(100).getUserName());
        User stored = UsersTable.getInstance().getUser(99);
        assertEquals("5 Elm St", stored.getStreet());
        assertEquals(0, stored.getZip());
        assertEquals("[-2]", stored.getGroups().toString());
        ExpandableListView list = activity.findViewById(R.id.list_view);
        // The address row is the first child of group position 1 and shows street, then city and
        // state.
        assertEquals("5 Elm St Dallas, TX", AppRun.childText(list, 1, 0));
        View overlay = activity.findViewById(R.id.closest_to_overlay);
        // The overlay opens on its own after the pick, and its first distance row reads 0.0 miles.
        AppRun.await("closest-to overlay", () -> overlay.getVisibility() == View.VISIBLE);
        ListView distances = overlay.findViewById(R.id.distance_list_view);
        assertEquals("0.0 miles", text(distances.getAdapter().getView(0, null, distances), R.id.last_update));
    }

    @Test
    public void noMatchAndAGeocoderFailureAreSaid() throws Exception {
        Activity activity = AppRun.loggedIn().get();
        SearchView search = closestToSearch(activity);
        Geocoding.answer = new ArrayList<>();
        // Toasts are counted because the answer comes asynchronously: each await waits for one
        // more toast than before.
        int toasts = ShadowToast.shownToastCount();
        search.setQuery("nowhere", true);
        AppRun.await("answer", () -> ShadowToast.shownToastCount() > toasts);
        assertEquals(activity.getString(R.string.no_address_found), AppRun.toast());

        // With null the shadow throws IOException, which is expected to bring the no-geocoder
        // message.
        Geocoding.answer = null;
        search.setQuery("anywhere", true);
        AppRun.await("failure", () -> ShadowToast.shownToastCount() > toasts + 1);
        assertEquals(activity.getString(R.string.no_geocoder), AppRun.toast());
    }
}
