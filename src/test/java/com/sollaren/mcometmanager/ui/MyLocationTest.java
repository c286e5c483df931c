/*
 * Checks the my-location button of the closest-to view. With GPS off it offers the location
 * settings; with a GPS fix it starts closest-to around the device. Both location permissions are
 * granted before launch, and menu_view switches to the closest-to view before the button is used.
 */
package com.sollaren.mcometmanager.ui;

import static com.sollaren.mcometmanager.AppRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;

import com.sollaren.mcometmanager.AppRun;
import com.sollaren.mcometmanager.AppTestBase;
import com.sollaren.mcometmanager.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MyLocationTest extends AppTestBase {
    @Test
    public void myLocationOffersTheSettingsWithGpsOffAndCentresClosestToWithAFix() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Activity activity = AppRun.loggedIn().get();
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(activity).clickMenuItem(R.id.menu_view);
        View button = activity.findViewById(R.id.location_layout);

        button.performClick();
        AlertDialog gps = (AlertDialog) AppRun.dialogSaying(activity.getString(R.string.gps_disabled_message));
        assertNotNull(gps);
        // The dialog's positive button starts the system location settings screen.
        gps.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(32.7767);
        fix.setLongitude(-96.7970);
        fix.setTime(System.currentTimeMillis());
        // The simulated fix, stamped with the current time, becomes the device position used when
        // the button is tapped next.
        shadowOf(locations).simulateLocation(fix);
        button.performClick();
        View overlay = activity.findViewById(R.id.closest_to_overlay);
        AppRun.await("closest-to overlay", () -> overlay.getVisibility() == View.VISIBLE);
        // When the search is centred on the device, the closest-to header reads "My Location"
        // rather than a user's label.
        assertEquals("My Location", text(overlay, R.id.closest_to_overlay_address));
    }
}
