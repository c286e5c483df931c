/*
 * Application subclass that holds process-wide static state: shared preferences, the
 * login-required and API-expired flags, the JSON transporter, the application context and a tablet
 * flag. onCreate fills these in, and the static helpers that touch settings or context rely on
 * that, because those fields are null before it runs. The TransportManager is started only while
 * no login is required, and it reports back through handleTransportResult. That method sends
 * refresh intents through Broadcast, marks the API expired on 410, and on 401 retries login in the
 * background with the stored credentials through UpdateLoginTask. If that retry is refused,
 * transport is stopped and a login prompt is broadcast, and onLoginCompleted later clears the
 * flag, resets the ETag and starts transport again.
 */
package com.sollaren.mcometmanager.main;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.sollaren.mcometmanager.components.Broadcast;
import com.sollaren.mcometmanager.database.SetupTable;
import com.sollaren.mcometmanager.transport.JSONTransporter;
import com.sollaren.mcometmanager.transport.TransportManager;
import com.sollaren.mcometmanager.utilities.ErrorHandler;
import com.sollaren.mcometmanager.utilities.Logger;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * This is the initial application container for mComet.
 */
public class MainApp extends Application implements TransportManager.TransportManagerListener {

    private static final String TAG = "MainApp";
    private static final String PREFS_NAME = "my_prefs";
    private static Handler mUiHandler;
    private static boolean tablet;
    /**
     * Mirrored in preferences under "require_login", which defaults to true, so a fresh install
     * starts out needing a login.
     */
    private static boolean requireLogin;
    /**
     * Persisted under "apiExpired"; the shown code only ever sets it to true.
     */
    private static boolean apiExpired;
    /**
     * Toggled by activityResumed and activityPaused and never persisted.
     */
    private static boolean activityVisible;

