/*
 * Drives the debug options dialog, opened by a long press on a version label, choosing entries by
 * list position. Position 0 shows the log and position 1 shares the debug log files as a zip.
 * Position 2 shares the error report file, or says by toast that there is none, and position 3
 * asks for a PIN before re-pointing the app. Dialogs are found by the text they show, and shared
 * files are read back through the chooser intent the activity starts.
 */
package com.sollaren.mcometmanager.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.sollaren.mcometmanager.AppRun;
import com.sollaren.mcometmanager.AppTestBase;
import com.sollaren.mcometmanager.R;
import com.sollaren.mcometmanager.database.SetupTable;
import com.sollaren.mcometmanager.database.UsersTable;
import com.sollaren.mcometmanager.utilities.Logger;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.junit.Test;

public class DebugOptionsTest extends AppTestBase {
    /** Long-presses the version label and picks an entry of the debug options. */
    private static void pick(Activity activity, int position) {
        // This is the version label on the settings screen; the last test uses the login dialog's
        // own label.
        activity.findViewById(R.id.settings_version_num).performLongClick();
        AppRun.idle();
        // The options dialog is found by the repoint string it shows.
        Dialog options = AppRun.dialogSaying(activity.getString(R.string.repoint));
        ListView entries = (ListView) options.findViewById(android.R.id.text1).getParent();
        // Passes the child view with its position, as a tap on that row would report it.
        entries.performItemClick(entries.getChildAt(position), position, position);
        AppRun.idle();
    }

    private static Uri sharedFile(Activity activity) {
        // Each share starts a chooser wrapping the share intent, and the file's URI sits in that
        // inner intent's EXTRA_STREAM.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        return share.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    @Test
    public void theDebugOptionsShowAndSendLogsAndReports() throws Exception {
        Activity activity = AppRun.loggedIn().get();

        // A line written through Logger must show up in the dialog that option 0 opens.
        Logger.v("a line to find");
        pick(activity, 0);
        assertTrue(AppRun.dialogSaying("a line to find") != null);

        File dir = activity.getFilesDir();
        // Two debug log files with A and B suffixes, and the zip that option 1 shares must hold
        // both.
        Files.writeString(new File(dir, "mcometmanagerdebuglogA.txt").toPath(), "newer lines");
        Files.writeString(new File(dir, "mcometmanagerdebuglogB.txt").toPath(), "older lines");
        pick(activity, 1);
        // The shared URI's path is opened directly as a zip file.
        try (ZipFile zip = new ZipFile(sharedFile(activity).getPath())) {
            assertNotNull(zip.getEntry("mcometmanagerdebuglogA.txt"));
            assertNotNull(zip.getEntry("mcometmanagerdebuglogB.txt"));
        }

        pick(activity, 2);
        // With no report file yet, option 2 only shows a toast.
        assertEquals("No error reports available", AppRun.toast());
        Files.writeString(new File(dir, "mcomet_manager_error_reports.txt").toPath(), "a report");
        pick(activity, 2);
        // The private file is shared through the app's FileProvider.
        try (InputStream report = activity.getContentResolver().openInputStream(sharedFile(activity))) {
            // Reading through the content resolver checks that the shared URI resolves back to the
            // report's bytes.
            assertEquals("a report", new String(report.readAllBytes()));
        }
    }

    @Test
    public void rePointingNeedsThePinAndClearsTheUsersPasswordAndETag() throws Exception {
        Activity activity = AppRun.loggedIn().get();
        // A wrong PIN only brings a toast, so option 3 has to be opened again for the second try.
        pick(activity, 3);
        AlertDialog pin = (AlertDialog) AppRun.dialogSaying(activity.getString(R.string.pin_code));
        EditText input = findIn(pin.getWindow().getDecorView());
        input.setText("1234");
        pin.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        assertEquals("Incorrect PIN code", AppRun.toast());

        pick(activity, 3);
        pin = (AlertDialog) AppRun.dialogSaying(activity.getString(R.string.pin_code));
        findIn(pin.getWindow().getDecorView()).setText("8910");
        pin.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        AlertDialog target = (AlertDialog) AppRun.dialogSaying("Re-point application");
        // The neutral button picks the target that the URL setting then records as 1.
        target.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AppRun.idle();
        assertEquals(1, SetupTable.getInstance().getInt(SetupTable.KEY_URL));
        // Re-pointing clears what belonged to the old server: users, the stored password and the
        // ETag, so the next login starts afresh.
        assertEquals(0, UsersTable.getInstance().getUsers().size());
        assertEquals("", SetupTable.getInstance().getString(SetupTable.KEY_PASSWORD));
        assertEquals("0", SetupTable.getInstance().getString(SetupTable.KEY_ETAG));
    }

    @Test
    public void theLoginDialogsVersionLabelOpensTheDebugOptionsToo() throws Exception {
        Activity activity = AppRun.launch().get();
        // On a fresh launch, before any login, the login dialog's own version label leads to the
        // same options.
        AppRun.loginDialog().findViewById(R.id.login_version_num).performLongClick();
        AppRun.idle();
        assertNotNull(AppRun.dialogSaying(activity.getString(R.string.view_application_logs)));
    }

    /**
     * Depth-first search for the first EditText under the view, returning null if there is none;
     * the PIN dialog's input is found this way.
     */
    private static EditText findIn(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findIn(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
