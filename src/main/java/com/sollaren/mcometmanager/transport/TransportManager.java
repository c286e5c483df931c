package com.sollaren.mcometmanager.transport;

import android.os.Handler;
import android.os.HandlerThread;

import com.sollaren.mcometmanager.components.User;
import com.sollaren.mcometmanager.database.SetupTable;
import com.sollaren.mcometmanager.main.MainApp;
import com.sollaren.mcometmanager.utilities.Logger;

import java.util.concurrent.TimeUnit;

/**
 * Singleton holding two worker threads: the refresh cycle runs on handler, and immediate
 * user-activity requests go to userActivityHandler so they don't wait behind a refresh pass.
 */
public class TransportManager {
    private static TransportManager instance;

    private static long USERS_AND_GROUPS_REFRESH_INTERVAL = TimeUnit.SECONDS.toMillis(60);
    private static long DEFAULT_TRACKING_DATA_REFRESH_INTERVAL = TimeUnit.SECONDS.toMillis(60);

    private JSONTransporter jsonTransporter;

    private TransportManagerListener listener;
    private HandlerThread workerThread;
    private HandlerThread userActivityThread;
    private Handler handler;
    private Handler userActivityHandler;

    private long lastUsersAndGroupsRefreshedAt;
    private long lastTrackingUsersRefreshedAt;

    private User userActivityUser;

    private long trackingUsersRefreshInterval = DEFAULT_TRACKING_DATA_REFRESH_INTERVAL;

    public static synchronized TransportManager getInstance() {
        if (instance == null) {
            instance = new TransportManager();
        }

        return instance;
    }

    private TransportManager() {
        this.jsonTransporter = new JSONTransporter();
    }

    /**
     * Calling start again keeps the running threads and only swaps the listener. Threads are
     * recreated only after stop has cleared them. start does not begin the cycle; doRefresh first
     * runs from triggerRefresh.
     */
    public void start(TransportManagerListener listener) {
        Logger.v("TransportManager.start(): Enter");
        this.listener = listener;

        if (workerThread == null) {
            workerThread = new HandlerThread("WorkerThread");
            workerThread.start();
            handler = new Handler(workerThread.getLooper());
        }

        if (userActivityThread == null) {
            userActivityThread = new HandlerThread("WorkerThread2");
            userActivityThread.start();
            userActivityHandler = new Handler(userActivityThread.getLooper());
        }
    }

    /**
     * Quitting the loopers drops pending messages, including the scheduled doRefresh.
     * setUserActivityUser with an immediate refresh and triggerRefresh need start() to have run
     * first.
     */
    public void stop() {
        Logger.v("TransportManager.stop(): Enter");
        if (handler != null) {
            handler.getLooper().quit();
        }

        if (userActivityHandler != null) {
            userActivityHandler.getLooper().quit();
        }

        dispose();
    }

    public void setTrackingUsersRefreshInterval(long refreshInterval) {
        Logger.v("TransportManager.setTrackingUsersRefreshInterval(): ri=" + refreshInterval);
        // The new interval applies from the next scheduling; a delay already posted keeps its old
        // length.
        this.trackingUsersRefreshInterval = refreshInterval;
    }

    // Set the user for user activity transport
    //
    public void setUserActivityUser(User user, boolean triggerImmediateRefresh) {
        Logger.v("TransportManager.setUserActivityUser(): user=" + user);
        this.userActivityUser = user;

        if (triggerImmediateRefresh) {

            // Run this on a separate thread
            userActivityHandler.post(() -> getUserActivity());
        }
    }

    public void triggerRefresh() {
        Logger.v("TransportManager.triggerRefresh(): Enter");
        
        // Posting at the front makes the reset run ahead of queued work on the worker thread.
        // Zeroing both timestamps makes shouldRefreshNow true for both fetches. Removing the
        // pending doRefresh first keeps a single self-rescheduling chain instead of two.
        handler.postAtFrontOfQueue(() -> {

            // Force resend everything
            //
            lastTrackingUsersRefreshedAt = 0;
            lastUsersAndGroupsRefreshedAt = 0;

            // Stop current refresh cycle, if any
            //
            handler.removeCallbacks(doRefresh);

            // Trigger immediate update of tracking users data
            //
            doRefresh.run();

        });
    }

    private void getUserActivity() {
        // The main thread may clear the user after this was posted or checked, so it is read once.
        User user = userActivityUser;
        if (user == null) {
            return;
        }
        int result = jsonTransporter.getUserActivity(user);

        if (listener != null) {
            listener.handleTransportResult(result, true, true);
        }
    }

    /**
     * Runs on handler's thread and reposts itself at the end, so the cycle continues until stop.
     */
    private Runnable doRefresh = () -> {
        // While the activity is out of sight and background refresh is off, a pass fetches
        // nothing and the cycle keeps its schedule.
        if (!MainApp.isActivityVisible() && SetupTable.getInstance().getInt(SetupTable.KEY_BACKGROUND_REFRESH) != 1) {
            setNextRefresh();
            return;
        }

        if (shouldRefreshNow(lastUsersAndGroupsRefreshedAt, USERS_AND_GROUPS_REFRESH_INTERVAL)) {
            int result = jsonTransporter.getUsersAndGroups();

            if (listener != null) {
                listener.handleTransportResult(result, false, false);
            }

            lastUsersAndGroupsRefreshedAt = System.currentTimeMillis();
        }

        // Populate all users data, if requested
        //
        if (shouldRefreshNow(lastTrackingUsersRefreshedAt, trackingUsersRefreshInterval)) {
            int result = jsonTransporter.getTrackingUpdates();
            // Read once, as the main thread may change it between the two checks below
            User activityUser = userActivityUser;

            if (listener != null) {
                // refreshList is true only when no user-activity fetch follows, because
                // getUserActivity reports again with refreshList true.
                listener.handleTransportResult(result, (activityUser == null), false);
            }

            // If there is a user whose activity data we are looking to update, trigger that, too
            //
            if (activityUser != null) {
                getUserActivity();
            }

            // The time is taken after the request returns, so the interval counts from completion.
            lastTrackingUsersRefreshedAt = System.currentTimeMillis();
        }

        setNextRefresh();
    };
    

    private void setNextRefresh() {
        // stop() may clear the field from the main thread, so it is read once.
        Handler refreshHandler = handler;
        if (refreshHandler != null) {
            refreshHandler.postDelayed(doRefresh, getRefreshInterval());
        }
    }

    /**
     * Example: last=10,000 ms and interval=60,000 ms gives true from 70,000 ms on; last=0 gives
     * true at once.
     */
    private boolean shouldRefreshNow(long lastRefreshedAt, long refreshInterval) {
        long t = System.currentTimeMillis();
        return (t - lastRefreshedAt >= refreshInterval);
    }

    /**
     * The cycle wakes at the shorter interval. With tracking at 15 s, it wakes every 15 s and
     * fetches users and groups only on wakes where 60 s have passed.
     */
    private long getRefreshInterval() {
        long actualRefreshInterval = Math.min(USERS_AND_GROUPS_REFRESH_INTERVAL, trackingUsersRefreshInterval);

        Logger.v("getRefreshInterval(): ugi=" + USERS_AND_GROUPS_REFRESH_INTERVAL + " tui=" + trackingUsersRefreshInterval + " using=" + actualRefreshInterval);
        return actualRefreshInterval;
    }

    private void dispose() {
        handler = null;
        userActivityHandler = null;

        workerThread = null;
        userActivityThread = null;
    }

    public interface TransportManagerListener {
        void handleTransportResult(int result, boolean refreshList, boolean refreshUserLocation);
    }
}