    private static SharedPreferences settings;
    private static JSONTransporter jsonTransporter;
    /**
     * Holds the application context captured in onCreate; onLoginCompleted casts it back to
     * MainApp to reach startTransportManager.
     */
    private static Context context;

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }

    public static void clearPrefs() {
        // commit writes synchronously and removes every key, including require_login and
        // apiExpired, from storage; the in-memory flags keep their current values.
        settings.edit().clear().commit();
    }

    public static boolean getLoginRequired() {
        return requireLogin;
    }

    public static void setLoginRequired(boolean requireLogin) {
        MainApp.requireLogin = requireLogin;
        // Written synchronously so that the next onCreate reads back the same flag.
        settings.edit().putBoolean("require_login", MainApp.requireLogin).commit();
    }

    public static void onLoginCompleted(Activity activity) {

        // The flag must be cleared first, because startTransportManager does nothing while
        // requireLogin is true.
        setLoginRequired(false);
        // Setting Etag to 0 will force downloading of ALL tracking updates.
        SetupTable.getInstance().set("col_etag", 0);
        ((MainApp)MainApp.getAppContext()).startTransportManager();
    }

    /**
     * Does nothing while a login is required, so on a fresh install onCreate does not start
     * polling until onLoginCompleted runs.
     */
    private void startTransportManager() {
        if (!requireLogin) {
            TransportManager tm = TransportManager.getInstance();
            // The refresh interval is read from SetupTable on each start, and triggerRefresh then
            // requests a refresh straight after start.
            tm.setTrackingUsersRefreshInterval(SetupTable.getInstance().getTrackingUsersRefreshInterval());
            tm.start(this);
            tm.triggerRefresh();
        }
    }

    public static void expireApi() {
        apiExpired = true;
        settings.edit().putBoolean("apiExpired", true).commit();
    }

    public static boolean isApiExpired() {
        return apiExpired;
    }

    public static void refreshLogin(JSONObject loginData) {
        // The login HTTP call runs off the main thread in AsyncTask.doInBackground, and its result
        // is acted on in onPostExecute.
        new UpdateLoginTask().execute(loginData);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.v(TAG + ".onCreate");

        // The context and settings must be assigned before the flags are read and before
        // startTransportManager runs, since both use them.
        context = this.getApplicationContext();
        initCrashlytics(context);

        settings = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // With no stored value the default is true, so startTransportManager below skips starting
        // transport.
        requireLogin = settings.getBoolean("require_login", true);
        apiExpired = settings.getBoolean("apiExpired", false);

        mUiHandler = new Handler();
        ErrorHandler.getInstance().initialize(context);
        // Created before startTransportManager so that getJsonTransporter is non-null once
        // transport starts.
        jsonTransporter = new JSONTransporter();

        startTransportManager();

        //Check size of tablet.
        if ((this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            tablet = true;
        } else {
            tablet = false;
        }
    }

    public static void initCrashlytics(Context context) {
        Logger.v("initCrashlytics(): Enter");
        // Registers the Crashlytics and Answers kits with Fabric for the given context.
        Fabric.with(context, new Crashlytics(), new Answers());
    }

    /**
     * Check if is tablet mode.
     *
     * @return True if the screen size is extra large.
     */
    public static boolean isTablet() {
        return tablet;
    }

    /**
     * Get reference to the JSON Transporter.
     *
     * @return The JSON Transporter.
     */
    public static JSONTransporter getJsonTransporter() {
        return jsonTransporter;
    }

    /**
     * Get the global application context.
     *
     * @return Application context.
     */
    public static Context getAppContext() {
        return context;
    }

    @Override
    public synchronized void handleTransportResult(int status, boolean refreshList, boolean refreshUserLocation) {

        //If the list is to be refreshed, update the Broadcast that a refresh has occurred.
        if (refreshList) {
            Broadcast.send(new Intent("refresh_complete"));
        }

        // Statuses with no case here, for example 200 or negative codes, are only followed by the
        // refresh_complete broadcast above.
        switch(status){
            case HttpURLConnection.HTTP_GONE:
                Log.d(TAG, "handleTransportResult(): case 410");
                expireApi();
                break;  //410
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                Log.d("","handleTransportResult(): case 401");
                //Authorization failure.
                try {
                    SetupTable setupTable = SetupTable.getInstance();

                    //Try refresh.
                    JSONObject record = new JSONObject();
                    record.put("email",    setupTable.getString("col_email"));
                    // The key names must match the ones JSONTransporter.login writes and
                    // askForLogin clears, or the retry sends missing values.
                    record.put("password", setupTable.getString("col_passowrd"));
                    record.put("accountnum", setupTable.getString("col_account_num"));
                    record.put("name", setupTable.getString("col_name"));

                    // If any stored value can't be read or put, the catch below falls back to
                    // asking the user to log in.
                    refreshLogin(record);
                } catch (Exception e) {
                    askForLogin();
                }
                break;
            case HttpURLConnection.HTTP_NOT_MODIFIED:
                Log.d(TAG, "handleTransportResult(): case 304");
                break;
            case 0:
                Log.d(TAG, "handleTransportResult(): case 0");
                // update_list needs both status 0 and refreshList, and update_details also needs
                // refreshUserLocation.
                if (refreshList) {
                    Broadcast.send(new Intent("update_list"));

                    if (refreshUserLocation) {
                        Broadcast.send(new Intent("update_details"));
                    }
                }
                break;
        }
    }

    /**
     * Drops the stored password and asks the activity for the login dialog.
     */
    private static void askForLogin() {
        // With the flag set, startTransportManager stays inactive until onLoginCompleted runs;
        // clearing the stored password keeps later refresh logins from sending it.
        setLoginRequired(true);
        SetupTable.getInstance().set("col_passowrd", "");
        Broadcast.send(new Intent("show_login"));
    }

    public static void clearApplicationData() {
        clearPrefs();

        // The app data directory is the cache directory's parent, and each entry in it is deleted
        // recursively after the preferences have been cleared.
        File cache = context.getCacheDir();
        File appDir = new File(cache.getParent());
        if (appDir.exists()) {
            String[] children = appDir.list();
            for (String s : children) {
                deleteDir(new File(appDir, s));
            }
        }
    }

    /**
     * Deletes depth-first and returns false at the first child that can't be deleted, leaving the
     * rest; a plain file skips the loop and is deleted directly.
     */
    private static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }

        return dir.delete();
    }

    /**
     * Handles the result of login: 0 triggers a refresh, 410 expires the API, and -3 or 401 stop
     * transport and prompt for login. Any other code, such as 503 when no connection was made, is
     * ignored.
     */
    private static class UpdateLoginTask extends AsyncTask<JSONObject, Void, Integer> {

        @Override
        protected Integer doInBackground(JSONObject... jsonObjects) {
            return MainApp.getJsonTransporter().login(jsonObjects[0]);
        }

        @Override
        protected void onPostExecute(final Integer result) {
            // login always returns an int, so the boxed result is non-null when it is unboxed
            // here.
            switch(result){
                case 0:
                    TransportManager.getInstance().triggerRefresh();
                    break;
                case HttpURLConnection.HTTP_GONE:
                    MainApp.expireApi();
                    break;  //410
                case -3:
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    // The stored credentials no longer log in: stop the cycle until the user
                    // logs in again, once for both of a pass's refresh logins.
                    if (!requireLogin) {
                        TransportManager.getInstance().stop();
                        askForLogin();
                    }
                    break;
            }
        }
    }
}
