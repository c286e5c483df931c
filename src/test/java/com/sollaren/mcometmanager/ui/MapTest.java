package com.sollaren.mcometmanager.ui;

import static org.junit.Assert.assertEquals;

import androidx.fragment.app.FragmentActivity;

import android.widget.ExpandableListView;

import com.google.android.gms.maps.GoogleMap;
import com.sollaren.mcometmanager.AppRun;
import com.sollaren.mcometmanager.AppTestBase;
import com.sollaren.mcometmanager.R;

import org.junit.Test;

public class MapTest extends AppTestBase {
    @Test
    public void expandingAGroupPutsItsUsersOnTheMap() throws Exception {
        seedUsers();
        FragmentActivity activity = (FragmentActivity) AppRun.launch().get();
        GoogleMap map = AppRun.map(activity);
        ExpandableListView list = activity.findViewById(R.id.list_view);

        AppRun.tapGroup(list, 1);
        assertEquals(2, map.getMarkers().size());
        assertEquals("Bob Baker", map.getMarkers().get(0).getTitle());
        assertEquals("Cal Cole", map.getMarkers().get(1).getTitle());
    }
}
