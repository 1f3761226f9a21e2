/*
 * Feeds native TLS and ENet snapshots in through NativeEnetMetricsTest's inputs, then checks that
 * ConnectionReport shows the six TLS counters and the hints those counters call for.
 */
package com.mirivia.growtopia.gtps;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TlsDiagnosticsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Removes the snapshot inputs after each test.
     */
    @After public void removeInputs() {
        NativeEnetMetricsTest.removeInputs();
    }

    @Test public void nativeCountersReachTheReportWithTheirHints() throws Exception {
        // Counters in report order: contexts 2, CA added 2, CA load failures 1, leaf checks 3,
        // accepted 0, rejected 3.
        NativeEnetMetricsTest.input("GTPS_TLS_SNAPSHOT", new long[] {2, 2, 1, 3, 0, 3});
        NativeEnetMetricsTest.input("GTPS_ENET_SNAPSHOT", NativeEnetMetricsTest.snapshot(1));
        // Runs main-looper work posted within one second.
        ShadowLooper.idleMainLooper(1, SECONDS);
        // The report fills in from background threads, so this polls for the TLS line for up to 5
        // s.
        Start.await(() -> ConnectionReport.report(app).contains("TLS contexts="));
        String report = ConnectionReport.report(app);
        assertTrue(report, report.contains("\nTLS contexts=2; embedded CA added=2; CA load failures=1\n"
            + "GTPS leaf checks=3; accepted=0; rejected=3\n"));
        assertTrue(report, report.contains("\nThe embedded CA failed to load in at least one native TLS context.\n"
            + "A GTPS certificate identity check rejected its peer."));
        // With accepted at 0, the accepted hint must be absent.
        assertFalse(report.contains("was accepted at least once"));
    }

}
