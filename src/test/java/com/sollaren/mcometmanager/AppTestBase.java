package com.sollaren.mcometmanager;

import com.sollaren.mcometmanager.database.Database;
import com.sollaren.mcometmanager.database.GroupsTable;
import com.sollaren.mcometmanager.database.SetupTable;
import com.sollaren.mcometmanager.database.StatusesTable;
import com.sollaren.mcometmanager.database.UsersTable;
import com.sollaren.mcometmanager.transport.JSONTransporter;
import com.sollaren.mcometmanager.transport.TransportManager;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.sollaren.mcometmanager.utilities.ErrorHandler;
import com.sollaren.mcometmanager.utilities.Logger;

import java.lang.reflect.Field;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import managerapi.ManagerApiServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric makes a new MainApp and data folder for every test but keeps the app's static
 * singletons, so they are dropped before and after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    @Before
    @After
    public void resetSingletons() throws Exception {
        // Let this test's background work end first: the queued AsyncTasks and the refresh threads.
        FutureTask<Void> drained = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(drained);
        drained.get(15, TimeUnit.SECONDS);
        TransportManager transportManager = TransportManager.getInstance();
        Thread[] workers = { (Thread) get(transportManager, "workerThread"), (Thread) get(transportManager, "userActivityThread") };
        transportManager.stop();
        for (Thread worker : workers) {
            if (worker != null) worker.join(15000);
        }
        SQLiteDatabase database = (SQLiteDatabase) get(null, "mDatabase");
        if (database != null) database.close();
        clear(TransportManager.class, "instance");
        clear(Logger.class, "instance");
        clear(SetupTable.class, "instance");
        clear(UsersTable.class, "instance");
        clear(StatusesTable.class, "instance");
        clear(GroupsTable.class, "instance");
        clear(Database.class, "mDatabase");
        // A test with its own @Config runs in another sandbox, with its own copy of the server class.
        ManagerApiServer.stop();
    }

    /** The app's crash handler is a singleton too: the next start installs a new one over none. */
    @After
    public void forgetTheCrashHandler() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler(null);
        Field field = ErrorHandler.class.getDeclaredField("errorHandler");
        field.setAccessible(true);
        field.set(null, null);
    }

    private static Object get(Object owner, String name) throws Exception {
        Field field = (owner == null ? Database.class : owner.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static void clear(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Two fleet groups, the landmarks group and three users with positions, saved as the transport saves them. */
    public static void seedUsers() throws Exception {
        JSONTransporter transporter = new JSONTransporter();
        transporter.saveUsersAndGroups(new JSONObject("{\"results\":{\"status\":0,\"tm\":1},\"links\":[],"
                + "\"statuses\":{\"1\":\"Clocked In\",\"2\":\"Clocked Out\"},"
                + "\"groups\":{\"1\":\"Trucks\",\"2\":\"Vans\",\"-1\":\"Landmarks\"},"
                + "\"users\":{\"11\":{\"dunum\":\"5550011\",\"ty\":\"HM\",\"unm\":\"Ann Able\",\"grp\":[1]},"
                + "\"12\":{\"dunum\":\"5550012\",\"ty\":\"HM\",\"unm\":\"Bob Baker\",\"grp\":[1,2]},"
                + "\"13\":{\"dunum\":\"5550013\",\"ty\":\"HM\",\"unm\":\"Cal Cole\",\"grp\":[2]}}}"));
        long now = System.currentTimeMillis() / 1000;
        transporter.saveTrackingUpdates(new JSONObject("{\"results\":{\"status\":0,\"tm\":" + now + "},\"system\":\"i\",\"links\":[],\"users\":{"
                + "\"11\":" + position(41.88, -87.63, "Depot", now - 60, 1) + ","
                + "\"12\":" + position(41.90, -87.65, "", now - 900, 2) + ","
                + "\"13\":" + position(41.80, -87.60, "Dock", now - 7200, 3) + "}}"));
    }

    private static String position(double lat, double lon, String landmark, long time, int status) {
        return "{\"lat\":" + lat + ",\"lon\":" + lon + ",\"hd\":90,\"vel\":30,\"lmn\":\"" + landmark + "\",\"str\":\"1 Main St\","
                + "\"cty\":\"Chicago\",\"st\":\"IL\",\"zip\":60601,\"tstmp\":" + time + ",\"pstv\":" + status + ",\"pstdur\":5,"
                + "\"tstv\":1,\"tstdur\":42}";
    }
}
