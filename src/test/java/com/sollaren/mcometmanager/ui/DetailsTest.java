/*
 * Drives the details overlay of the logged-in main screen through the list rows and the overlay's
 * own buttons. Each test expands a group, taps one of its rows, and waits for the overlay to
 * become visible before checking its texts. It then checks the phone button and the closest-to
 * button. The overlay and its recent-activity rows become visible asynchronously, so every check
 * on them first polls through AppRun.await rather than asserting straight after a tap.
 */
package com.sollaren.mcometmanager.ui;

import static com.sollaren.mcometmanager.AppRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ExpandableListView;

import com.sollaren.mcometmanager.AppRun;
import com.sollaren.mcometmanager.AppTestBase;
import com.sollaren.mcometmanager.R;

import org.junit.Test;

public class DetailsTest extends AppTestBase {
    @Test
    public void tappingAUserShowsItsDetailsAndRecentActivity() throws Exception {
        Activity activity = AppRun.loggedIn().get();
        ExpandableListView list = activity.findViewById(R.id.list_view);
        View details = activity.findViewById(R.id.details_overlay);
        AppRun.tapGroup(list, 0);
        AppRun.tapChild(list, 0, 0);
        AppRun.await("details", () -> details.getVisibility() == View.VISIBLE);
        assertEquals("Alice Archer", text(details, R.id.details_title));
        // The location field joins the row's street line and city-state line with a newline.
        assertEquals("100 Main St\nDallas, TX 75201", text(details, R.id.details_location));
        assertEquals("Clocked In: 4 hrs 0 mins", text(details, R.id.details_status));
        // Recent activity fills in separately from the header fields, so the test waits for the
        // first activity row to become non-empty before reading any of the rows.
        AppRun.await("recent activity", () -> !text(details, R.id.details_activity_name_1).isEmpty());
        assertEquals("Left 9 Oak Ave", text(details, R.id.details_activity_name_1));
        assertEquals("Left Main Depot", text(details, R.id.details_activity_name_5));

        // Nothing here can dial, then a dialer is installed.
        details.findViewById(R.id.details_phone).performClick();
        // With no activity able to handle a dial intent, tapping the phone button only raises the
        // no_ptn_service toast and starts nothing.
        assertEquals(activity.getString(R.string.no_ptn_service), AppRun.toast());
        Intent dial = new Intent(Intent.ACTION_DIAL).setData(Uri.parse("tel:2145550101"));
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "dialer";
        dialer.activityInfo.name = "Dialer";
        // The resolver is registered for exactly this ACTION_DIAL intent and tel URI, so the
        // package manager now reports a handler. filterEquals then compares action, data, type,
        // class and categories, but not extras.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(dial, dialer);
        details.findViewById(R.id.details_phone).performClick();
        assertTrue(dial.filterEquals(shadowOf(activity).getNextStartedActivity()));

        // Tapping the same user again closes the details; back closes them too.
        AppRun.tapChild(list, 0, 0);
        // Tapping the row that is already shown toggles the overlay to GONE straight away, with no
        // wait needed.
        assertEquals(View.GONE, details.getVisibility());
        AppRun.tapChild(list, 0, 1);
        AppRun.await("details of the next user", () -> details.getVisibility() == View.VISIBLE);
        // Back hides the details overlay instead of leaving the activity.
        activity.onBackPressed();
        assertEquals(View.GONE, details.getVisibility());
    }

    @Test
    public void aUserWithoutAPhoneNumberSaysSoAndClosestToStartsAroundTheUser() throws Exception {
        Activity activity = AppRun.loggedIn().get();
        ExpandableListView list = activity.findViewById(R.id.list_view);
        View details = activity.findViewById(R.id.details_overlay);
        AppRun.tapGroup(list, 1);
        AppRun.tapChild(list, 1, 1);
        AppRun.await("details", () -> details.getVisibility() == View.VISIBLE);
        assertEquals("Cara Cruz", text(details, R.id.details_title));
        details.findViewById(R.id.details_phone).performClick();
        assertEquals(activity.getString(R.string.no_ptn), AppRun.toast());

        // The closest-to button starts closest-to around the user.
        details.findViewById(R.id.details_closest_to).performClick();
        View overlay = activity.findViewById(R.id.closest_to_overlay);
        AppRun.await("closest-to overlay", () -> overlay.getVisibility() == View.VISIBLE);
        assertEquals("Cara Cruz - 2145550103", text(overlay, R.id.closest_to_overlay_address));
        // Starting closest-to from the details overlay hides that overlay while the closest-to
        // overlay shows.
        assertEquals(View.GONE, details.getVisibility());
    }
}
