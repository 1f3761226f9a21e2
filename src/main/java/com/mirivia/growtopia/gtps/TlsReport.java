/*
 * Builds a plain-text TLS diagnostic report from six native hook counters and the time they were
 * sampled. Missing or malformed input yields a short header plus one notice and nothing else.
 * Valid input prints the UTC timestamp, the six counters, and then independent hints, so several
 * hints can appear together.
 */
package com.mirivia.growtopia.gtps;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

final class TlsReport {
    // Validity window of the embedded server certificate, in epoch milliseconds (inclusive).
    static final long NOT_BEFORE = 1_791_317_863_000L;
    static final long NOT_AFTER = 1_822_854_463_000L;

    /**
     * Counter order is fixed: indexes 0 to 2 are contexts, CA additions and CA load failures; 3 to
     * 5 are leaf checks, accepted and rejected.
     */
    static String format(long[] values, long snapshotMillis) {
        StringBuilder builder = new StringBuilder("\nGTPS TLS diagnostics v1 (actual native hook counters)\n");
        // A zero or negative timestamp counts as no snapshot, as does any array length other than
        // six.
        if (values == null || values.length != 6 || snapshotMillis <= 0) {
            builder.append("No TLS snapshot available. Run this diagnostic APK and attempt a connection first.\n");
            return builder.toString();
        }
        // One negative counter voids the whole report, so no partial counters are printed.
        for (long value : values) {
            if (value < 0) { builder.append("TLS snapshot invalid; no conclusion available.\n"); return builder.toString(); }
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // UTC and Locale.US make the timestamp text the same whatever the device's zone and
        // language.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        builder.append("Snapshot (device UTC): ").append(format.format(new Date(snapshotMillis))).append('\n');
        builder.append("TLS contexts=").append(values[0])
            .append("; embedded CA added=").append(values[1])
            .append("; CA load failures=").append(values[2]).append('\n');
        builder.append("GTPS leaf checks=").append(values[3])
            .append("; accepted=").append(values[4])
            .append("; rejected=").append(values[5]).append('\n');
        // Both bounds are inclusive, so a snapshot exactly at NOT_AFTER gives no warning.
        if (snapshotMillis < NOT_BEFORE || snapshotMillis > NOT_AFTER) {
            builder.append("Device clock is outside the embedded server certificate validity window. Check automatic date/time; certificate renewal may also be needed.\n");
        }
        if (values[2] > 0) builder.append("The embedded CA failed to load in at least one native TLS context.\n");
        if (values[5] > 0) builder.append("A GTPS certificate identity check rejected its peer. The certificate may differ or be unavailable; this does not identify the cause.\n");
        if (values[4] > 0) builder.append("The exact GTPS leaf certificate was accepted at least once in this process. This does not prove every connection or login succeeded.\n");
        // Only values[3] is tested here, so zero leaf checks alongside a nonzero rejection count
        // prints both notes.
        if (values[3] == 0) builder.append("The GTPS certificate identity check has not been reached. DNS, TCP, an earlier TLS/chain failure, or no connection attempt remain possible.\n");
        builder.append("Counters are cumulative, sampled independently, and may describe a previous session. No TLS error code, DNS result, packet content or account data is captured.\n");
        return builder.toString();
    }
}
