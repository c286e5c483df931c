/*
 * Checks two utilities through files in the app's files folder. An uncaught exception writes a
 * report with the stored email, the version and the exception text, and is still passed to the
 * handler that was set before the app started. Logged lines reach file A, and a later batch moves
 * A's content to file B.
 */
package com.sollaren.mcometmanager.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sollaren.mcometmanager.AppRun;
import com.sollaren.mcometmanager.AppTestBase;
import com.sollaren.mcometmanager.database.SetupTable;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ReportsAndLogsTest extends AppTestBase {
    @Test
    public void anUncaughtExceptionIsReportedBeforeThePreviousHandlerRuns() throws Exception {
        SetupTable.getInstance().set(SetupTable.KEY_EMAIL, "dispatch@fleet.example");
        // A one-slot array because the lambda can capture only effectively final locals; it
        // records what the earlier handler receives.
        Throwable[] passedOn = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn[0] = e);
        // The app's start puts its handler in front of the one there.
        RuntimeEnvironment.getApplication().onCreate();

        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        thread.start();
        // The uncaught handler runs on the failing thread before that thread ends, so after join
        // both handlers have run and the report can be read at once.
        thread.join();

        String report = Files.readString(new File(RuntimeEnvironment.getApplication().getFilesDir(), "mcomet_manager_error_reports.txt").toPath());
        assertTrue(report.contains("email: dispatch@fleet.example"));
        assertTrue(report.contains("manager version: 1.0"));
        assertTrue(report.contains("java.lang.IllegalStateException: boom"));
        // The earlier handler still receives the same exception, so the app's handler passes it on
        // instead of swallowing it.
        assertEquals("boom", passedOn[0].getMessage());
    }

    @Test
    public void theLogGoesToFileAEvery50LinesAndMovesToBPast50AppendsKeepingTheBatch() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        File a = new File(dir, "mcometmanagerdebuglogA.txt");
        File b = new File(dir, "mcometmanagerdebuglogB.txt");
        for (int i = 0; i < 52; i++) {
            Logger.v("line " + i);
        }
        // Awaited rather than asserted, since the file and the stored count may change after
        // Logger.v returns.
        AppRun.await("file A", () -> a.exists() && SetupTable.getInstance().getInt(SetupTable.KEY_LOGGER_COUNT) == 1);
        assertTrue(Files.readString(a.toPath()).contains("line 50"));

        // Setting the count past 50 sends the next batch down the move path without logging 50
        // more lines first.
        SetupTable.getInstance().set(SetupTable.KEY_LOGGER_COUNT, 51);
        for (int i = 0; i < 52; i++) {
            Logger.v("more " + i);
        }
        // The batch that moves A to B starts the new A.
        AppRun.await("file B", () -> b.exists() && SetupTable.getInstance().getInt(SetupTable.KEY_LOGGER_COUNT) == 1);
        // B holds the first batch's text, so A's earlier content was moved rather than
        // overwritten.
        assertTrue(Files.readString(b.toPath()).contains("line 50"));
        assertTrue(Files.readString(a.toPath()).contains("more 50"));
    }
}
