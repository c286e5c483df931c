package com.sollaren.mcometmanager.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MenuItem;

import com.sollaren.mcometmanager.AppRun;
import com.sollaren.mcometmanager.AppTestBase;
import com.sollaren.mcometmanager.R;
import com.sollaren.mcometmanager.database.SetupTable;
import com.sollaren.mcometmanager.database.UsersTable;
import com.sollaren.mcometmanager.main.MainApp;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class RefreshTest extends AppTestBase {
    private static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MainApp")) {
            if (item.msg.equals(message)) return true;
        }
        return false;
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
        Files.writeString(data.toPath(), Files.readString(data.toPath()).replace("32.7767", "33.1234"));
        data.setLastModified(data.lastModified() + 2000);
        refresh(activity);
        AppRun.await("moved user", () -> "33.1234".equals(UsersTable.getInstance().getUser(101).getLat()));
        assertNotEquals(eTag, SetupTable.getInstance().getString("col_etag"));

        // The server forgets its tokens: 401, a new login with the stored credentials, then a pass.
        String token = SetupTable.getInstance().getString("col_auth_token");
        AppRun.server(data);
        refresh(activity);
        AppRun.await("new token", () -> !token.equals(SetupTable.getInstance().getString("col_auth_token")));
        AppRun.await("pass after the new login", () -> logged("handleTransportResult(): case 304"));
        assertFalse(MainApp.getLoginRequired());
        assertNull(AppRun.loginDialog());

        // A 410 during a refresh marks the API expired.
        Files.writeString(data.toPath(), Files.readString(data.toPath()).replace("\"minVersion\": \"1.0\"", "\"minVersion\": \"2.0\""));
        data.setLastModified(data.lastModified() + 4000);
        refresh(activity);
        AppRun.await("expired", () -> activity.getSharedPreferences("my_prefs", 0).getBoolean("apiExpired", false));
    }
}
