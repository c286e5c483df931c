/*
 * Tests the app's SQLite tables through their singletons in three cases: the defaults on a fresh
 * install, the upgrade of the setup table from version 1, and the users, groups and statuses
 * stored from server data. The upgrade test rewinds the schema by hand. It then resets the
 * singletons so that the next getInstance works against the altered database.
 */
package com.sollaren.mcometmanager.database;

import static org.junit.Assert.assertEquals;

import com.sollaren.mcometmanager.AppTestBase;
import com.sollaren.mcometmanager.components.Group;
import com.sollaren.mcometmanager.components.User;

import java.util.ArrayList;

import org.junit.Test;

public class DatabaseTest extends AppTestBase {
    @Test
    public void freshInstallReadsTheDefaults() {
        SetupTable setup = SetupTable.getInstance();
        assertEquals("i", setup.getString(SetupTable.KEY_SYSTEM_UNITS));
        assertEquals(100, setup.getInt(SetupTable.KEY_MAX_DISTANCE));
        assertEquals(50, setup.getInt(SetupTable.KEY_DEFAULT_DISTANCE));
        assertEquals("", setup.getString(SetupTable.KEY_EMAIL));
        // A stored 1 (minute) becomes 60 seconds.
        assertEquals(60000, setup.getTrackingUsersRefreshInterval());
    }

    @Test
    public void aVersionOneSetupTableGainsTheVersionTwoColumnAndKeepsItsRow() throws Exception {
        SetupTable.getInstance().set(SetupTable.KEY_EMAIL, "a@b.example");
        SetupTable.getInstance().set(SetupTable.KEY_REFRESH_RATE, 3);
        // Back to the table as version 1 built it.
        Database.mDatabase.execSQL("ALTER TABLE setup DROP COLUMN " + SetupTable.KEY_REFRESH_MULTIPLIER_IS_15SEC);
        // Dropping the column is paired with setting the recorded version back to 1, so the table
        // looks as version 1 left it.
        Database.mDatabase.execSQL("UPDATE table_versions SET version = 1 WHERE name = 'setup'");
        // Drops the cached instances so that getInstance below builds a new SetupTable over the
        // rewound table.
        resetSingletons();

        SetupTable setup = SetupTable.getInstance();

        // The upgrade keeps the single setup row and the email stored before it.
        assertEquals(1, setup.getCount());
        assertEquals("a@b.example", setup.getString(SetupTable.KEY_EMAIL));
        // The new column's default 0 says the stored rate is still in minutes: 3 minutes.
        assertEquals(180000, setup.getTrackingUsersRefreshInterval());
        // The flag is read after the interval, and by then it holds 1.
        assertEquals(1, setup.getInt(SetupTable.KEY_REFRESH_MULTIPLIER_IS_15SEC));
    }

    @Test
    public void usersGroupsAndStatusesFromTheServerAreStoredAndReadBack() throws Exception {
        // The counts and values asserted below all come from what seedUsers stores.
        seedUsers();

        ArrayList<User> users = UsersTable.getInstance().getUsers();
        assertEquals(3, users.size());
        User bob = UsersTable.getInstance().getUser(12);
        assertEquals("Bob Baker", bob.getUserName());
        assertEquals("5550012", bob.getUserNum());
        assertEquals("[1, 2]", bob.getGroups().toString());
        assertEquals("41.9", bob.getLat());
        assertEquals("Chicago", bob.getCity());

        ArrayList<Group> groups = GroupsTable.getInstance().getGroups();
        assertEquals(3, groups.size());
        StringBuilder names = new StringBuilder();
        for (Group group : groups) {
            names.append(group.getGroupId()).append('=').append(group.groupName).append(' ');
        }
        // The Landmarks group, id -1, is listed after the server's groups 1 and 2.
        assertEquals("1=Trucks 2=Vans -1=Landmarks ", names.toString());

        assertEquals(2, StatusesTable.getInstance().getStatuses().size());
        assertEquals("Clocked Out", StatusesTable.getInstance().getStatuses().get(1).getStatusName());
    }
}
