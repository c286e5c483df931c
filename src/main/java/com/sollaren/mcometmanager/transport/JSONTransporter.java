/*
 * HTTP client for a JSON manager API that sends each request through getConnection and stores
 * parsed results through the table singletons. Each public request builds its URL from getBaseUrl,
 * chosen by SetupTable's col_url. It returns one of three things: a non-200 HTTP code unchanged,
 * the JSON "status" (0 meaning success), or -4 when anything throws. Results are saved only when
 * that status is 0. login stores the auth token and credentials that the other calls send in their
 * Authorization header, so it must succeed before them. getTrackingUpdates sends the stored ETag
 * and getUserActivity sends an If-Modified-Since built from the user's activity timestamp, so the
 * server can answer 304 with no body.
 */
package com.sollaren.mcometmanager.transport;

import android.os.Build;
import android.text.TextUtils;

import com.sollaren.mcometmanager.components.Group;
import com.sollaren.mcometmanager.components.Status;
import com.sollaren.mcometmanager.components.TrackingUpdate;
import com.sollaren.mcometmanager.components.User;
import com.sollaren.mcometmanager.database.GroupsTable;
import com.sollaren.mcometmanager.database.SetupTable;
import com.sollaren.mcometmanager.database.StatusesTable;
import com.sollaren.mcometmanager.database.UsersTable;
import com.sollaren.mcometmanager.utilities.Logger;
import com.sollaren.mcometmanager.utilities.Utilities;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the Transport Interface class that connects and extracts necessary tracking data.
 * This class is encapsulated by the Transport Manager class.
 * <p/>
 * Supported requests:
 * Login - Authenticates and saves the login info.
 * Tracking Updates - Retrieves and consumes most location data.
 * Users And Groups - Retrieves and Applies contextual and group data information.
 * User Activity - Refreshes a User's Recent Activity data
 */
public class JSONTransporter {
    /**
     * getBaseUrl returns this whenever col_url is non-zero.
     */
    private static final String QA_URL = "https://qa.manager-api.example/ManagerAPI/API/v1/";
    /**
     * getBaseUrl returns this when col_url is 0.
     */
    private static final String PROD_URL = "https://prod.manager-api.example/mgrapp/API/v1/";

    /**
     * Keeps the open connection so that response headers such as ETag can still be read after the
     * body is parsed; jsonObject is null for 304, and close disconnects.
     */
    private static class HttpResult {
        private int responseCode;
        private HttpURLConnection connection;
        private JSONObject jsonObject;

        HttpResult(HttpURLConnection connection, int responseCode, JSONObject jsonObject) {
            this.connection = connection;
            this.responseCode = responseCode;
            this.jsonObject = jsonObject;
        }

        int getResponseCode() {
            return responseCode;
        }

        JSONObject getJsonObject() {
            return jsonObject;
        }

        String getHeader(String key) {
            return connection.getHeaderField(key);
        }

