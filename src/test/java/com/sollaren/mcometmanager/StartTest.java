/*
 * Launches the app with nothing stored and checks that the login dialog appears with its email and
 * password fields visible and its account field gone.
 */
package com.sollaren.mcometmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.view.View;

import org.junit.Test;

public class StartTest extends AppTestBase {
    @Test
    public void freshInstallShowsTheLoginDialog() throws Exception {
        AppRun.launch();
        Dialog dialog = AppRun.dialog();
        assertNotNull("login dialog", dialog);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.login_email).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.login_password).getVisibility());
        // GONE rather than INVISIBLE, so the account field takes no space in the dialog.
        assertEquals(View.GONE, dialog.findViewById(R.id.login_account).getVisibility());
    }
}
