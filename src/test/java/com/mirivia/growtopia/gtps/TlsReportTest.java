/*
 * Checks TlsReport.format directly: which inputs give no report, when the clock warning appears,
 * and which counter triggers each hint.
 */
package com.mirivia.growtopia.gtps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TlsReportTest {
    /**
     * Every result starts with this header, even when there is no snapshot.
     */
    private static final String HEADER = "\nGTPS TLS diagnostics v1 (actual native hook counters)\n";
    private static final String NONE = HEADER
        + "No TLS snapshot available. Run this diagnostic APK and attempt a connection first.\n";
    private static final String CLOCK = "Device clock is outside the embedded server certificate validity window.";

    /**
     * Null, five counters, or a time of 0 all give the no-snapshot text; six counters with one
     * negative give the invalid-snapshot text instead.
     */
    @Test public void formatNeedsSixNonNegativeCountersAndATime() {
        assertEquals(NONE, TlsReport.format(null, TlsReport.NOT_BEFORE));
        assertEquals(NONE, TlsReport.format(new long[5], TlsReport.NOT_BEFORE));
        assertEquals(NONE, TlsReport.format(new long[6], 0));
        assertEquals(HEADER + "TLS snapshot invalid; no conclusion available.\n",
            TlsReport.format(new long[] {1, 1, 0, 1, -1, 0}, TlsReport.NOT_BEFORE));
    }

    /**
     * NOT_BEFORE and NOT_AFTER both count as inside the window; one unit past either bound
     * triggers the warning.
     */
    @Test public void formatWarnsOfAClockOutsideTheCertificateWindow() {
        long[] values = {1, 1, 0, 1, 1, 0};
        assertTrue(TlsReport.format(values, TlsReport.NOT_BEFORE - 1).contains(CLOCK));
        assertFalse(TlsReport.format(values, TlsReport.NOT_BEFORE).contains(CLOCK));
        assertFalse(TlsReport.format(values, TlsReport.NOT_AFTER).contains(CLOCK));
        assertTrue(TlsReport.format(values, TlsReport.NOT_AFTER + 1).contains(CLOCK));
    }

    @Test public void formatGivesEachHintItsCounterCalls() {
        // No CA load failures, 2 leaf checks, 1 accepted and 0 rejected: only the accepted hint
        // appears.
        String accepted = TlsReport.format(new long[] {1, 1, 0, 2, 1, 0}, TlsReport.NOT_BEFORE);
        assertTrue(accepted.contains("The exact GTPS leaf certificate was accepted at least once"));
        assertFalse(accepted.contains("failed to load") || accepted.contains("rejected its peer")
            || accepted.contains("has not been reached"));
        // A CA load failure of 1 and a rejection of 1 give their hints, and 0 leaf checks adds the
        // not-reached hint.
        String unreached = TlsReport.format(new long[] {1, 0, 1, 0, 0, 1}, TlsReport.NOT_BEFORE);
        assertTrue(unreached.contains("The embedded CA failed to load"));
        assertTrue(unreached.contains("rejected its peer"));
        assertTrue(unreached.contains("The GTPS certificate identity check has not been reached."));
        assertFalse(unreached.contains("was accepted"));
    }
}
