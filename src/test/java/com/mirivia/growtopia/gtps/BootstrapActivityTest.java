/*
 * Drives the launcher activity under Robolectric in the launcher's application process and checks
 * what it shows and records at each step. Each test launches through Start and reads the shared
 * startup state through StartupDiagnostics. It then moves the main looper forward in 750 ms steps,
 * or calls Start.poll, so the launcher checks on the game again. The paths covered are a game that
 * reaches its activity and lets the launcher close, and a Java failure that turns the screen into
 * a report you can copy, retry or close. The rest are a game process that disappears, recreation
 * from saved state, and an empty process list.
 */
package com.mirivia.growtopia.gtps;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;

import com.mirivia.growtopia.Main;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = Start.LauncherProcess.class)
public class BootstrapActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test public void launcherStartsGameAndClosesTenSecondsAfterReady() throws Exception {
        BootstrapActivity launcher = Start.launch(app).get();
        // Launching writes a fresh attempt into the startup state: a start time above zero, a
        // 32-character lowercase hex session and ready still false.
        JSONObject state = StartupDiagnostics.state(app);
        assertTrue(state.getLong("started") > 0);
        assertTrue(state.getString("session").matches("[a-f0-9]{32}"));
        assertFalse(state.getBoolean("ready"));
        // The launcher's first started activity must be the game's Main class; this same intent
        // builds the game activity below, so the game starts from exactly what the launcher sent.
        Intent game = shadowOf(launcher).getNextStartedActivity();
        assertEquals("com.mirivia.growtopia.Main", game.getComponent().getClassName());
        Start.startGameProcess(app);
        // One 750 ms step is enough for the screen to show the stage recorded after
        // startGameProcess.
        ShadowLooper.idleMainLooper(750, MILLISECONDS);
        assertTrue(Start.screen(launcher).contains("Last startup stage: Preparing game activity"));
        Robolectric.buildActivity(Main.class, game).setup();
        Start.poll();
        // A single poll after the game activity is set up does not close the launcher; the loop
        // allows at most 16 more polls before the launcher must be finishing.
        assertFalse(launcher.isFinishing());
        for (int i = 0; i < 16 && !launcher.isFinishing(); i++) Start.poll();
        assertTrue(launcher.isFinishing());
    }

    @Test public void javaFailureShowsReportThatCopiesRetriesAndCloses() throws Exception {
        BootstrapActivity launcher = Start.launch(app).get();
        String session = StartupDiagnostics.state(app).getString("session");
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {});
        Start.startGameProcess(app);
        // The exception is handed directly to whatever default handler is installed after
        // startGameProcess, so no thread actually dies.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
            new IllegalStateException("private message"));
        // The report must replace the progress screen within four polls; the loop stops as soon as
        // the report title appears.
        for (int i = 0; i < 4 && !Start.screen(launcher).startsWith("Growtopia GTPS startup"); i++) Start.poll();
        String screen = Start.screen(launcher);
        assertTrue(screen, screen.startsWith("Growtopia GTPS startup report\nGrowtopia GTPS 1.0\nDevice: "));
        assertTrue(screen, screen.contains("\nLast startup stage: Preparing game activity\n\nUTC: "));
        assertTrue(screen, screen.contains("Session: " + session + " (handler session identity)"));
        // The top frame is this test method, because the exception was created here, and the frame
        // prints the word line before its number.
        assertTrue(screen, screen.contains("Exception: java.lang.IllegalStateException\n  at "
            + getClass().getName() + ".javaFailureShowsReportThatCopiesRetriesAndCloses line "));
        // The exception message must never reach the screen; only the class and the frames do.
        assertFalse(screen.contains("private message"));

        Start.find(launcher, "Copy startup report").performClick();
        String copied = app.getSystemService(ClipboardManager.class).getPrimaryClip()
            .getItemAt(0).getText().toString();
        // The copied text is the screen without its title line and without the three button
        // labels.
        assertEquals(screen, "Growtopia GTPS startup report\n" + copied
            + "\nCopy startup report\nTry again\nClose\n");

        Start.find(launcher, "Try again").performClick();
        // Try again starts a new attempt with a new session and goes back to the progress screen,
        // which offers only Close.
        assertFalse(session.equals(StartupDiagnostics.state(app).getString("session")));
        assertEquals("Starting Growtopia GTPS\u2026\nPreparing the game.\nClose\n", Start.screen(launcher));
        Start.find(launcher, "Close").performClick();
        assertTrue(launcher.isFinishing());
    }

    @Test public void gameProcessGoneForEightPollsReportsEndWithTrace() throws Exception {
        BootstrapActivity launcher = Start.launch(app).get();
        Start.startGameProcess(app);
        // Only a process with the :gtps_boot suffix is reported running, so every poll finds the
        // game process absent.
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(
            new ActivityManager.RunningAppProcessInfo(app.getPackageName() + ":gtps_boot", 1, null)));
        // An error file older than this attempt does not name its stage.
        JSONObject stale = new JSONObject().put("time", StartupDiagnostics.state(app).getLong("started") - 1)
            .put("stage", "Loading an earlier world");
        // The expected report below still names Preparing game activity, which shows that this
        // marker's stage was ignored.
        StartupDiagnostics.write(app, "gtps-startup-error.json", stale.toString());
        // Seven absent checks leave the progress screen in place; the eighth turns it into the
        // report of an ended process.
        for (int i = 0; i < 7; i++) ShadowLooper.idleMainLooper(750, MILLISECONDS);
        assertTrue(Start.screen(launcher).startsWith("Starting Growtopia GTPS"));
        ShadowLooper.idleMainLooper(750, MILLISECONDS);
        String screen = Start.screen(launcher);
        assertTrue(screen, screen.startsWith("Growtopia GTPS startup report\n"));
        // No Android exit record was added, so exit details are pending, and with no game activity
        // built the frame stays unconfirmed.
        assertTrue(screen, screen.contains("\nLast startup stage: Preparing game activity\n\n"
            + "Game process ended. Android exit details are pending.\nLaunch build: 1.0\nGame frame: unconfirmed"));
    }

    @Test public void recreatedWithSavedStateResumesPollingWithoutNewLaunch() {
        ActivityController<BootstrapActivity> controller = Start.launch(app);
        String session = StartupDiagnostics.state(app).optString("session");
        // Takes the launch intent of the first creation so that the check after recreate sees only
        // new launches.
        shadowOf(app).getNextStartedActivity();
        controller.recreate();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(session, StartupDiagnostics.state(app).optString("session"));
        ShadowLooper.idleMainLooper(750, MILLISECONDS);
        // After recreation one step is enough for the screen to show the stage again; it stays at
        // Starting game process because startGameProcess is never called in this test.
        assertTrue(Start.screen(controller.get()).contains("Last startup stage: Starting game process"));
    }

    @Test public void unknownProcessListCountsAsAlive() {
        BootstrapActivity launcher = Start.launch(app).get();
        // An empty list does not count as absence: twelve steps, more than the eight that end the
        // previous test, still leave the progress screen.
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.emptyList());
        for (int i = 0; i < 12; i++) ShadowLooper.idleMainLooper(750, MILLISECONDS);
        assertTrue(Start.screen(launcher).contains("Last startup stage: Starting game process"));
    }
}
