/*
 * Stores users in a SQLite table named users, one row per user ID, through a lazily created
 * singleton that opens the table with the column list below when it is constructed. Full user
 * records are written with insert-or-replace, so saving a user whose ID already has a row
 * overwrites every column of that row. Tracking updates instead rewrite only the position, address
 * and status columns of rows that already exist. Reads rebuild User objects column by column,
 * turning the comma-joined group list back into longs and the stored recent-activity text back
 * into a JSON array, and every method works through the mDatabase handle inherited from Database.
 */
package com.sollaren.mcometmanager.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.sollaren.mcometmanager.components.TrackingUpdate;
import com.sollaren.mcometmanager.components.User;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class UsersTable extends Database {
    /**
     * Column names shared by the table definition and by every query and ContentValues key in this
     * class, so each constant has to match in all of those places.
     */
    private static final String TABLE_NAME = "users",
            KEY_USER_ID = "col_user_id",
            KEY_GROUP = "col_group",
            KEY_TYPE = "col_type",
            KEY_USER_NUM = "col_user_num",
            KEY_USER_NAME = "col_user_name",
            KEY_LAST_UPDATE = "col_last_update",
            KEY_PTN = "col_ptn",
            KEY_LAT = "col_lat",
            KEY_LON = "col_lon",
            KEY_HEADING = "col_headimg",
            KEY_SPEED = "col_speed",
            KEY_POSITION_STATUS_DURATION ="col_position_status_duration",
            KEY_POSITION_TIMESTAMP = "col_position_timestamp",
            KEY_POSITION_STATUS ="col_position_status",
            KEY_LANDMARK = "col_landmark",
            KEY_STREET = "col_street",
            KEY_CITY = "col_city",
            KEY_STATE = "col_state",
            KEY_ZIP = "col_zip",
            KEY_TIMEKEEPING_STATUS = "col_timekeeping_status",
            KEY_TIMEKEEPING_STATUS_DURATION = "col_timekeeping_status_duration",
            KEY_RECENT_ACTIVITY_TIMESTAMP = "col_recent_activity_timestamp",
            KEY_RECENT_ACTIVITY = "col_recent_activity";
    /**
     * Passed to Database.open and stamped on every column definition below.
     */
    private static final int TABLE_VERSION = 1;
    /**
     * Created on the first getInstance call; no shown code replaces it after that.
     */
    private static UsersTable instance = null;
    /**
     * One entry per column, each nullable and tagged with TABLE_VERSION. The user ID column is the
     * primary key, which lets insertWithOnConflict in updateUsers replace an existing row instead
     * of adding a duplicate. Latitude and longitude are TEXT and zip is INT, matching the
     * getString and getInt calls that read them back.
     */
    private TableRow[] tableDef = new TableRow[] {
            new TableRow(TABLE_VERSION, KEY_USER_ID, TableRow.DbType.PRIMARY_KEY, TableRow.Nullable.TRUE),
            new TableRow(TABLE_VERSION, KEY_GROUP, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
            new TableRow(TABLE_VERSION, KEY_TYPE, TableRow.DbType.INT, TableRow.Nullable.TRUE),
            new TableRow(TABLE_VERSION, KEY_USER_NUM, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
            new TableRow(TABLE_VERSION, KEY_USER_NAME, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
            new TableRow(TABLE_VERSION, KEY_LAST_UPDATE, TableRow.DbType.LONG, TableRow.Nullable.TRUE),
            new TableRow(TABLE_VERSION, KEY_PTN, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
            new TableRow(TABLE_VERSION, KEY_LAT, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
            new TableRow(TABLE_VERSION, KEY_LON, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
            new TableRow(TABLE_VERSION, KEY_HEADING, TableRow.DbType.INT, TableRow.Nullable.TRUE),
            new TableRow(TABLE_VERSION, KEY_SPEED, TableRow.DbType.INT, TableRow.Nullable.TRUE),
            new TableRow(TABLE_VERSION, KEY_POSITION_TIMESTAMP, TableRow.DbType.LONG, TableRow.Nullable.TRUE),
            new TableRow(TABLE_VERSION, KEY_POSITION_STATUS, TableRow.DbType.INT, TableRow.Nullable.TRUE),
            new TableRow(TABLE_VERSION, KEY_POSITION_STATUS_DURATION, TableRow.DbType.LONG, TableRow.Nullable.TRUE),
            new TableRow(TABLE_VERSION, KEY_LANDMARK, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
            new TableRow(TABLE_VERSION, KEY_STREET, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
            new TableRow(TABLE_VERSION, KEY_CITY, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
            new TableRow(TABLE_VERSION, KEY_STATE, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
            new TableRow(TABLE_VERSION, KEY_ZIP, TableRow.DbType.INT, TableRow.Nullable.TRUE),
            new TableRow(TABLE_VERSION, KEY_TIMEKEEPING_STATUS, TableRow.DbType.INT, TableRow.Nullable.TRUE),
            new TableRow(TABLE_VERSION, KEY_TIMEKEEPING_STATUS_DURATION, TableRow.DbType.LONG, TableRow.Nullable.TRUE),
            new TableRow(TABLE_VERSION, KEY_RECENT_ACTIVITY, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
            new TableRow(TABLE_VERSION, KEY_RECENT_ACTIVITY_TIMESTAMP, TableRow.DbType.LONG, TableRow.Nullable.TRUE)
    };

    /**
     * Package-private, so code outside the package reaches the table through getInstance; opening
     * here means the instance it hands out is ready for queries.
     */
    UsersTable() {
        open();
    }

    /**
     * Hands the table name, version and column list to Database.open.
     */
    public void open() throws SQLException {
        super.open(TABLE_NAME, TABLE_VERSION, tableDef);
    }

    /**
     * Synchronized so that two threads calling at once cannot each construct, and each open, a
     * separate table object.
     */
    public static synchronized UsersTable getInstance()
    {
        if (instance == null) {
            instance = new UsersTable();
        }

        return instance;
    }


    /**
     * Saves one user through updateUsers. A zero ID counts as unassigned and is replaced before
     * the write through setUserId, so the caller's User object is changed in place.
     */
    public void updateUser(User user)
            throws SQLException {
        // If the user record has no ID yet, derive one from the stored users
        if (user.getUserId() == 0) {
            // getUsers orders rows by user name, so the lowest ID is searched for. For example, if
            // the lowest stored ID is 40, the new ID is 39, which no stored user has. On an empty
            // table the ID stays 0.
            ArrayList<User> users = getUsers();
            if (users != null && users.size()>0) {
                // Seeding the minimum from the first element rather than from zero keeps it
                // correct when every stored ID is positive; for stored IDs 55 and 40 the seed is
                // 55, the loop lowers it to 40, and the new ID becomes 39.
                int lowestId = users.get(0).getUserId();
                for (User stored : users) {
                    lowestId = Math.min(lowestId, stored.getUserId());
                }
                // Use an ID one below the lowest stored ID
                user.setUserId( lowestId - 1 );
            }
        }

        // Wrapping the single user in a list lets it share the conversion and insert-or-replace
        // path of updateUsers.
        ArrayList<User> temp = new ArrayList<>();
        temp.add(user);

        updateUsers(temp);
    }

    /**
     * Writes each user as a full row with insert-or-replace, so any field left unset on the User
     * object also overwrites the old value in that row. A failure while building or inserting one
     * row is caught and ignored, so the remaining users are still written and the caller sees no
     * exception for it.
     */
    public void updateUsers(ArrayList<User> users)
            throws SQLException {

        for(int i=0; i<users.size(); i++) {
            User user = users.get(i);
            StringBuilder groupBuilder = new StringBuilder();
            ArrayList<Long> groups = user.getGroups();

            // Joins the group IDs with commas and no trailing comma, so groups 12 and 7 become
            // "12,7". An empty list becomes an empty string, which getUsers and getUser read back
            // as no groups.
            for (int j = 0; j < groups.size(); j++) {
                groupBuilder.append(String.valueOf(groups.get(j)));
                if (j < groups.size() - 1)
                    groupBuilder.append(",");
            }

            try {
                ContentValues values = new ContentValues();
                values.put(KEY_USER_ID, user.getUserId());
                values.put(KEY_GROUP, groupBuilder.toString());
                values.put(KEY_TYPE, user.getType());
                values.put(KEY_USER_NUM, user.getUserNum());
                values.put(KEY_USER_NAME, user.getUserName());
                values.put(KEY_LAST_UPDATE, user.getLastUpdate());
                values.put(KEY_PTN, user.getPtn());
                values.put(KEY_LAT, user.getLat());
                values.put(KEY_LON, user.getLon());
                values.put(KEY_HEADING, user.getHeading());
                values.put(KEY_SPEED, user.getSpeed());
                values.put(KEY_POSITION_TIMESTAMP, user.getPositionTimestamp());
                values.put(KEY_POSITION_STATUS, user.getPositionStatus());
                values.put(KEY_POSITION_STATUS_DURATION, user.getPositionStatusDuration());
                values.put(KEY_LANDMARK, user.getLandmark());
                values.put(KEY_STREET, user.getStreet());
                values.put(KEY_CITY, user.getCity());
                values.put(KEY_STATE, user.getState());
                values.put(KEY_ZIP, user.getZip());
                values.put(KEY_TIMEKEEPING_STATUS, user.getTimekeepingStatus());
                values.put(KEY_TIMEKEEPING_STATUS_DURATION, user.getTimekeepingStatusDuration());
                // A missing recent-activity array is stored as an empty string. Parsing that text
                // as a JSONArray throws when it is read back, so the readers leave both the
                // activity and its timestamp unset.
                values.put(KEY_RECENT_ACTIVITY, user.getRecentActivity() == null ? "" : user.getRecentActivity().toString());
                values.put(KEY_RECENT_ACTIVITY_TIMESTAMP, user.getRecentActivityTimestamp());

                // CONFLICT_REPLACE deletes any row with the same user ID and inserts the new one,
                // so this call acts as an insert-or-update keyed on the primary key.
                mDatabase.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            } catch (Exception e) {}
        }
    }


    //Only update the records with updates.
    public void trackingUpdates(ArrayList<TrackingUpdate> updates) {
        String where;
        ContentValues values = null;
        // Each update is an UPDATE on the row whose ID matches, so an update for an ID with no
        // stored row changes nothing and creates no row. The group, type, name, number, PTN and
        // recent-activity columns keep their stored values.
        for (TrackingUpdate u : updates) {
            where = String.format("%s = %s", KEY_USER_ID, u.getUserId());
            values = new ContentValues();
            values.put(KEY_LAST_UPDATE, u.getLastUpdate() );
            values.put(KEY_LAT, u.getLat() );
            values.put(KEY_LON, u.getLon() );
            values.put(KEY_HEADING, u.getHeading() );
            values.put(KEY_SPEED, u.getSpeed() );
            values.put(KEY_LANDMARK, u.getLandmark() );
            values.put(KEY_STREET, u.getStreet() );
            values.put(KEY_CITY, u.getCity() );
            values.put(KEY_STATE, u.getState() );
            values.put(KEY_ZIP, u.getZip() );
            values.put(KEY_POSITION_TIMESTAMP, u.getPositionTimestamp() );
            values.put(KEY_POSITION_STATUS, u.getPositionStatus() );
            values.put(KEY_POSITION_STATUS_DURATION, u.getPositionStatusDuration() );
            values.put(KEY_TIMEKEEPING_STATUS, u.getTimekeepingStatus() );
            values.put(KEY_TIMEKEEPING_STATUS_DURATION, u.getTimekeepingStatusDuration() );
            mDatabase.update(TABLE_NAME, values, where, null );
        }
    }


    /**
     * Returns every stored user sorted by user name, or an empty list when the table has no rows;
     * the returned list is never null.
     */
    public ArrayList<User> getUsers() {
        ArrayList<User> users = new ArrayList<User>();
        User user;
        String query = String.format("SELECT * from %s ORDER BY %s", TABLE_NAME, KEY_USER_NAME );
        Cursor cursor = mDatabase.rawQuery(query, null);
        if(cursor.moveToFirst()) {
            do {
                if( cursor == null )
                    break;

                user = new User();
                user.setUserId(cursor.getInt(cursor.getColumnIndex(KEY_USER_ID)));
                // Reverses the comma join done in updateUsers: "12,7" splits into 12 and 7, while
                // an empty string splits into a single empty piece, which the check below skips.
                String[] groupString = cursor.getString(cursor.getColumnIndex(KEY_GROUP)).split(",");
                ArrayList<Long> groups = new ArrayList<Long>();
                for(int i=0; i<groupString.length; i++){
                    // An empty group list is stored as an empty string
                    if (!groupString[i].isEmpty())
                        groups.add(Long.valueOf(groupString[i]));
                }
                user.setGroups(groups);
                user.setType(cursor.getInt(cursor.getColumnIndex(KEY_TYPE)));
                user.setUserNum(cursor.getString(cursor.getColumnIndex(KEY_USER_NUM)));
                user.setUserName(cursor.getString(cursor.getColumnIndex(KEY_USER_NAME)));
                user.setLastUpdate(cursor.getLong(cursor.getColumnIndex(KEY_LAST_UPDATE)));
                user.setPtn(cursor.getString(cursor.getColumnIndex(KEY_PTN)));
                user.setLat(cursor.getString(cursor.getColumnIndex(KEY_LAT)));
                user.setLon(cursor.getString(cursor.getColumnIndex(KEY_LON)));
                user.setHeading(cursor.getInt(cursor.getColumnIndex(KEY_HEADING)));
                user.setSpeed(cursor.getInt(cursor.getColumnIndex(KEY_SPEED)));
                user.setPositionTimestamp(cursor.getLong(cursor.getColumnIndex(KEY_POSITION_TIMESTAMP)));
                user.setPositionStatus(cursor.getInt(cursor.getColumnIndex(KEY_POSITION_STATUS)));
                user.setPositionStatusDuration(cursor.getLong(cursor.getColumnIndex(KEY_POSITION_STATUS_DURATION)));
                user.setLandmark(cursor.getString(cursor.getColumnIndex(KEY_LANDMARK)));
                user.setStreet(cursor.getString(cursor.getColumnIndex(KEY_STREET)));
                user.setCity(cursor.getString(cursor.getColumnIndex(KEY_CITY)));
                user.setState(cursor.getString(cursor.getColumnIndex(KEY_STATE)));
                user.setZip(cursor.getInt(cursor.getColumnIndex(KEY_ZIP)));
                user.setTimekeepingStatus(cursor.getInt(cursor.getColumnIndex(KEY_TIMEKEEPING_STATUS)));
                user.setTimekeepingStatusDuration(cursor.getLong(cursor.getColumnIndex(KEY_TIMEKEEPING_STATUS_DURATION)));

                // The timestamp is read inside the same try block. So when the stored activity
                // text is not a JSON array, such as the empty string written for a missing array,
                // neither value is set on the user, but the user is still added to the list.
                try
                {
                    user.setRecentActivity(new JSONArray(cursor.getString(cursor.getColumnIndex(KEY_RECENT_ACTIVITY))));
                    user.setRecentActivityTimestamp(cursor.getLong(cursor.getColumnIndex(KEY_RECENT_ACTIVITY_TIMESTAMP)));
                }
                catch (JSONException myException)
                {

                }

                users.add(user);

            } while (cursor.moveToNext());
        }
        // Closed once all rows have been copied into User objects, including when the table is
        // empty and the loop never runs.
        cursor.close();
        return users;
    }



    /**
     * A null where clause removes every row; the table and its columns remain.
     */
    public void deleteAll()
    {
        mDatabase.delete(TABLE_NAME, null, null);
    }


    /**
     * Looks up one user by primary key and returns null when no row has that ID. The
     * column-to-field mapping repeats the one in getUsers, so a new column has to be added here,
     * there, in updateUsers and in tableDef.
     */
    public User getUser(int userId) {
        String query = String.format("SELECT * from %s WHERE %s = %s", TABLE_NAME, KEY_USER_ID, userId );
        Cursor cursor = mDatabase.rawQuery(query, null);
        User user = null;
        if(cursor.moveToFirst()) {
            user = new User();
            user.setUserId(cursor.getInt(cursor.getColumnIndex(KEY_USER_ID)) );
            // Same group parsing as in getUsers: an empty stored string yields an empty group
            // list, not a list holding zero.
            String[] groupString = cursor.getString(cursor.getColumnIndex(KEY_GROUP)).split(",");
            ArrayList<Long> groups = new ArrayList<Long>();
            for(int i=0; i<groupString.length; i++){
                // An empty group list is stored as an empty string
                if (!groupString[i].isEmpty())
                    groups.add(Long.valueOf(groupString[i]));
            }
            user.setGroups(groups);
            user.setType(cursor.getInt(cursor.getColumnIndex(KEY_TYPE)) );
            user.setUserNum(cursor.getString(cursor.getColumnIndex(KEY_USER_NUM)) );
            user.setUserName(cursor.getString(cursor.getColumnIndex(KEY_USER_NAME)) );
            user.setLastUpdate(cursor.getLong(cursor.getColumnIndex(KEY_LAST_UPDATE)) );
            user.setPtn(cursor.getString(cursor.getColumnIndex(KEY_PTN)) );
            user.setLat(cursor.getString(cursor.getColumnIndex(KEY_LAT)) );
            user.setLon(cursor.getString(cursor.getColumnIndex(KEY_LON)) );
            user.setHeading(cursor.getInt(cursor.getColumnIndex(KEY_HEADING)) );
            user.setSpeed(cursor.getInt(cursor.getColumnIndex(KEY_SPEED)) );
            user.setPositionTimestamp(cursor.getLong(cursor.getColumnIndex(KEY_POSITION_TIMESTAMP)));
            user.setPositionStatus(cursor.getInt(cursor.getColumnIndex(KEY_POSITION_STATUS)));
            user.setPositionStatusDuration(cursor.getLong(cursor.getColumnIndex(KEY_POSITION_STATUS_DURATION)));
            user.setLandmark(cursor.getString(cursor.getColumnIndex(KEY_LANDMARK)));
            user.setStreet(cursor.getString(cursor.getColumnIndex(KEY_STREET)));
            user.setCity(cursor.getString(cursor.getColumnIndex(KEY_CITY)));
            user.setState(cursor.getString(cursor.getColumnIndex(KEY_STATE)));
            user.setZip(cursor.getInt(cursor.getColumnIndex(KEY_ZIP)));
            user.setTimekeepingStatus(cursor.getInt(cursor.getColumnIndex(KEY_TIMEKEEPING_STATUS)));
            user.setTimekeepingStatusDuration(cursor.getLong(cursor.getColumnIndex(KEY_TIMEKEEPING_STATUS_DURATION)));

            // As in getUsers, stored activity text that does not parse as a JSON array leaves both
            // the activity and its timestamp unset, and the user is still returned.
            try
            {
                user.setRecentActivity(new JSONArray(cursor.getString(cursor.getColumnIndex(KEY_RECENT_ACTIVITY))));
                user.setRecentActivityTimestamp(cursor.getLong(cursor.getColumnIndex(KEY_RECENT_ACTIVITY_TIMESTAMP)));
            }
            catch (JSONException myException)
            {

            }


        }
        // The cursor is closed whether or not a row was found.
        cursor.close();
        return user;
    }
}
