package com.sollaren.mcometmanager;

import android.app.Activity;
import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (README): launches it in Robolectric as Android would and prints what the screen
 * then shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Activity activity = AppRun.launch().get();
        Dialog dialog = AppRun.dialog();
        System.out.println("=== screen ===");
        System.out.print(AppRun.screen(dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView()));
    }
}
