package com.sollaren.mcometmanager.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.sollaren.mcometmanager.AppRun;
import com.sollaren.mcometmanager.AppTestBase;
import com.sollaren.mcometmanager.R;
import com.sollaren.mcometmanager.main.MainApp;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class PagerTest extends AppTestBase {
    @Test
    public void aTabChangeReachesTheActivityWhichShowsTheMapTypesOnTheMapPage() throws Exception {
        Activity activity = AppRun.launch().get();
        TabLayout tabs = activity.findViewById(R.id.sliding_tabs);
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.action_map).isVisible());

        tabs.getTabAt(1).select();
        AppRun.idle();
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_map).isVisible());

        tabs.getTabAt(0).select();
        AppRun.idle();
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_map).isVisible());
    }

    @Test
    public void theSelectedUserSurvivesARecreate() throws Exception {
        seedUsers();
        ActivityController<? extends Activity> controller = AppRun.launch();
        AppRun.dialog().dismiss();
        MainApp.onLoginCompleted(controller.get());
        ExpandableListView list = controller.get().findViewById(R.id.list_view);
        AppRun.tapGroup(list, 0);
        AppRun.tapChild(list, 0, 1);
        AppRun.await("details", () -> controller.get().findViewById(R.id.details_overlay).getVisibility() == View.VISIBLE);

        controller.recreate();
        AppRun.await("details after recreate", () -> controller.get().findViewById(R.id.details_overlay).getVisibility() == View.VISIBLE);
        assertEquals("Bob Baker", ((TextView) controller.get().findViewById(R.id.details_title)).getText().toString());
    }
}
