/*
 * Checks that the running sampler reads a snapshot from the observer's input file and saves it, so
 * that NativeEnetMetrics.report lists its records. The test first waits for the waiting message,
 * then writes a two-record snapshot with NativeEnetMetricsTest's helpers. It moves the main looper
 * one second and waits for a connection line. After each test the input files are deleted, so no
 * later test sees them.
 */
package com.mirivia.growtopia.gtps;

import static com.mirivia.growtopia.gtps.NativeEnetMetricsTest.input;
import static com.mirivia.growtopia.gtps.NativeEnetMetricsTest.record;
import static com.mirivia.growtopia.gtps.NativeEnetMetricsTest.snapshot;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class EnetSamplingTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After public void removeInputs() {
        NativeEnetMetricsTest.removeInputs();
    }

    @Test public void samplerSavesSnapshotThatTheReportLists() throws Exception {
        Start.await(() -> NativeEnetMetrics.report(app).contains("Waiting for the supported native ENet observer"));
        assertTrue(NativeEnetMetrics.report(app).contains("Waiting for the supported native ENet observer"));
        // Clock 60000 with stamps 59000 and 59500: record 1 is kind 2 with RTT 48, and record 2 is
        // kind 16 with cause 1, RTT 52 and disconnect code 1000.
        input("GTPS_ENET_SNAPSHOT", snapshot(60000, record(1, 2, 0, 59000, 48, 655),
            record(2, 16, 1, 59500, 52, 3277, 1000)));
        ShadowLooper.idleMainLooper(1, SECONDS);
        Start.await(() -> NativeEnetMetrics.report(app).contains("conn#"));
        String report = NativeEnetMetrics.report(app);
        // 7 is the service-call count that snapshot puts in the header, and no busy skips were
        // recorded.
        assertTrue(report, report.contains("ENet service calls=7; observer busy skips=0\n"));
        assertTrue(report, report.contains(" conn#1 ENet connected event; statsState=0\n RTT=48ms variation=0ms"
            + " lossEstimate=1.00% "));
        // Kind 16 with cause 1 and code 1000 is printed as a delivered disconnect caused by a
        // remote disconnect command, with its code.
        assertTrue(report, report.contains(" conn#1 ENet disconnected event delivered; statsState=0;"
            + " cause=remote disconnect command; disconnect code=1000\n RTT=52ms variation=0ms lossEstimate=5.00% "));
    }

}
