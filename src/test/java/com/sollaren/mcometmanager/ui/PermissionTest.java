/*
 * Checks the location permission flow at launch. The activity asks for coarse and fine location, a
 * grant turns on the map's my-location layer, and a lasting denial opens the app's system settings
 * page. Results are delivered by calling onRequestPermissionsResult with the recorded request
 * code. Grants are also applied on the application shadow, so the system reports them as held.
 */
package com.sollaren.mcometmanager.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.provider.Settings;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.sollaren.mcometmanager.AppRun;
import com.sollaren.mcometmanager.AppTestBase;
import com.sollaren.mcometmanager.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class PermissionTest extends AppTestBase {
    private static final String[] LOCATION = { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION };

    @Test
    public void aGrantedLocationPermissionTurnsOnTheMapsMyLocation() throws Exception {
        FragmentActivity activity = (FragmentActivity) AppRun.launch().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // The launch asks for both location permissions in one request.
        assertEquals(2, asked.requestedPermissions.length);
        GoogleMap map = AppRun.map(activity);
        assertFalse(map.isMyLocationEnabled());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
        assertTrue(map.isMyLocationEnabled());
    }

    @Test
    public void aPermissionRefusedForGoodOpensTheAppSettingsAndComingBackAsksAgain() throws Exception {
        Activity activity = AppRun.launch().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Both denied with no rationale requested (the shadow's default) counts as refused for
        // good. The activity then starts its application details settings page for a result,
        // addressed to its own package.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED });
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.intent.getDataString());

        // Coming back while Android asks for a reason: the rationale first, then the request.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        AppRun.idle();
        AlertDialog rationale = (AlertDialog) AppRun.dialogSaying(activity.getString(R.string.permission_required));
        assertNotNull(rationale);
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        assertNotSame(asked, shadowOf(activity).getLastRequestedPermission());
    }
}
