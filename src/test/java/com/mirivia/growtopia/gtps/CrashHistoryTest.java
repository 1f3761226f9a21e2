/*
 * Checks how crash evidence reaches the crash history file and its text report in the launcher's
 * application process. A Java uncaught exception must produce both a history event and the startup
 * error marker. An Android exit record carrying the session token and a native trace must be
 * reported with its tombstone summary, and latest must filter by session and attempt time.
 * Sessions come from StartupDiagnostics after startGameProcess; exit records are injected through
 * the ActivityManager shadow with the game's pid.
 */
package com.mirivia.growtopia.gtps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;

@RunWith(RobolectricTestRunner.class)
@Config(application = Start.LauncherProcess.class)
public class CrashHistoryTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test public void javaFailureBecomesHistoryEventAndErrorMarker() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {});
        Start.startGameProcess(app);
        String session = StartupDiagnostics.state(app).getString("session");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
            new IllegalStateException("private message"));
        // The handler stores the event before returning, so it can be read right after the call.
        CrashLog.Event event = CrashLog.load(app.getFilesDir()).events.get(0);
        assertTrue(event.key.startsWith("java:"));
        assertEquals(session, event.session);
        JSONObject marker = StartupDiagnostics.read(app, "gtps-startup-error.json");
        assertEquals(Start.GAME_PID, marker.getInt("pid"));
        assertEquals(session, marker.getString("session"));
        assertEquals("Preparing game activity", marker.getString("stage"));
        // The marker's report is the same text as the history event's detail, and both leave out
        // the exception message.
        assertEquals(event.detail, marker.getString("report"));
        assertTrue(event.detail.startsWith("Java uncaught exception (messages omitted)\n"
            + "Exception: java.lang.IllegalStateException\n  at "));
        // 4 is the value of ApplicationExitInfo.REASON_CRASH; no game activity was built, so the
        // session is reported as not having initialized one.
        assertTrue(CrashHistory.report(app).contains("Evidence: Java uncaught exception\nReason/status: 4/0\n"
            + "Session: " + session + " (handler session identity)\nSession had initialized game activity: false\n"));
    }

    @Test public void nativeExitRecordWithSessionTokenIsCapturedAndReported() throws Exception {
        Start.startGameProcess(app);
        String session = StartupDiagnostics.state(app).getString("session");
        long now = System.currentTimeMillis();
        ActivityManager manager = app.getSystemService(ActivityManager.class);
        // The process state summary carries the session token that ties this record to the
        // session, and the trace stream is the tombstone built in CrashLogTest.
        shadowOf(manager).addApplicationExitInfo(exit(ApplicationExitInfo.REASON_CRASH_NATIVE, 0, now)
            .setProcessStateSummary(("GTPSCRASH1|" + session).getBytes(StandardCharsets.US_ASCII))
            .setTraceInputStream(new ByteArrayInputStream(CrashLogTest.tombstone())).build());
        // A self exit with status 0 a millisecond later is not retained, so no Application exit
        // entry appears.
        shadowOf(manager).addApplicationExitInfo(exit(ApplicationExitInfo.REASON_EXIT_SELF, 0, now + 1).build());
        String report = CrashHistory.report(app);
        assertTrue(report, report.contains("Evidence: Android historical process exit\nReason/status: 5/0\n"
            + "Session: " + session + " (Android session token)\n"));
        assertTrue(report, report.contains("\nLaunch build: 1.0\n"));
        // The native record's text is a fixed heading followed by the same summary that
        // CrashLog.tombstone gives for this trace.
        assertTrue(report, report.contains("\nNative crash reported by Android\n" + CrashLogTest.TOMBSTONE_SUMMARY));
        assertFalse(report, report.contains("Application exit"));
    }

    @Test public void latestTakesOnlyTheActiveSessionsEventsSinceTheAttempt() throws Exception {
        Start.startGameProcess(app);
        String session = StartupDiagnostics.state(app).getString("session");
        CrashLog.update(app.getFilesDir(), data -> {
            data.add(event("before the attempt", session, 1000));
            data.add(event("other session", "0123456789abcdef0123456789abcdef", 3000));
        });
        // With attempt time 2000, the event at 1000 is too early and the event at 3000 belongs to
        // another session, so the result is empty.
        assertEquals("", CrashHistory.latest(app, 2000));
        CrashLog.update(app.getFilesDir(), data -> data.add(event("this attempt", session, 2500)));
        // An event of this session at 2500, after the attempt time, is the one latest reports.
        assertTrue(CrashHistory.latest(app, 2000).contains("Evidence: this attempt\n"));
    }

    private static CrashLog.Event event(String kind, String session, long time) {
        // The kind also serves as the key, so each call makes a distinct event, always with pid 1
        // and reason 4.
        CrashLog.Event event = new CrashLog.Event(kind, time, 1, 4, 0, kind, "");
        event.session = session;
        return event;
    }

    private ApplicationExitInfoBuilder exit(int reason, int status, long time) {
        // The pid is Start.GAME_PID, the same pid that the startup error marker records for the
        // game process.
        return ApplicationExitInfoBuilder.newBuilder().setProcessName(app.getPackageName())
            .setPid(Start.GAME_PID).setReason(reason).setStatus(status).setTimestamp(time);
    }
}