        void close() {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * POSTs the request without an Authorization header. Because the HTTP code isn't checked, it
     * returns the body's top-level "status" whenever a body parses, even on 401. For example, a
     * 401 whose error body holds status -3 yields -3, not 401. If anything throws, it returns the
     * HTTP code already read, or 503 if getConnection failed first.
     */
    public int login(JSONObject jsonReq) {
        int responseCode = HttpURLConnection.HTTP_UNAVAILABLE;
        HttpResult httpResult = null;

        String urlName = getBaseUrl() + "login";
        Logger.v("JSONTransporter.login: url = " + urlName);

        try {
            httpResult = getConnection(urlName, jsonReq.toString(), false, null, null);

            responseCode = httpResult.getResponseCode();
            Logger.v("JSONTransporter.login: responseCode = " + responseCode);

            /////////////////////////////////////////////////////////////////
            // Parse the server's response
            /////////////////////////////////////////////////////////////////
            JSONObject jsonResp = httpResult.getJsonObject();
            // Login reads "status" at the top level, while the other requests read it from the
            // "results" object.
            int status = jsonResp.getInt("status");
            Logger.v("JSONTransporter.login: JSON status = " + status);

            if (0 == status) {

                SetupTable setupTable = SetupTable.getInstance();

                // Save the login info
                setupTable.set("col_auth_token", jsonResp.getString("authtoken"));
                // The request fields are stored under these keys so that MainApp can rebuild the
                // same login request after a 401.
                setupTable.set("col_email", jsonReq.getString("email"));
                setupTable.set("col_passowrd", jsonReq.getString("password"));
                setupTable.set("col_account_num", jsonReq.getString("accountnum"));
                setupTable.set("col_name", jsonReq.getString("name"));
            }

            return status;

        } catch (Exception e) {
            Logger.v("JSONTransporter.login: EXCEPTION = " + e.toString());

        } finally {
            if (null != httpResult) {
                httpResult.close();
            }
        }

        // On failure, report the HTTP response code (503 if no connection was made)
        return responseCode;
    }

    /////////////////////////////////////////////////////////////////
    // Get the Users and Groups
    /////////////////////////////////////////////////////////////////
    public int getUsersAndGroups() {
        int responseCode = HttpURLConnection.HTTP_UNAVAILABLE;
        HttpResult httpResult = null;

        String urlName = getBaseUrl() + "usersandgroups";
        Logger.v("JSONTransporter.getUsersAndGroups: url = " + urlName);

        try {
            // GET with the auth header and no conditional headers, so the server sends the full
            // set each time.
            httpResult = getConnection(urlName, null, true, null, null);
            responseCode = httpResult.getResponseCode();
            Logger.v("JSONTransporter.getUsersAndGroups: responseCode = " + responseCode);

            // A non-200 code such as 401 or 410 is returned unchanged; only a 200 is replaced by
            // the JSON status.
            if (HttpURLConnection.HTTP_OK != responseCode) {
                return responseCode;
            }

            /////////////////////////////////////////////////////////////////
            // Parse the server's response
            /////////////////////////////////////////////////////////////////
            JSONObject jsonResp = httpResult.getJsonObject();

            // A non-zero JSON status is returned as is, and nothing is saved.
            responseCode = jsonResp.getJSONObject("results").getInt("status");
            Logger.v("JSONTransporter.getUsersAndGroups: JSON status = " + responseCode);
            Logger.v("JSONTransporter.getUsersAndGroups: JSON = " + jsonResp.toString());

            if (0 == responseCode) {
                saveUsersAndGroups(jsonResp);
            }

        } catch (Exception e) {
            Logger.v("JSONTransporter.getUsersAndGroups: EXCEPTION = " + e.toString());
            // -4 covers any failure after the request started: network errors, a body that won't
            // parse, or an exception rethrown by saveUsersAndGroups.
            responseCode = -4;

        } finally {
            if (null != httpResult) {
                httpResult.close();
            }
        }

        return responseCode;
    }

    /////////////////////////////////////////////////////////////////
    // Get the Tracking Updates
    /////////////////////////////////////////////////////////////////
    public int getTrackingUpdates() {
        int responseCode = HttpURLConnection.HTTP_UNAVAILABLE;
        HttpResult httpResult = null;

        String urlName = getBaseUrl() + "trackingupdates";
        // If this is empty, no If-None-Match header is sent and the server returns the full set.
        String eTag = SetupTable.getInstance().getString("col_etag");
        Logger.v("JSONTransporter.getTrackingUpdates: url = " + urlName + " If-None-Match = " + eTag);

        try {
            httpResult = getConnection(urlName, null, true, null, eTag);
            responseCode = httpResult.getResponseCode();
            Logger.v("JSONTransporter.getTrackingUpdates: responseCode = " + responseCode);

            // A 304 returns here before the stored ETag is touched, so the same value is sent next
            // time.
            if (HttpURLConnection.HTTP_OK != responseCode) {
                return responseCode;
            }

            /////////////////////////////////////////////////////////////////
            // Parse the server's response
            /////////////////////////////////////////////////////////////////
            eTag = httpResult.getHeader("ETag");

            JSONObject jsonResp = httpResult.getJsonObject();
            responseCode = jsonResp.getJSONObject("results").getInt("status");
            Logger.v("JSONTransporter.getTrackingUpdates: JSON status = " + responseCode);
            Logger.v("JSONTransporter.getTrackingUpdates: JSON = " + jsonResp.toString());

            if (0 == responseCode) {
                saveTrackingUpdates(jsonResp);
            }

            // Kept only once the body is read and saved, so a failed one is fetched again
            if (!TextUtils.isEmpty(eTag)) {
                Logger.v("JSONTransporter.getTrackingUpdates: Saved eTag = " + eTag);
                SetupTable.getInstance().set("col_etag", eTag);
            }

        } catch (Exception e) {
            Logger.v("JSONTransporter.getTrackingUpdates: EXCEPTION = " + e.toString());
            responseCode = -4;

        } finally {
            if (null != httpResult) {
                httpResult.close();
            }
        }

        return responseCode;
    }

    /////////////////////////////////////////////////////////////////
    // Get the User activity
    /////////////////////////////////////////////////////////////////
    public int getUserActivity(User user) {

        int responseCode = HttpURLConnection.HTTP_UNAVAILABLE;
        HttpResult httpResult = null;

        // Asks for the user's events with the literal path segment 5 after numevents.
        String urlName = getBaseUrl() + "userinfo/user/" + user.getUserId() + "/numevents/5";
        // The stored timestamp is in seconds and is multiplied into milliseconds as a long, so
        // 1500 becomes 1500000.
        String ifModifiedSince = Utilities.formatIfModifiedSince(user.getRecentActivityTimestamp() * 1000L);
        Logger.v("JSONTransporter.getUserActivity: url = " + urlName + " ifModifiedSince = " + ifModifiedSince);

        try {
            httpResult = getConnection(urlName, null, true, ifModifiedSince, null);
            responseCode = httpResult.getResponseCode();
            Logger.v("JSONTransporter.getUserActivity: responseCode = " + responseCode);

            if (HttpURLConnection.HTTP_OK != responseCode) {
                return responseCode;
            }

            /////////////////////////////////////////////////////////////////
            // Parse the server's response
            /////////////////////////////////////////////////////////////////
            JSONObject jsonResp = httpResult.getJsonObject();
            responseCode = jsonResp.getJSONObject("results").getInt("status");
            Logger.v("JSONTransporter.getUserActivity: JSON status = " + responseCode);
            Logger.v("JSONTransporter.getUserActivity: JSON = " + jsonResp.toString());

            if (0 == responseCode) {
                saveUserActivity(jsonResp, user);
            }

        } catch (Exception e) {
            Logger.v("JSONTransporter.getUserActivity: EXCEPTION = " + e.toString());
            responseCode = -4;

        } finally {
            if (null != httpResult) {
                httpResult.close();
            }
        }

        return responseCode;
    }

    /**
     * Sends a GET when there is no body and a POST otherwise, then parses a single-line JSON
     * response. It throws on network or parse failures, and each caller turns that into its own
     * return code.
     */
    private HttpResult getConnection(
            String urlName,
            String jsonReqStr,
            boolean                         authorizationHeader,
            String                          ifModifiedSinceHeader,
            String                          ifNoneMatchHeader) throws IOException, JSONException {

        URL url = new URL(urlName);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        if (null == jsonReqStr) {
            connection.setRequestMethod("GET");
        } else {
            connection.setRequestMethod("POST");
        }

        /////////////////////////////////////////////////////////////////
        // Add the authorization token if needed
        /////////////////////////////////////////////////////////////////
        if (authorizationHeader) {
            // The stored token is sent as it is after "Basic ".
            connection.setRequestProperty("Authorization", "Basic " + getAuthToken());
        }

        connection.setRequestProperty("User-Agent", getUserAgent());
        connection.setRequestProperty("content-type", "application/json;charset=utf-8");
        // Only gzip is unwrapped below; a response with any other encoding is read as is.
        connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
        connection.setRequestProperty("Accept-Language", "en-us");

        // Add the conditional request headers if present
        if (!TextUtils.isEmpty(ifModifiedSinceHeader)) {
            connection.setRequestProperty("If-Modified-Since", ifModifiedSinceHeader);
        }

        if (!TextUtils.isEmpty(ifNoneMatchHeader)) {
            connection.setRequestProperty("If-None-Match", ifNoneMatchHeader);
        }

        // The connect timeout is 10 * 1000 = 10000 ms.
        connection.setConnectTimeout(10 * 1000);

        /////////////////////////////////////////////////////////////////
        // No Payload for the request (might be a GET request) but if one
        // is present, write it to the server
        /////////////////////////////////////////////////////////////////
        if (null != jsonReqStr) {
            // setDoOutput must be set before getOutputStream is used to send the body.
            connection.setDoOutput(true);
            connection.setDoInput(true);

            BufferedOutputStream outputStream = new BufferedOutputStream(connection.getOutputStream());
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
            writer.write(jsonReqStr);
            writer.flush();
        }

        // getResponseCode completes the request and blocks until the status line arrives.
        int responseCode = connection.getResponseCode();

        // 304 NOT MODIFIED doesn't return a json object
        if (HttpURLConnection.HTTP_NOT_MODIFIED == responseCode) {
            return new HttpResult(connection, responseCode, null);
        }

        /////////////////////////////////////////////////////////////////
        // Get the JSON response for the result data
        /////////////////////////////////////////////////////////////////
        InputStream inputStream;

        // Only a 401 body is read from the error stream, without gzip unwrapping; for other codes
        // of 400 and above, getInputStream throws an IOException, which the callers catch.
        if (HttpURLConnection.HTTP_UNAUTHORIZED == responseCode) {
            inputStream = connection.getErrorStream();
        } else if ("gzip".equals(connection.getContentEncoding())) {
            inputStream = new GZIPInputStream(connection.getInputStream());
        } else {
            inputStream = connection.getInputStream();
        }

        // The response is read as a single line of JSON
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        // A body split across several lines is cut at the first line break, fails to parse, and
        // reaches the caller's catch.
        JSONObject jsonObject = new JSONObject(reader.readLine());

        return new HttpResult(connection, responseCode, jsonObject);
    }

    /**
     * Return the user-agent string.
     *
     * @return The header value
     */
    private String getUserAgent() {
        return "Android/" + Build.VERSION.SDK_INT + " mCometManager/" + Utilities.getManagerVersion();
    }

    /**
     * Return the authorization token.
     *
     * @return The header value
     */
    private String getAuthToken() {
        return SetupTable.getInstance().getString("col_auth_token");
    }

    private String getBaseUrl() {
        // Any non-zero col_url selects QA.
        if (0 == SetupTable.getInstance().getInt("col_url")) {
            return PROD_URL;

        } else {
            return QA_URL;
        }
    }

    /**
     * Statuses, groups and users are each written to their table before the next section is
     * parsed, so a failure among the users leaves the statuses and groups already saved. Map keys
     * go through Integer.parseInt or Long.parseLong, and a NumberFormatException propagates to
     * getUsersAndGroups, which returns -4.
     */
    public void saveUsersAndGroups(JSONObject jsonResp) throws JSONException {

        Logger.v("JSONTransporter.saveUsersAndGroups: Enter");

        try {

            /////////////////////////////////////////////////////////////////
            // Get some handy sections
            /////////////////////////////////////////////////////////////////

            JSONObject results = jsonResp.getJSONObject("results");
            JSONObject statuses = jsonResp.getJSONObject("statuses");
            JSONObject groups = jsonResp.getJSONObject("groups");
            JSONObject users = jsonResp.getJSONObject("users");
            // Required sections; a missing one aborts the save
            jsonResp.getJSONArray("links");
            results.getLong("tm");

        /*
         * Statuses
         */
            // Go through each status type and save it off
            Iterator<String> it = statuses.keys();
            String key;
            ArrayList<Status> statusData = new ArrayList<>();
            Status status;
            while (it.hasNext()) {
                key = it.next();
                status = new Status();
                status.setStatusName(statuses.getString(key));
                status.setStatusId(Integer.parseInt(key));
                statusData.add(status);
            }
            StatusesTable.getInstance().updateStatuses(
                    statusData);

            //////////////////////////////////////////////////////////////
            // Groups
            // example: "groups": { "1": "Truck", "2": "Car", "3": "People" },
            //////////////////////////////////////////////////////////////
            // Go through each group and save it off
            it = groups.keys();
            ArrayList<Group> groupData = new ArrayList<>();
            while (it.hasNext()) {
                key = it.next();
                Group group = new Group();
                group.setGroupId(Long.parseLong(key));
                group.setGroupName(groups.getString(key));
                groupData.add(group);
            }
            GroupsTable.getInstance().updateGroups(groupData);

            /////////////////////////////////////////////////////////////////
            // Users
            // Number, Type, Name, Group Array
            /////////////////////////////////////////////////////////////////
            // Go through each user and save it off
            it = users.keys();
            ArrayList<User> usersList = new ArrayList<>();
            User user;
            JSONObject jo;
            int id;
            while (it.hasNext()) {
                key = it.next();
                jo = users.getJSONObject(key);
                id = Integer.parseInt(key);

                //See if this is an update.
                user = UsersTable.getInstance().getUser(id);


                // An existing user is reused, so fields not set below keep their stored values;
                // lastUpdate is reset to 0.
                if (user == null) {
                    user = new User();
                }

                user.setLastUpdate(0L);
                user.setUserId(id); // unique userId
                user.setUserNum(jo.getString("dunum")); // unique user number
                // "HM" maps to type 1, and any other value maps to 0.
                user.setType(jo.getString("ty").equals("HM") ? 1 : 0);
                user.setUserName(jo.getString("unm"));
                JSONArray userGroups = jo.getJSONArray("grp");
                ArrayList<Long> groupList = new ArrayList<>();
                // getJSONArray throws when "grp" is missing, so a user without it aborts the whole
                // save.
                if (userGroups != null) {
                    for (int i = 0; i < userGroups.length(); i++) {
                        groupList.add(userGroups.getLong(i));
                    }
                }
                user.setGroups(groupList);
                usersList.add(user);
            }
            UsersTable.getInstance().updateUsers(usersList);


        } catch (JSONException e) {
            // An entry that doesn't parse fails the request, so it isn't reported as saved
            throw e;
        }

        Logger.v("JSONTransporter.saveUsersAndGroups: Leave");
    }

    /**
     * Requires the "results", "system", "links" and "users" sections; per user, "vel" and "zip"
     * default to 0 and every other field must be present. The system units and timestamp are
     * stored before the users are parsed, so they stay saved even if a user entry later fails.
     */
    public void saveTrackingUpdates(JSONObject jsonResp) throws JSONException {

        Logger.v("JSONTransporter.saveTrackingUpdates: Enter");

        try {

            /////////////////////////////////////////////////////////////////
            // Get some handy sections
            /////////////////////////////////////////////////////////////////

            JSONObject results = jsonResp.getJSONObject("results");
            String systemUnits = jsonResp.getString("system");
            // Only a one-character value is stored; any other length is ignored, and the previous
            // setting stays.
            if (systemUnits != null && systemUnits.length() == 1) {
                //Save the parts of interest only.
                SetupTable.getInstance().set("col_system_units", systemUnits);
            }
            // Required section; a missing one aborts the save
            jsonResp.getJSONArray("links");
            JSONObject users = jsonResp.getJSONObject("users");

            // The response's "tm" is saved as the last update time and stamped on every update in
            // the batch, separately from each entry's own "tstmp".
            long timestamp = results.getLong("tm");
            SetupTable.getInstance().set("col_last_update_timestamp", timestamp);

            Iterator<String> it = users.keys();
            String key;
            JSONObject jo;
            TrackingUpdate trackingUpdate;
            ArrayList<TrackingUpdate> trackingUpdates = new ArrayList<>();

            while (it.hasNext()) {
                key = it.next();
                jo = users.getJSONObject(key);
                trackingUpdate = new TrackingUpdate();
                trackingUpdate.setUserId(Integer.parseInt(key));
                trackingUpdate.setLastUpdate(timestamp);
                trackingUpdate.setLat(jo.getDouble("lat"));
                trackingUpdate.setLon(jo.getDouble("lon"));
                trackingUpdate.setHeading(jo.getInt("hd"));

                try {
                    // A missing or non-numeric "vel" is stored as 0 instead of failing the batch.
                    trackingUpdate.setSpeed(jo.getInt("vel"));
                } catch (JSONException e) {
                    trackingUpdate.setSpeed(0);
                }

                trackingUpdate.setLandmark(jo.getString("lmn"));
                trackingUpdate.setStreet(jo.getString("str"));
                trackingUpdate.setCity(jo.getString("cty"));
                trackingUpdate.setState(jo.getString("st"));

                try {
                    trackingUpdate.setZip(jo.getInt("zip"));
                } catch (JSONException e) {
                    // Missing or non-numeric zip codes are stored as 0.
                    trackingUpdate.setZip(0);
                }

                trackingUpdate.setPositionTimestamp(jo.getLong("tstmp"));
                trackingUpdate.setPositionStatus(jo.getInt("pstv"));
                trackingUpdate.setPositionStatusDuration(jo.getInt("pstdur"));
                trackingUpdate.setTimekeepingStatus(jo.getInt("tstv"));
                trackingUpdate.setTimekeepingStatusDuration(jo.getInt("tstdur"));
                trackingUpdates.add(trackingUpdate);
            }

            UsersTable.getInstance().trackingUpdates(trackingUpdates);

        } catch (JSONException e) {
            // An entry that doesn't parse fails the request, so it isn't reported as saved
            throw e;
        }

        Logger.v("JSONTransporter.saveTrackingUpdates: Leave");
    }

    /**
     * Reads leniently in a fixed order: recent-activity, results, phone, then tm. The first
     * missing field stops parsing, and only the values read before it are applied. For example, if
     * "phone" is missing, the activity is set but the timestamp stays 0. updateUser is called in
     * every case.
     */
    public void saveUserActivity(JSONObject jsonResp, User user) {
        Logger.v("JSONTransporter.saveUserActivity: Enter");
        String ptn = null;
        JSONArray recentActivity = null;
        long timestamp = 0;

        try {
            recentActivity = jsonResp.getJSONArray("recent-activity");
            JSONObject results = jsonResp.getJSONObject("results");
            ptn = jsonResp.getString("phone");
            timestamp = results.getLong("tm");
        } catch (JSONException e) {
        }

        if (recentActivity != null) {
            user.setRecentActivity(recentActivity);
        }

        if (ptn != null && ptn.length() > 0) {
            user.setPtn(ptn);
        }

        // A timestamp of 0 means "tm" was not read, so the old value is kept, and the next
        // If-Modified-Since uses it.
        if (timestamp > 0) {
            user.setRecentActivityTimestamp(timestamp);
        }

        UsersTable.getInstance().updateUser(user);

        Logger.v("JSONTransporter.saveUserActivity: Leave");
    }
}
