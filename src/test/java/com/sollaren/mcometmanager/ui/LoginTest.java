/*
 * Exercises the login dialog against a local ManagerApiServer. It covers empty fields, a wrong
 * password, extra fields an account can demand, a minimum-version expiry, an unreachable server, a
 * stored login and cancelling the startup dialogs. Errors appear as toasts read through
 * AppRun.toast() while the dialog stays shown. A successful login closes the dialog and writes
 * into SetupTable. The expiry test edits the file returned by AppRun.serverCopy() before
 * launching, so the login that follows sees the edited minVersion. A next start is modelled by
 * calling the application's onCreate again and launching a new activity.
 */
package com.sollaren.mcometmanager.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.sollaren.mcometmanager.AppRun;
import com.sollaren.mcometmanager.AppTestBase;
import com.sollaren.mcometmanager.R;
import com.sollaren.mcometmanager.database.SetupTable;
import com.sollaren.mcometmanager.main.MainApp;

import java.io.File;
import java.nio.file.Files;

import managerapi.ManagerApiServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LoginTest extends AppTestBase {
    /**
     * Resolves a string resource through the application, so expected toast texts follow the app's
     * resources.
     */
    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Clicks login and idles, so posted work and toasts settle before the caller asserts.
     */
    private static void press(Dialog dialog) {
        dialog.findViewById(R.id.login_button).performClick();
        AppRun.idle();
    }

    @Test
    public void missingFieldsAndAWrongPasswordAreSaid() throws Exception {
        AppRun.serverCopy();
        AppRun.launch();
        Dialog dialog = AppRun.loginDialog();
        // On an empty form the email is checked first, and focus moves to the email field.
        press(dialog);
        assertEquals(text(R.string.email_missing_error), AppRun.toast());
        assertTrue(dialog.findViewById(R.id.login_email).isFocused());
        ((EditText) dialog.findViewById(R.id.login_email)).setText("dispatch@fleet.example");
        // With an email but no password, the password error comes next.
        press(dialog);
        assertEquals(text(R.string.password_missing_error), AppRun.toast());

        // A rejected password keeps the dialog open for another attempt.
        AppRun.login(dialog, "dispatch@fleet.example", "wrong");
        assertTrue(dialog.isShowing());
        assertEquals(text(R.string.invalid_credentials_error), AppRun.toast());
    }

    @Test
    public void aNameAndAnAccountNumberAreAskedForWhenTheAccountNeedsThem() throws Exception {
        AppRun.serverCopy();
        AppRun.launch();
        Dialog dialog = AppRun.loginDialog();
        EditText name = dialog.findViewById(R.id.login_name);
        // This account makes the server require a name, which reveals the name field and its
        // label. Pressing login without a name then gives username_missing_error.
        AppRun.login(dialog, "shared@fleet.example", "shared123");
        assertEquals(text(R.string.username_required_error), AppRun.toast());
        assertEquals(View.VISIBLE, name.getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.login_name_label).getVisibility());
        press(dialog);
        assertEquals(text(R.string.username_missing_error), AppRun.toast());
        name.append("Ann");
        name.append(" ");
        name.append("Lee");
        // Spaces typed into the name field are dropped, so the three appends give "AnnLee".
        assertEquals("AnnLee", name.getText().toString());

        EditText account = dialog.findViewById(R.id.login_account);
        // A second account requires an account number. The name typed earlier stays in its field
        // and is stored along with the account number when that login succeeds.
        AppRun.login(dialog, "depot@fleet.example", "depot123");
        assertEquals(text(R.string.accountnum_required_error), AppRun.toast());
        assertEquals(View.VISIBLE, account.getVisibility());
        press(dialog);
        assertEquals(text(R.string.accountnum_missing_error), AppRun.toast());
        account.setText("4711");
        AppRun.login(dialog, "depot@fleet.example", "depot123");
        assertFalse(dialog.isShowing());
        assertEquals("4711", SetupTable.getInstance().getString(SetupTable.KEY_ACCOUNT_NUM));
        assertEquals("AnnLee", SetupTable.getInstance().getString(SetupTable.KEY_NAME));
    }

    @Test
    public void aClientBelowTheMinimumVersionIsExpiredFromTheNextStart() throws Exception {
        File data = AppRun.serverCopy();
        // The replace only changes anything if the file holds that exact text and spacing;
        // otherwise the expiry asserts below fail. The raised value is above the client's version
        // 1.0, which ScreenTest shows.
        Files.writeString(data.toPath(), Files.readString(data.toPath()).replace("\"minVersion\": \"1.0\"", "\"minVersion\": \"2.0\""));
        AppRun.launch();
        AppRun.login(AppRun.loginDialog(), "dispatch@fleet.example", "fleet123");
        assertTrue(AppRun.toast().contains("expired"));
        // The expiry is kept in the "my_prefs" shared preferences under apiExpired, which outlives
        // the activity.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("my_prefs", 0).getBoolean("apiExpired", false));

        // The next start.
        RuntimeEnvironment.getApplication().onCreate();
        AppRun.launch();
        press(AppRun.loginDialog());
        assertEquals(text(R.string.api_expired_error), AppRun.toast());
    }

    @Test
    public void anUnreachableServiceIsSaid() throws Exception {
        // With the server stopped and no serverCopy, the login shows a literal unavailable message
        // rather than a string resource.
        ManagerApiServer.stop();
        AppRun.launch();
        AppRun.login(AppRun.loginDialog(), "dispatch@fleet.example", "fleet123");
        assertEquals("Service temporarily unavailable", AppRun.toast());
    }

    @Test
    public void aLoginIsStoredAndTheNextStartRefreshesWithoutTheDialog() throws Exception {
        AppRun.serverCopy();
        Activity activity = AppRun.launch().get();
        Dialog dialog = AppRun.loginDialog();
        AppRun.login(dialog, "dispatch@fleet.example", "fleet123");
        assertFalse(dialog.isShowing());
        assertEquals("dispatch@fleet.example", SetupTable.getInstance().getString(SetupTable.KEY_EMAIL));
        assertEquals("fleet123", SetupTable.getInstance().getString(SetupTable.KEY_PASSWORD));
        // The server returns a 32-character auth token, which is stored with the email and
        // password.
        assertEquals(32, SetupTable.getInstance().getString(SetupTable.KEY_AUTH_TOKEN).length());
        ExpandableListView list = activity.findViewById(R.id.list_view);
        AppRun.await("live list", () -> list.getExpandableListAdapter().getGroupCount() == 2);

        activity.finish();
        // finish, resetSingletons and the application's onCreate run before the new launch, so the
        // second activity begins from what was stored.
        resetSingletons();
        RuntimeEnvironment.getApplication().onCreate();
        Activity next = AppRun.launch().get();
        // With a stored login no dialog appears, and the list still fills with both groups.
        assertNull(AppRun.loginDialog());
        ExpandableListView nextList = next.findViewById(R.id.list_view);
        AppRun.await("live list after the next start", () -> nextList.getExpandableListAdapter().getGroupCount() == 2);
    }

    @Test
    public void cancellingThePlayServicesDialogOrTheLoginDialogClosesTheActivity() throws Exception {
        Activity activity = AppRun.launch().get();
        // Without a login, the Play services dialog appears at launch, and cancelling it finishes
        // the activity. The next launch shows the login dialog, and cancelling that finishes the
        // activity too.
        AppRun.await("play services dialog", () -> AppRun.dialogSaying("Google Play services") != null);
        AppRun.dialogSaying("Google Play services").cancel();
        AppRun.idle();
        assertTrue(activity.isFinishing());

        Activity second = AppRun.launch().get();
        AppRun.loginDialog().cancel();
        AppRun.idle();
        assertTrue(second.isFinishing());
    }
}
