/*
 * Checks that rotating to landscape keeps the UI state. This covers the selected user, the
 * expanded group with its markers and shown info window, and the closest-to view chosen from the
 * menu. The controller from AppRun.loggedIn() is recreated after setQualifiers("+land"). Every
 * check then reads the new activity from controller.get(), because views of the old one are gone.
 */
package com.sollaren.mcometmanager.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ExpandableListView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.sollaren.mcometmanager.AppRun;
import com.sollaren.mcometmanager.AppTestBase;
import com.sollaren.mcometmanager.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class RotationTest extends AppTestBase {
    @Test
    public void theSelectedUserAndTheExpandedGroupSurviveARotation() throws Exception {
        ActivityController<? extends Activity> controller = AppRun.loggedIn();
        ExpandableListView list = controller.get().findViewById(R.id.list_view);
        AppRun.tapGroup(list, 0);
        AppRun.tapChild(list, 0, 1);
        AppRun.await("details", () -> controller.get().findViewById(R.id.details_overlay).getVisibility() == View.VISIBLE);

        // setQualifiers alone only changes the configuration; recreate() runs the destroy and
        // create cycle that rebuilds the activity.
        RuntimeEnvironment.setQualifiers("+land");
        controller.recreate();
        Activity rotated = controller.get();
        AppRun.await("details after the rotation", () -> rotated.findViewById(R.id.details_overlay).getVisibility() == View.VISIBLE);
        assertEquals("Ben Brooks", AppRun.text(rotated, R.id.details_title));
        assertTrue(((ExpandableListView) rotated.findViewById(R.id.list_view)).isGroupExpanded(0));
        GoogleMap map = AppRun.map((FragmentActivity) rotated);
        assertEquals(2, map.getMarkers().size());
        assertTrue(map.getMarkers().get(1).isInfoWindowShown());
    }

    @Test
    public void theClosestToViewSurvivesARotation() throws Exception {
        ActivityController<? extends Activity> controller = AppRun.loggedIn();
        shadowOf(controller.get()).clickMenuItem(R.id.menu_view);

        RuntimeEnvironment.setQualifiers("+land");
        controller.recreate();
        Activity rotated = controller.get();
        AppRun.idle();
        ExpandableListView list = rotated.findViewById(R.id.list_view);
        // After rotation the list still shows closest-to entries, and the menu_view title is
        // label_live, the title used while the closest-to view is active.
        assertEquals("North Yard", AppRun.childText(list, 0, 0));
        assertEquals(rotated.getString(R.string.label_live), shadowOf(rotated).getOptionsMenu().findItem(R.id.menu_view).getTitle());
    }
}
