package com.sollaren.mcometmanager.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MenuItem;
import android.widget.CheckBox;

import com.sollaren.mcometmanager.AppRun;
import com.sollaren.mcometmanager.AppTestBase;
import com.sollaren.mcometmanager.R;
import com.sollaren.mcometmanager.database.SetupTable;
import com.sollaren.mcometmanager.database.UsersTable;
import com.sollaren.mcometmanager.main.MainApp;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

public class RefreshTest extends AppTestBase {
    private static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MainApp")) {
            if (item.msg.equals(message)) return true;
        }
        return false;
    }

    /** Changes the server's data file and moves its time on, so the server reads it again. */
    private static void change(File data, String from, String to) throws Exception {
        Files.writeString(data.toPath(), Files.readString(data.toPath()).replace(from, to));
        data.setLastModified(data.lastModified() + 2000);
    }

    private static void refresh(Activity activity) {
        ShadowLog.clear();
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
    }

    @Test
    public void theRefreshCycleTakes200Then304ThenLogsInAgainAfter401() throws Exception {
        File data = AppRun.serverCopy();
        Activity activity = AppRun.launch().get();
        AppRun.login(AppRun.dialog(), "dispatch@fleet.example", "fleet123");
        AppRun.await("first pass", () -> UsersTable.getInstance().getUser(101) != null
                && UsersTable.getInstance().getUser(101).getLat() != null);
        String eTag = SetupTable.getInstance().getString("col_etag");

        // Unchanged positions come back 304 and change nothing; the spinner shows until the pass ends.
        refresh(activity);
        MenuItem spinner = shadowOf(activity).getOptionsMenu().findItem(R.id.menu_refresh);
        assertNotNull(spinner.getActionView());
        AppRun.await("304", () -> logged("handleTransportResult(): case 304"));
        AppRun.await("spinner stopped", () -> spinner.getActionView() == null);
        assertEquals(eTag, SetupTable.getInstance().getString("col_etag"));

        // A user moved in the server's data shows after the next pass.
        change(data, "32.7767", "33.1234");
        refresh(activity);
        AppRun.await("moved user and new ETag", () -> "33.1234".equals(UsersTable.getInstance().getUser(101).getLat())
                && !eTag.equals(SetupTable.getInstance().getString("col_etag")));

        // The server forgets its tokens: 401, a new login with the stored credentials, then a pass.
        String token = SetupTable.getInstance().getString("col_auth_token");
        AppRun.server(data);
        refresh(activity);
        AppRun.await("new token", () -> !token.equals(SetupTable.getInstance().getString("col_auth_token")));
        AppRun.await("pass after the new login", () -> logged("handleTransportResult(): case 304"));
        assertFalse(MainApp.getLoginRequired());
        assertNull(AppRun.loginDialog());

        // With the password changed on the server as well, that login fails: the login dialog
        // shows, and the cycle waits for it.
        change(data, "\"password\": \"fleet123\"", "\"password\": \"fleet456\"");
        AppRun.server(data);
        refresh(activity);
        AppRun.await("login dialog", () -> AppRun.loginDialog() != null);
        assertTrue(MainApp.getLoginRequired());
        AppRun.login(AppRun.loginDialog(), "dispatch@fleet.example", "fleet456");
        AppRun.await("pass after logging in", () -> logged("handleTransportResult(): case 0"));

        // A 410 during a refresh marks the API expired, at once.
        change(data, "\"minVersion\": \"1.0\"", "\"minVersion\": \"2.0\"");
        refresh(activity);
        AppRun.await("expired", () -> activity.getSharedPreferences("my_prefs", 0).getBoolean("apiExpired", false));
        assertTrue(MainApp.isApiExpired());
    }

    @Test
    public void anEntryThatDoesNotParseFailsItsRequest() throws Exception {
        File data = AppRun.serverCopy();
        AppRun.loggedIn(data);
        AppRun.await("first pass", () -> "32.7767".equals(UsersTable.getInstance().getUser(101).getLat()));

        change(data, "\"groups\": [1], \"phone\": \"(214)", "\"groups\": \"Trucks\", \"phone\": \"(214)");
        change(data, "\"heading\": 45", "\"heading\": \"NE\"");
        assertEquals(-4, MainApp.getJsonTransporter().getUsersAndGroups());
        assertEquals(-4, MainApp.getJsonTransporter().getTrackingUpdates());
    }

    // Instrumented so that the cycle's time checks read Robolectric's clock, which AppRun.pass moves.
    @Test
    @Config(instrumentedPackages = "com.sollaren.mcometmanager.transport")
    public void withBackgroundRefreshOffPassesFetchNothingWhileTheAppIsOutOfSight() throws Exception {
        File data = AppRun.serverCopy();
        ActivityController<? extends Activity> app = AppRun.loggedIn(data);
        AppRun.await("first pass", () -> "32.7767".equals(UsersTable.getInstance().getUser(101).getLat()));
        shadowOf(app.get()).clickMenuItem(R.id.menu_settings);
        CheckBox update = app.get().findViewById(R.id.checkbox_update);
        update.performClick();

        // Box unticked and the activity paused: a pass fetches nothing.
        app.pause();
        change(data, "32.7767", "33.1234");
        AppRun.pass(61000);
        Thread.sleep(2000);
        AppRun.idle();
        assertEquals("32.7767", UsersTable.getInstance().getUser(101).getLat());

        // Back in sight, the cycle's next pass brings the move.
        app.resume();
        AppRun.pass(61000);
        AppRun.await("moved user", () -> "33.1234".equals(UsersTable.getInstance().getUser(101).getLat()));

        // Box ticked: a pass while paused fetches.
        update.performClick();
        app.pause();
        change(data, "33.1234", "34.5678");
        AppRun.pass(61000);
        AppRun.await("moved while paused", () -> "34.5678".equals(UsersTable.getInstance().getUser(101).getLat()));
    }
}
