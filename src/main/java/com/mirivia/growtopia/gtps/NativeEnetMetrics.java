/*
 * Polls a native ENet observer once per second on a background thread, saves changed snapshots as
 * JSON in the app files directory, and turns the saved JSON into a text report. start loads the
 * native library, then a self-reposting sampler reads a flat long array (an 8-word header followed
 * by 24 records of 24 words), decides whether to save it, records startup-trace bits, and writes
 * the result through StartupDiagnostics. decode converts the array into JSON with records sorted
 * by sequence number. format and report read that JSON back and build a size-bounded summary that
 * keeps disconnect and error rows ahead of routine samples.
 */
package com.mirivia.growtopia.gtps;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.os.SystemClock;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NativeEnetMetrics {
    /**
     * One file holds only the latest snapshot or unavailability note, and each write replaces it
     * whole.
     */
    private static final String FILE = "gtps-enet-events.json";
    /**
     * Array layout expected from snapshot() is HEADER longs followed by RECORDS slots of WORDS
     * longs, 584 in total; any other length is treated as unavailable and never partly read.
     */
    private static final int RECORDS = 24;
    private static final int WORDS = 24;
    private static final int HEADER = 8;
    /**
     * Set once under the class lock, so repeated start calls never create a second sampler thread.
     */
    private static boolean started;
    /**
     * Last reason written by unavailable, which stops the same message from being rewritten every
     * second; it is cleared after a real snapshot is saved, so the same reason can be recorded
     * again later.
     */
    private static String lastUnavailable;

    /**
     * Native accessors that work only after System.loadLibrary has succeeded on the worker thread;
     * tlsSnapshot's result is kept only when it has exactly six values.
     */
    private static native long[] snapshot();
    private static native long[] tlsSnapshot();

    /**
     * Idempotent; the Context is reduced to the application context, so the long-lived worker
     * never holds an Activity.
     */
    public static synchronized void start(Context context) {
        if (started) return;
        started = true;
        Context app = context.getApplicationContext();
        // Background-priority looper thread; all sampler state below is touched only on it, so
        // those fields need no locking.
        HandlerThread thread = new HandlerThread("GTPS-ENet-report", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        Handler worker = new Handler(thread.getLooper());
        worker.post(new Runnable() {
            // Wall-clock start of this sampling session, written into every saved JSON as its
            // identity.
            private long session = System.currentTimeMillis();
            // -1 means nothing has been saved yet; it forces the first valid snapshot to be
            // written and makes every positive record sequence count as new.
            private long savedRevision = -1L;
            private long savedHead = -1L;
            private long savedAt;
            // TLS counters at the last save, compared with Arrays.equals, which treats two nulls
            // as equal.
            private long[] savedTls;
            // These flags make the SAMPLING and SAMPLED trace bits be reported only once per
            // session.
            private boolean enteredSample;
            private boolean completedSample;

            @Override
            public void run() {
                try {
                    // A load failure records the reason and stops the looper, so the sampler is
                    // never scheduled.
                    System.loadLibrary("gtpsmetrics");
                } catch (Throwable t) {
                    unavailable(app, session, "ENet observer could not load: "
                            + t.getClass().getSimpleName());
                    thread.quitSafely();
                    return;
                }
                // The sampler reposts itself at the end of every run, including after exceptions,
                // which keeps a steady one-second cadence.
                worker.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!enteredSample) {
                                // SAMPLING is recorded before the native call and SAMPLED only
                                // after a correctly sized return, so a trace that shows only
                                // SAMPLING means the first call never returned valid data.
                                StartupTrace.observed(app, StartupTrace.SAMPLING);
                                enteredSample = true;
                            }
                            long[] data = snapshot();
                            long[] tls = tlsSnapshot();
                            // Monotonic clock used for throttling, so wall-clock changes do not
                            // affect the 5 s interval.
                            long now = SystemClock.elapsedRealtime();
                            if (data != null && data.length == HEADER + RECORDS * WORDS) {
                                if (!completedSample) {
                                    StartupTrace.observed(app, StartupTrace.SAMPLED);
                                    completedSample = true;
                                }
                                // critical is true when any record newer than the last saved head
                                // is something other than a routine transport sample (type 3).
                                boolean critical = hasNewEvent(data, savedHead);
                                // Header word 3 acts as a revision counter; a change there or in
                                // the TLS counters means there is something new to save.
                                boolean changed = data[3] != savedRevision
                                        || !java.util.Arrays.equals(savedTls, tls);
                                // Save rule: something changed and either a non-routine event
                                // arrived, nothing has been saved yet, or 5 s have passed since
                                // the last save. Example: after a save at 10000 ms, a routine-only
                                // change at 12000 ms is held back until 15000 ms, while a
                                // disconnect record at 12000 ms is written on that tick.
                                if (changed && (critical || savedRevision < 0
                                        || now - savedAt >= 5000)) {
                                    JSONObject snap = decode(data, session, System.currentTimeMillis());
                                    int trace = 0;
                                    for (int i = 0; i < RECORDS; ++i) {
                                        int offset = HEADER + i * WORDS;
                                        // Only records newer than the last saved head feed the
                                        // trace, so each connect or connected event is reported
                                        // once; slots with sequence 0 or less are empty.
                                        if (data[offset] <= savedHead || data[offset] <= 0) continue;
                                        // Type 1 is a connect attempt and type 2 a connected
                                        // event, matching kind().
                                        if (data[offset + 2] == 1) trace |= StartupTrace.CONNECTING;
                                        if (data[offset + 2] == 2) trace |= StartupTrace.CONNECTED;
                                    }
                                    if (trace != 0) StartupTrace.observed(app, trace);
                                    // TLS counters are attached only in the exact six-value shape
                                    // that format later expects.
                                    if (tls != null && tls.length == 6) {
                                        JSONArray array = new JSONArray();
                                        for (long value : tls) array.put(value);
                                        snap.put("tlsCounters", array);
                                    }
                                    lastUnavailable = null;
                                    StartupDiagnostics.write(app, FILE, snap.toString());
                                    // Bookkeeping is updated after write, which logs instead of
                                    // throwing, so a failed write is not retried for the same
                                    // revision.
                                    savedRevision = data[3];
                                    savedHead = data[4];
                                    savedAt = now;
                                    savedTls = tls;
                                }
                            } else if (savedRevision < 0) {
                                unavailable(app, session,
                                        "Waiting for the supported native ENet observer");
                            }
                        } catch (Throwable t) {
                            unavailable(app, session, "ENet snapshot unavailable: "
                                    + t.getClass().getSimpleName());
                        }
                        worker.postDelayed(this, 1000);
                    }
                });
            }
        });
    }

    private static void unavailable(Context context, long session, String reason) {
        // A reason equal to the previous one is skipped, so a persistent failure writes the file
        // once instead of every second.
        if (reason.equals(lastUnavailable)) return;
        lastUnavailable = reason;
        // The note overwrites the whole file, replacing any earlier snapshot; JSON errors are
        // swallowed.
        try {
            JSONObject snap = new JSONObject();
            snap.put("session", session);
            snap.put("updated", System.currentTimeMillis());
            snap.put("unavailable", reason);
            StartupDiagnostics.write(context, FILE, snap.toString());
        } catch (Exception ignored) {}
    }

    /** Whether a record newer than savedHead is anything other than a routine transport sample. */
    private static boolean hasNewEvent(long[] data, long savedHead) {
        for (int i = 0; i < RECORDS; ++i) {
            int offset = HEADER + i * WORDS;
            // Record word 0 is the sequence number and word 2 the event type.
            if (data[offset] > savedHead && data[offset + 2] != 3) return true;
        }
        return false;
    }

    static JSONObject decode(long[] data, long session, long updated) throws JSONException {
        // Rejects any array that is not exactly 584 longs.
        if (data.length != HEADER + RECORDS * WORDS)
            throw new IllegalArgumentException("Wrong ENet snapshot size");
        JSONObject root = new JSONObject();
        root.put("session", session);
        root.put("updated", updated);
        root.put("enetClock", data[7]);
        root.put("format", data[1]);
        root.put("serviceCalls", data[5]);
        root.put("observerBusySkips", data[6]);
        // Header word 4 is the newest sequence; slots above it, or at zero and below, are left
        // out.
        long head = data[4];
        JSONArray records = new JSONArray();
        // Keying a TreeMap by sequence returns records oldest first, whatever slot they sit in; if
        // two slots carry the same sequence, the later slot wins.
        TreeMap<Long, JSONArray> ordered = new TreeMap<>();
        for (int i = 0; i < RECORDS; ++i) {
            int offset = HEADER + i * WORDS;
            if (data[offset] > 0 && data[offset] <= head) {
                JSONArray value = new JSONArray();
                // All words are kept raw, and format interprets them afterwards.
                for (int j = 0; j < WORDS; ++j) value.put(data[offset + j]);
                ordered.put(data[offset], value);
            }
        }
        for (JSONArray value : ordered.values()) records.put(value);
        root.put("records", records);
        return root;
    }

    /**
     * Text for record word 2; unknown codes keep their number visible.
     */
    private static String kind(long value) {
        switch ((int) value) {
            case 1: return "Connect attempt";
            case 2: return "ENet connected event";
            case 3: return "Transport sample";
            case 10: return "Remote ENet disconnect command received";
            case 11: return "ENet acknowledgement timeout reached";
            case 12: return "Client called ENet disconnect";
            case 13: return "Peer reset (snapshot before clearing)";
            case 14: return "Client destroyed ENet host";
            case 15: return "ENet service returned error";
            case 16: return "ENet disconnected event delivered";
            case 17: return "Gap between game calls to ENet";
            default: return "Unknown transport event " + value;
        }
    }

    /**
     * Text for record word 3, shown for disconnect and error rows or whenever a cause is nonzero.
     */
    private static String cause(long value) {
        switch ((int) value) {
            case 1: return "remote disconnect command";
            case 2: return "ENet acknowledgement timeout";
            case 3: return "client disconnect API call";
            case 4: return "client peer reset";
            case 5: return "client host destruction";
            case 6: return "ENet service error; underlying error unavailable";
            default: return "unavailable";
        }
    }

    /**
     * A negative age means the observer recorded no timestamp.
     */
    private static String age(long millis) {
        return millis < 0 ? "none recorded" : millis + "ms";
    }

    static String format(JSONObject snapshot) {
        // The TLS section is built first and receives null unless exactly six counters were saved.
        long[] tls = null;
        JSONArray tlsValues = snapshot.optJSONArray("tlsCounters");
        if (tlsValues != null && tlsValues.length() == 6) {
            tls = new long[6];
            for (int i = 0; i < 6; ++i) tls[i] = tlsValues.optLong(i);
        }
        StringBuilder out = new StringBuilder(TlsReport.format(tls, snapshot.optLong("updated")));
        out.append("\nNative ENet observations from actual game transport\n");
        // Empty JSON, which read returns for a missing or unreadable file, ends the report here.
        if (!snapshot.has("session")) {
            return out.append("No native session recorded. This APK may predate the observer.\n").toString();
        }
        out.append("Session began (device UTC): ").append(utc(snapshot.optLong("session")))
                .append("; saved UTC: ").append(utc(snapshot.optLong("updated"))).append('\n');
        // An unavailability note has no counters or records, so the report stops after the session
        // line.
        if (snapshot.has("unavailable")) {
            return out.append(snapshot.optString("unavailable")).append('\n').toString();
        }
        out.append("ENet service calls=").append(snapshot.optLong("serviceCalls"))
                .append("; observer busy skips=").append(snapshot.optLong("observerBusySkips"))
                .append('\n');
        JSONArray records = snapshot.optJSONArray("records");
        if (records == null || records.length() == 0) {
            return out.append("No ENet connection observed yet.\n").toString();
        }
        out.append("RTT/variation are ENet smoothed values. Loss is its reliable retransmission estimate, not Wi-Fi packet loss.\n")
        .append("Sent/lost counters cover ENet's current accounting epoch and can reset. Initial RTT may be a default. Disconnect rows retain pre-reset metrics.\n")
        .append("Gap measures time between game service calls, not network latency. Remote codes are opaque protocol metadata.\n");
        // Keep recent disconnect/error events even if repeating samples consume
        // the detailed history budget.
        ArrayList<String> rendered = new ArrayList<>();
        ArrayList<Boolean> ordinarySample = new ArrayList<>();
        // Counts every routine sample up front; the display loop counts it down so only the newest
        // four survive.
        int ordinaryRemaining = 0;
        for (int i = records.length() - 1; i >= 0; --i) {
            JSONArray value = records.optJSONArray(i);
            if (value != null && value.optLong(2) == 3) ++ordinaryRemaining;
        }
        // Records are in ascending sequence order, so this loop renders the oldest first.
        for (int i = 0; i < Math.min(RECORDS, records.length()); ++i) {
            JSONArray value = records.optJSONArray(i);
            if (value == null || value.length() != WORDS) continue;
            boolean unimportant = value.optLong(2) == 3;
            // Only the last four routine samples are shown.
            if (unimportant && ordinaryRemaining-- > 4) continue;
            StringBuilder row = new StringBuilder();
            // Event time is the save time minus the age on the ENet clock. Masking the difference
            // to 32 bits keeps the age positive across clock wraparound: enetClock 5 and stamp
            // 0xFFFFFFF0 give an age of 21 ms.
            row.append(utc(snapshot.optLong("updated")
                    - ((snapshot.optLong("enetClock") - value.optLong(4)) & 0xffffffffL)))
                    .append(" conn#").append(value.optLong(1)).append(' ')
                    .append(kind(value.optLong(2)))
                    .append("; statsState=").append(value.optLong(5));
            // A cause is printed whenever one was recorded, and always for kinds 10 to 16, where
            // "unavailable" is itself informative.
            if (value.optLong(3) != 0
                    || (value.optLong(2) >= 10 && value.optLong(2) <= 16)) {
                row.append("; cause=").append(cause(value.optLong(3)));
            }
            // The disconnect code in word 18 is shown only for remote, client-called and delivered
            // disconnects.
            if (value.optLong(2) == 10 || value.optLong(2) == 12 || value.optLong(2) == 16) {
                row.append("; disconnect code=").append(value.optLong(18));
            }
            // A zero caller offset means none was captured.
            if (value.optLong(23) != 0) {
                row.append("; nativeCaller=+0x").append(Long.toHexString(value.optLong(23)));
            }
            // The loss word is a fraction of 65536 shown as a percentage, so 3277 becomes 5.00%.
            row.append("\n RTT=").append(value.optLong(6))
                    .append("ms variation=").append(value.optLong(7))
                    .append("ms lossEstimate=")
                    .append(String.format(Locale.US, "%.2f",
                            value.optLong(8) * 100.0 / 65536.0))
                    .append("% sent/lost=").append(value.optLong(9)).append('/')
                    .append(value.optLong(10))
                    .append(" inFlight=").append(value.optLong(11))
                    .append("B recvAge=").append(age(value.optLong(12)))
                    .append(" sendAge=").append(age(value.optLong(13)))
                    .append(" queues(sent/out1/out2 bits)=").append(value.optLong(17)).append('\n')
                    .append(" serviceGap=").append(value.optLong(19))
                    .append("ms maxGap=").append(value.optLong(20))
                    .append("ms serviceDuration=").append(value.optLong(21))
                    .append("ms requestedWait=").append(value.optLong(22))
                    .append("ms timeout(limit/minMs/maxMs)=")
                    .append(value.optLong(14)).append('/').append(value.optLong(15))
                    .append('/').append(value.optLong(16)).append("ms\n");
            rendered.add(row.toString());
            ordinarySample.add(unimportant);
        }
        // Character budget for the report; 300 characters are reserved for the closing notes
        // appended after the rows.
        final int maximumEvidenceLength = 8500;
        int evidenceLength = out.length();
        for (String row : rendered) evidenceLength += row.length();
        evidenceLength += 300;
        // Removes the oldest routine sample first, then the oldest row of any kind, and always
        // keeps at least one row, so disconnect and error rows go last.
        while (evidenceLength > maximumEvidenceLength && rendered.size() > 1) {
            int remove = ordinarySample.indexOf(Boolean.TRUE);
            if (remove < 0) remove = 0;
            evidenceLength -= rendered.remove(remove).length();
            ordinarySample.remove(remove);
        }
        for (String row : rendered) out.append(row);
        return out
                .append("These events do not reveal a server's private kick reason, TLS error, passwords or packet bodies.\n")
                .append("The last saved session may be stale. No disconnect event does not prove connection health. Samples and critical events have separate bounded retention.\n")
                .toString();
    }

    private static String utc(long value) {
        // A new formatter is created per call, so no SimpleDateFormat instance, which is not
        // thread-safe, is shared between callers.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(value));
    }

    static String report(Context context) {
        // Reads the last saved JSON; a missing file produces the "no native session" text.
        return format(StartupDiagnostics.read(context, FILE));
    }
}
