/*
 * Checks what a phone-sized launch shows: two tabs titled List and Map, the list view, a hidden
 * details overlay and the version label reading "version 1.0".
 */
package com.sollaren.mcometmanager.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.tabs.TabLayout;
import com.sollaren.mcometmanager.AppRun;
import com.sollaren.mcometmanager.AppTestBase;
import com.sollaren.mcometmanager.R;

import org.junit.Test;

public class ScreenTest extends AppTestBase {
    @Test
    public void aPhoneShowsTheListAndMapTabs() throws Exception {
        FragmentActivity activity = (FragmentActivity) AppRun.launch().get();
        TabLayout tabs = activity.findViewById(R.id.sliding_tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("List", tabs.getTabAt(0).getText());
        assertEquals("Map", tabs.getTabAt(1).getText());
        assertNotNull(activity.findViewById(R.id.list_view));
        assertEquals(View.GONE, activity.findViewById(R.id.details_overlay).getVisibility());
        assertEquals("version 1.0", ((android.widget.TextView) activity.findViewById(R.id.settings_version_num)).getText());
    }
}
