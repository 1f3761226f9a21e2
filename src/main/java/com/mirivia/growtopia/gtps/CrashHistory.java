/*
 * Keeps a local history of crashes and process exits for the app under the files directory, and
 * renders it as text. attach runs at startup: it reuses or begins a diagnostics session, stamps
 * this process into the startup state, binds that session into the log, and on Android 11+ stores
 * the session id as the process state summary. javaFailure records an uncaught Java exception both
 * as a log event and as a separate error marker file. capture later merges that marker and Android
 * historical exit records into the log, pairing each exit with the summary it carried. latest and
 * report run capture, load the log and format events through describe, walking from the end of the
 * list.
 */
package com.mirivia.growtopia.gtps;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;
import android.os.Process;
import android.os.SystemClock;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

final class CrashHistory {
    static void attach(Context app) {
        try {
            JSONObject state = StartupDiagnostics.state(app);
            int pid = Process.myPid();
            // When pendingSession rejects the stored session, pid and reservation time against the
            // current elapsed realtime, a new session is begun and the state is reread, so the
            // writes below go into the new state.
            if (!CrashLog.pendingSession(state.optString("session"), state.optInt("pid"),
                    state.optLong("reserved_elapsed"), SystemClock.elapsedRealtime())) {
                StartupDiagnostics.begin(app);
                state = StartupDiagnostics.state(app);
            }
            // The pid and the elapsed realtime at process start are written back to the state file
            // before bind, so the bound session and the file agree on which process owns them.
            state.put("pid", pid);
            state.put("process_started_elapsed", Process.getStartElapsedRealtime());
            StartupDiagnostics.write(app, "gtps-startup-state.json", state.toString());
            bind(app, state);
            StartupTrace.begin(app, state.optString("session"));
            if (Build.VERSION.SDK_INT >= 30) {
                // The session id stored here comes back later from getProcessStateSummary on this
                // process's exit record, which capture hands to associate.
                Api30.summary(app, state.optString("session"));
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Copies the session id, start time, pid and ready flag from the startup state into the log's
     * session entry through an update callback.
     */
    static void bind(Context app, final JSONObject state) {
        CrashLog.update(app.getFilesDir(), new CrashLog.Edit() {
            public void apply(CrashLog.Data data) {
                data.bind(state.optString("session"), state.optLong("started"),
                        state.optInt("pid"), state.optBoolean("ready"));
            }
        });
    }

    static void javaFailure(Context app, Throwable t) {
        try {
            final JSONObject state = StartupDiagnostics.state(app);
            final long now = System.currentTimeMillis();
            final int pid = Process.myPid();
            // The report is built once, outside the edit, so the log event and the marker file
            // carry the same text.
            final String report = CrashLog.javaFailure(t);
            CrashLog.update(app.getFilesDir(), new CrashLog.Edit() {
                public void apply(CrashLog.Data data) {
                    // The id has the form "java:<millis>:<pid>", for example "java:1000:42";
                    // REASON_CRASH and 0 fill the reason and status slots that exit records also
                    // fill.
                    CrashLog.Event event = new CrashLog.Event("java:" + now + ":" + pid, now, pid,
                            ApplicationExitInfo.REASON_CRASH, 0, "Java uncaught exception", report);
                    CrashLog.Session session = data.session(state.optString("session"));
                    // The event is tied to the logged session only when that session records this
                    // pid, so a crash in a later process is not linked to an earlier session.
                    if (session != null && session.pid == pid) {
                        event.session = session.id;
                        event.association = "handler session identity";
                    }
                    data.add(event);
                }
            });
            JSONObject marker = new JSONObject();
            marker.put("time", now);
            marker.put("pid", pid);
            // The session is left empty when the stored pid is another process's, matching the
            // check made for the log event above.
            marker.put("session", state.optInt("pid") == pid ? state.optString("session") : "");
            marker.put("stage", state.optString("stage"));
            // The sanitized flag tells capture that the report came from CrashLog.javaFailure, so
            // capture only cuts it to 5000 characters instead of passing it through
            // CrashLog.legacy.
            marker.put("sanitized", true);
            marker.put("report", report);
            StartupDiagnostics.write(app, "gtps-startup-error.json", marker.toString());
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns the result of CrashLog.update, which report reads as whether the history was updated
     * on this call.
     */
    static boolean capture(Context app) {
        final JSONObject legacy = StartupDiagnostics.read(app, "gtps-startup-error.json");
        final ArrayList<CrashLog.Event> exits = new ArrayList<CrashLog.Event>();
        final ArrayList<byte[]> summaries = new ArrayList<byte[]>();
        if (Build.VERSION.SDK_INT >= 30) {
            try {
                Api30.collect(app, exits, summaries);
            } catch (Throwable ignored) {
            }
        }
        // The trace file is read only when there are exit records to annotate.
        final JSONObject trace = exits.isEmpty() ? new JSONObject()
                : StartupDiagnostics.read(app, StartupTrace.FILE);
        return CrashLog.update(app.getFilesDir(), new CrashLog.Edit() {
            public void apply(CrashLog.Data data) {
                // The marker counts only when it has a positive time and a report key.
                if (legacy.optLong("time") > 0L && legacy.has("report")) {
                    long t = legacy.optLong("time");
                    int pid = legacy.optInt("pid");
                    String report = legacy.optBoolean("sanitized")
                            ? CrashLog.limit(legacy.optString("report"), CrashLog.DETAIL)
                            : CrashLog.legacy(legacy.optString("report"));
                    // This builds the same id javaFailure gives the same crash time and pid.
                    // Unlike javaFailure, it links the session without comparing pids.
                    CrashLog.Event event = new CrashLog.Event("java:" + t + ":" + pid, t, pid,
                            ApplicationExitInfo.REASON_CRASH, 0, "Java uncaught exception", report);
                    CrashLog.Session session = data.session(legacy.optString("session"));
                    if (session != null) {
                        event.session = session.id;
                        event.association = "handler session identity";
                    }
                    data.add(event);
                }
                // collect adds to exits and summaries in step, so index i pairs each exit event with
                // its own summary bytes.
                for (int i = 0; i < exits.size(); i++) {
                    CrashLog.Event event = exits.get(i);
                    data.associate(event, summaries.get(i));
                    String trail = StartupTrace.describe(trace, event.session);
                    // The session trail goes before the exit detail; the joined text is cut to
                    // 5000 characters and then trimmed.
                    event.detail = CrashLog.limit(trail + "\n" + event.detail, CrashLog.DETAIL).trim();
                    data.add(event);
                }
            }
        });
    }

    /**
     * Returns the description of the last-listed event at or after since, or "" if none. When the
     * active session id is 32 lowercase hex characters, only that session's events count. Any
     * other value, such as an empty one, fails the match and turns the session filter off.
     */
    static String latest(Context app, long since) {
        capture(app);
        CrashLog.Data data = CrashLog.load(app.getFilesDir());
        String active = StartupDiagnostics.state(app).optString("session");
        for (int i = data.events.size() - 1; i >= 0; i--) {
            CrashLog.Event event = data.events.get(i);
            if (event.time < since) {
                continue;
            }
            if (active.matches("[a-f0-9]{32}") && !active.equals(event.session)) {
                continue;
            }
            return describe(data, event);
        }
        return "";
    }

    /**
     * Builds a header whose notes depend on the SDK level and on whether capture succeeded, then
     * lists every stored event from the end of the list to the start.
     */
    static String report(Context app) {
        boolean fresh = capture(app);
        CrashLog.Data data = CrashLog.load(app.getFilesDir());
        StringBuilder out = new StringBuilder("Crash history (local, at most 8 records)\n");
        out.append("Java class/method frames omit exception messages and file names. Native frames omit paths, symbols, abort text, memory and logs.\n");
        if (Build.VERSION.SDK_INT < 30) {
            out.append("Android 8\u201310: historical native crashes, ANRs and low-memory reasons are unavailable through this API. An unfinished session alone is not proof of a crash.\n");
        } else {
            out.append("Android exit records may be delayed or unavailable; no record does not prove a healthy session. Low-memory and signal exits are labeled separately from crashes.\n");
        }
        if (Build.VERSION.SDK_INT == 30) {
            out.append("Android 11: native reason/status may be available; native tombstone frames require Android 12+.\n");
        }
        if (!fresh) {
            out.append("History update unavailable; previously saved records follow.\n");
        }
        if (data.events.isEmpty()) {
            out.append("No crash/exit evidence recorded.\n");
        }
        for (int i = data.events.size() - 1; i >= 0; i--) {
            CrashLog.Event event = data.events.get(i);
            out.append('\n').append(describe(data, event)).append('\n');
        }
        return out.toString();
    }

    static String describe(CrashLog.Data data, CrashLog.Event event) {
        // The date format is created on each call and set to UTC, so the printed time does not
        // depend on the device zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        CrashLog.Session session = data.session(event.session);
        StringBuilder out = new StringBuilder();
        out.append("UTC: ").append(format.format(new Date(event.time))).append('\n');
        out.append("Evidence: ").append(event.kind).append('\n');
        out.append("Reason/status: ").append(event.reason).append('/').append(event.status).append('\n');
        out.append("Session: ").append(event.session).append(" (").append(event.association).append(')');
        // A session id with no matching log session prints an unknown phase rather than the ready
        // flag.
        out.append(session == null ? "\nSession phase: unknown"
                : "\nSession had initialized game activity: " + session.ready);
        out.append('\n').append(event.detail);
        return out.toString();
    }

    /**
     * Holds the calls that need API 30; callers check SDK_INT before using it.
     */
    private static class Api30 {
        static void summary(Context context, String session) throws Exception {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // The summary is the ASCII text "GTPSCRASH1|" followed by the session id, e.g.
            // "GTPSCRASH1|abc" for session "abc".
            manager.setProcessStateSummary((CrashLog.HEADER + session).getBytes("US-ASCII"));
        }

        static void collect(Context context, ArrayList<CrashLog.Event> output,
                ArrayList<byte[]> summaries) throws Exception {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // A pid of 0 asks for exit records from all of this package's processes, at most 16.
            List<ApplicationExitInfo> records = manager.getHistoricalProcessExitReasons(
                    context.getPackageName(), 0, 16);
            int traces = 0;
            for (ApplicationExitInfo record : records) {
                // Records from other processes of the package, and those CrashLog.retain rejects
                // by reason and status, are skipped.
                if (!context.getPackageName().equals(record.getProcessName())
                        || !CrashLog.retain(record.getReason(), record.getStatus())) {
                    continue;
                }
                String detail = CrashLog.reason(record.getReason());
                if (record.getReason() == ApplicationExitInfo.REASON_CRASH_NATIVE) {
                    detail += "\nNative tombstone frames unavailable.";
                    // Parse at most two native tombstones per pass.
                    if (Build.VERSION.SDK_INT >= 31 && traces++ < 2) {
                        try {
                            String trace = Api31.trace(record);
                            if (!trace.isEmpty()) {
                                detail = CrashLog.reason(record.getReason()) + "\n" + trace;
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                }
                // The id joins timestamp, pid, reason and status, so an exit record read on
                // several passes gets the same id each time.
                output.add(new CrashLog.Event("os:" + record.getTimestamp() + ":" + record.getPid()
                        + ":" + record.getReason() + ":" + record.getStatus(),
                        record.getTimestamp(), record.getPid(), record.getReason(), record.getStatus(),
                        "Android historical process exit", detail));
                // getProcessStateSummary returns null for a process that never set a summary, and
                // that value is passed on to associate as it is.
                summaries.add(record.getProcessStateSummary());
            }
        }
    }

    /**
     * Holds the trace call that needs API 31.
     */
    private static class Api31 {
        static String trace(ApplicationExitInfo record) throws Exception {
            // No trace stream means an empty string, and the caller keeps its default detail. The
            // finally block closes the stream even when parsing throws.
            InputStream raw = record.getTraceInputStream();
            if (raw == null) {
                return "";
            }
            try {
                return CrashLog.tombstone(CrashLog.bounded(raw));
            } finally {
                raw.close();
            }
        }
    }
}
