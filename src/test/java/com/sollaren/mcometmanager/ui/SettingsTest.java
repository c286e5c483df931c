/*
 * Checks the settings drawer and the logout and clear-data buttons. Search distance and background
 * refresh are read from SetupTable right after each change, so they are stored as they are set.
 * The refresh rate is only validated and stored when its field loses focus. Logout and clear data
 * both finish the activity. After a logout the next login dialog comes back with the last email
 * filled in, while clear data deletes the error report file and the require_login preference.
 */
package com.sollaren.mcometmanager.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.drawerlayout.widget.DrawerLayout;

import com.sollaren.mcometmanager.AppRun;
import com.sollaren.mcometmanager.AppTestBase;
import com.sollaren.mcometmanager.R;
import com.sollaren.mcometmanager.database.GroupsTable;
import com.sollaren.mcometmanager.database.SetupTable;
import com.sollaren.mcometmanager.database.UsersTable;
import com.sollaren.mcometmanager.main.MainApp;
import com.sollaren.mcometmanager.transport.TransportManager;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTestBase {
    @Test
    public void theDrawerStoresTheSearchDistanceRefreshRateAndBackgroundRefresh() throws Exception {
        Activity activity = AppRun.loggedIn().get();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        // AppRun.slide settles the drawer so isDrawerOpen reflects the opened state.
        AppRun.slide(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        SetupTable setup = SetupTable.getInstance();

        EditText distance = activity.findViewById(R.id.edittext_search_distance);
        distance.setText("25");
        assertEquals(25, setup.getInt(SetupTable.KEY_MAX_DISTANCE));
        // Emptying the distance field puts 1 back into it and stores 1.
        distance.setText("");
        assertEquals("1", distance.getText().toString());
        assertEquals(1, setup.getInt(SetupTable.KEY_MAX_DISTANCE));

        EditText rate = activity.findViewById(R.id.edittext_refresh_rate);
        rate.requestFocus();
        rate.setText("5");
        // Moving focus away triggers validation. "5" gives the refresh_rate_error toast and the
        // field resets to "60". "30" is accepted and stored.
        distance.requestFocus();
        assertEquals(activity.getString(R.string.refresh_rate_error), ShadowToast.getTextOfLatestToast());
        assertEquals("60", rate.getText().toString());
        rate.requestFocus();
        rate.setText("30");
        distance.requestFocus();
        assertEquals(30, setup.getInt(SetupTable.KEY_REFRESH_RATE));
        // Reads the private interval field by reflection: a 30-second rate becomes 30000 ms, so
        // the new rate reaches the TransportManager singleton.
        Field interval = TransportManager.class.getDeclaredField("trackingUsersRefreshInterval");
        interval.setAccessible(true);
        assertEquals(30000L, interval.get(TransportManager.getInstance()));

        CheckBox update = activity.findViewById(R.id.checkbox_update);
        // Unchecking background refresh stores 0 and hides the rate field and its label. Checking
        // it again shows them.
        update.performClick();
        assertEquals(0, setup.getInt(SetupTable.KEY_BACKGROUND_REFRESH));
        assertEquals(View.GONE, rate.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.settings_refresh_label).getVisibility());
        update.performClick();
        assertEquals(View.VISIBLE, rate.getVisibility());

        // Back closes the open drawer before anything else.
        activity.onBackPressed();
        AppRun.slide(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
    }

    @Test
    public void logoutClearsTheDataAndStartsAgainWithTheLoginDialog() throws Exception {
        Activity activity = AppRun.loggedIn().get();
        activity.findViewById(R.id.button_logout).performClick();
        AppRun.idle();
        assertTrue(activity.isFinishing());
        // Logout sets login required, empties the users and groups tables, blanks the password and
        // resets the etag to "0".
        assertTrue(MainApp.getLoginRequired());
        assertEquals(0, UsersTable.getInstance().getUsers().size());
        assertEquals(0, GroupsTable.getInstance().getGroups().size());
        assertEquals("", SetupTable.getInstance().getString(SetupTable.KEY_PASSWORD));
        assertEquals("0", SetupTable.getInstance().getString(SetupTable.KEY_ETAG));

        Intent restart = shadowOf(activity).getNextStartedActivity();
        // Launching the intent that logout started shows the login dialog, with the email field
        // still filled.
        Robolectric.buildActivity(MainActivity.class, restart).setup();
        AppRun.idle();
        assertNotNull(AppRun.loginDialog());
        assertEquals("dispatch@fleet.example", AppRun.text(AppRun.loginDialog().getWindow().getDecorView(), R.id.login_email));
    }

    @Test
    public void clearDataWipesThePrefsAndFilesAndClosesTheActivity() throws Exception {
        Activity activity = AppRun.loggedIn().get();
        // An error report file is created so the test can see clear data delete it. The activity
        // is already finishing without an idle, and the require_login key is gone from "my_prefs".
        File report = new File(activity.getFilesDir(), "mcomet_manager_error_reports.txt");
        assertTrue(report.createNewFile());
        activity.findViewById(R.id.button_clear).performClick();
        assertTrue(activity.isFinishing());
        assertFalse(report.exists());
        assertFalse(activity.getSharedPreferences("my_prefs", 0).contains("require_login"));
    }
}
