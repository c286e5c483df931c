package com.sollaren.mcometmanager;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ExpandableListView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start (README): with the manager API stand-in running on this machine, launches the app
 * in Robolectric as Android would and prints what the screen then shows. With -Demail=… and
 * -Dpassword=… the login dialog is filled in and its button pressed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        AppRun.server(new File("stubs/server/data.json"));
        Activity activity = AppRun.launch().get();
        Dialog dialog = AppRun.dialog();
        String email = System.getProperty("email");
        if (dialog != null && email != null) {
            AppRun.login(dialog, email, System.getProperty("password", ""));
            if (dialog.isShowing()) {
                System.out.println("toast: " + AppRun.toast());
            } else {
                ExpandableListView list = activity.findViewById(R.id.list_view);
                AppRun.await("the live list", () -> list.getExpandableListAdapter().getGroupCount() > 0);
            }
        }
        System.out.println("=== screen ===");
        System.out.print(AppRun.screen(activity.getWindow().getDecorView()));
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown.isShowing()) {
                System.out.println("=== dialog on top ===");
                System.out.print(AppRun.screen(shown.getWindow().getDecorView()));
            }
        }
    }
}
