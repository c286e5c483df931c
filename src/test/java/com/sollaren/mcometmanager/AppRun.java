package com.sollaren.mcometmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import managerapi.ManagerApiServer;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Starts the app in Robolectric as Android would: the Application named in the manifest is made by
 * the host, and the activity is the one the manifest's launcher intent resolves to.
 */
public final class AppRun {
    private AppRun() {
    }

    public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, launch).setup();
        idle();
        return controller;
    }

    /** The manager API stand-in on this machine's port 443, serving the data file given. */
    public static void server(File data) throws Exception {
        ManagerApiServer.start(data, 443, new File("target/stub-server.p12"));
    }

    /** A copy of the stand-in server's data file for a test to change, served from now on. */
    public static File serverCopy() throws Exception {
        File copy = File.createTempFile("data", ".json");
        copy.deleteOnExit();
        Files.copy(new File("stubs/server/data.json").toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        server(copy);
        return copy;
    }

    /** Fills in the login dialog and presses its button, as a person would, and waits for the answer. */
    public static void login(Dialog dialog, String email, String password) {
        ((EditText) dialog.findViewById(R.id.login_email)).setText(email);
        ((EditText) dialog.findViewById(R.id.login_password)).setText(password);
        int toasts = ShadowToast.shownToastCount();
        dialog.findViewById(R.id.login_button).performClick();
        await("login answer", () -> !dialog.isShowing() || ShadowToast.shownToastCount() > toasts);
    }

    /** Starts the app against a copy of the stand-in server's data and logs in as the dispatcher. */
    public static ActivityController<? extends Activity> loggedIn() throws Exception {
        return loggedIn(serverCopy());
    }

    /** Starts the app against the data file given and logs in as the dispatcher. */
    public static ActivityController<? extends Activity> loggedIn(File data) throws Exception {
        server(data);
        ActivityController<? extends Activity> controller = launch();
        login(loginDialog(), "dispatch@fleet.example", "fleet123");
        ExpandableListView list = controller.get().findViewById(R.id.list_view);
        await("the live list", () -> list.getExpandableListAdapter().getGroupCount() > 0);
        return controller;
    }

    /** The text of a view of an activity. */
    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The text of a view. */
    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The text of a closest-to list row. */
    public static String childText(ExpandableListView list, int group, int child) {
        return ((TextView) list.getExpandableListAdapter().getChildView(group, child, false, null, list)).getText().toString();
    }

    /** The text of the newest custom toast. */
    public static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }

    /** Runs what is due on the main thread, including the main-thread posts of worker threads. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main thread's clock run on, as a person takes their time between taps. */
    public static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /** Robolectric draws no frames, so a drawer's slide is stepped as drawing would. */
    public static void slide(androidx.drawerlayout.widget.DrawerLayout drawer) {
        for (int i = 0; i < 60; i++) {
            pass(16);
            drawer.computeScroll();
        }
    }

    /** Lets the clock and the worker threads run until the condition holds, or fails after 15 s. */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            pass(100);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Taps the row at a flat position of an expandable list, as a finger on the screen would. */
    public static void tap(ExpandableListView list, int flatPosition) {
        View row = list.getChildAt(flatPosition - list.getFirstVisiblePosition());
        if (row == null) {
            row = list.getAdapter().getView(flatPosition, null, list);
        }
        list.performItemClick(row, flatPosition, list.getItemIdAtPosition(flatPosition));
        idle();
    }

    /** Taps a group header of an expandable list. */
    public static void tapGroup(ExpandableListView list, int group) {
        tap(list, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)));
    }

    /** Taps a child row of an expandable list. */
    public static void tapChild(ExpandableListView list, int group, int child) {
        tap(list, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)));
    }

    /** The map stand-in shown by the activity's map fragment. */
    public static GoogleMap map(FragmentActivity activity) {
        Fragment mapFrag = activity.getSupportFragmentManager().findFragmentById(R.id.map_frag);
        if (mapFrag == null) {
            mapFrag = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1");
        }
        SupportMapFragment inner = (SupportMapFragment) mapFrag.getChildFragmentManager().findFragmentById(R.id.map_fragment);
        GoogleMap[] map = new GoogleMap[1];
        inner.getMapAsync(m -> map[0] = m);
        idle();
        return map[0];
    }

    /** The newest showing dialog whose screen says the text, or null. */
    public static Dialog dialogSaying(String text) {
        return newestShowing(dialog -> screen(dialog.getWindow().getDecorView()).contains(text));
    }

    /** The login dialog while it shows, or null. */
    public static Dialog loginDialog() {
        return newestShowing(dialog -> dialog.findViewById(R.id.login_email) != null);
    }

    private static Dialog newestShowing(Predicate<Dialog> match) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && match.test(shown.get(i))) {
                return shown.get(i);
            }
        }
        return null;
    }

    /** The newest dialog still showing, or null. */
    public static Dialog dialog() {
        Dialog latest = ShadowDialog.getLatestDialog();
        return latest != null && latest.isShowing() ? latest : null;
    }

    /** The visible texts of a view tree, one line each, indented by depth. */
    public static String screen(View root) {
        StringBuilder out = new StringBuilder();
        print(root, 0, out);
        return out.toString();
    }

    private static void print(View view, int depth, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String id = view.getId() != View.NO_ID && view.getId() > 0x7f000000
                    ? view.getResources().getResourceEntryName(view.getId()) : "";
            String hint = view instanceof EditText ? " (field)" : "";
            if (text.length() > 0 || view instanceof EditText) {
                out.append("  ".repeat(depth)).append(id.isEmpty() ? "" : id + ": ").append(text.getText()).append(hint).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), depth + (view instanceof android.widget.AdapterView ? 1 : 0), out);
            }
        }
    }
}
