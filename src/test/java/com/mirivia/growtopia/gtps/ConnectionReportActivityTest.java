/*
 * Exercises the connection report screen, opened from the dynamic shortcut that ConnectionReport
 * installs, through each of its four buttons. The report is opened from the shortcut's own intent
 * and its text is compared again once the connection events file exists. Copying, saving through
 * the document picker and closing are checked against the clipboard, an output stream registered
 * with the content resolver and the activity's finishing state.
 */
package com.mirivia.growtopia.gtps;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ConnectionReportActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test public void shortcutOpensReportThatRefreshesCopiesSavesAndCloses() throws Exception {
        ConnectionReport.installShortcut(app);
        List<ShortcutInfo> shortcuts = app.getSystemService(ShortcutManager.class).getDynamicShortcuts();
        // Installing gives exactly one dynamic shortcut, with the fixed id gtps_connection_report.
        assertEquals(1, shortcuts.size());
        assertEquals("gtps_connection_report", shortcuts.get(0).getId());
        Activity report = Robolectric.buildActivity(ConnectionReportActivity.class,
            shortcuts.get(0).getIntent()).setup().get();
        String screen = Start.screen(report);
        assertTrue(screen, screen.startsWith("Growtopia GTPS 1.0\nDevice: "));
        // Each section must be present in the first render, including the placeholder shown while
        // no game-process network session is recorded.
        for (String section : new String[] {"\n\nCrash history (local, at most 8 records)\n",
                "\nGTPS TLS diagnostics v1", "\nNative ENet observations", "\nNow: Transport=",
                "No game-process network session has been recorded yet."}) {
            assertTrue(section, screen.contains(section));
        }
        // The first events are saved a second later; Refresh shows them.
        ShadowLooper.idleMainLooper(2, SECONDS);
        // The events file is saved in the background, so the test waits for its started entry
        // before Refresh can show the game-process start.
        Start.await(() -> StartupDiagnostics.read(app, "gtps-connection-events.json").has("started"));
        Start.find(report, "Refresh report").performClick();
        screen = Start.screen(report);
        assertTrue(screen, screen.contains("\n+0s Game process started\n"));

        Start.find(report, "Copy connection report").performClick();
        String copied = app.getSystemService(ClipboardManager.class).getPrimaryClip()
            .getItemAt(0).getText().toString();
        // The copied text is the report alone; on screen the button labels follow it.
        assertTrue(screen.startsWith(copied + "\nRefresh report\n"));

        Uri document = Uri.parse("content://documents/crash-log.txt");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Bytes written to this URI through the content resolver go into the in-memory stream, so
        // the saved file can be read back.
        shadowOf(app.getContentResolver()).registerOutputStream(document, saved);
        Start.find(report, "Save crash log").performClick();
        ShadowActivity.IntentForResult request = shadowOf(report).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.getAction());
        assertEquals("text/plain", request.intent.getType());
        assertEquals(41, request.requestCode);
        shadowOf(report).receiveResult(request.intent, Activity.RESULT_CANCELED, new Intent().setData(document));
        // A canceled result writes nothing, even though it carries a URI.
        assertEquals(0, saved.size());
        shadowOf(report).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(document));
        // An accepted result writes the device text, a blank line and the crash history as UTF-8,
        // and not the connection events shown on screen.
        assertEquals(StartupDiagnostics.device(app) + "\n\n" + CrashHistory.report(app), saved.toString("UTF-8"));

        Start.find(report, "Close").performClick();
        assertTrue(report.isFinishing());
    }
}
