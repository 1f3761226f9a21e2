/*
 * Starts the game activity and watches its startup from here by polling the shared diagnostics
 * state on the main thread. Polling ends when the game reports ready, when a native failure is
 * recorded, or when its process disappears. onCreate either shows a failure found at once, resumes
 * polling an attempt already recorded when recreated with saved state, or calls launch. launch
 * records a new attempt through StartupDiagnostics.begin, starts the game and schedules check,
 * which reschedules itself every 750 ms. When check gives up it hands off to showFailure, which
 * stops polling and builds the copyable report. The polling flag and the queued poll are the
 * shared state that keeps these steps from overlapping.
 */
package com.mirivia.growtopia.gtps;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import org.json.JSONObject;

/**
 * Launches the game activity and polls the startup diagnostics, showing a
 * copyable startup report when the game fails to start or its process ends.
 */
public class BootstrapActivity extends Activity {
    /**
     * Bound to the main looper so check runs on the UI thread and can touch the views directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView title;
    private TextView detail;
    private Button retry;
    private Button copy;
    /**
     * Empty until showFailure fills it, and that text is what the Copy button places on the
     * clipboard.
     */
    private String report = "";
    /**
     * Start time of the attempt being watched, taken from the diagnostics state and passed to
     * StartupDiagnostics.failure on each native query.
     */
    private long started;
    /**
     * Wall-clock time of the last native failure query, used to query at most once per 1500 ms
     * while polls come every 750 ms; set to 0 in launch so the first check queries at once.
     */
    private long lastNativeQuery;
    /**
     * Cleared when watching ends, so a poll that is already queued returns without doing anything.
     */
    private boolean polling;
    /**
     * Consecutive checks in which the process list lacked the game process; eight in a row, about
     * 6 s at 750 ms spacing, count as the game having ended.
     */
    private int absentPolls;

    /**
     * A single Runnable instance, so removeCallbacks cancels exactly what post and postDelayed
     * queued.
     */
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            check();
        }
    };

    @Override protected void onCreate(Bundle state) {
        // Set before super.onCreate so the theme is in place before any view is created.
        applyTheme(this);
        super.onCreate(state);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(32, 40, 32, 32);
        root.setBackgroundColor(Color.rgb(245, 245, 245));

        title = new TextView(this);
        title.setTextSize(22);
        title.setTextColor(Color.BLACK);
        root.addView(title);

        ScrollView scroller = new ScrollView(this);
        detail = new TextView(this);
        detail.setTextSize(13);
        detail.setTextColor(Color.DKGRAY);
        detail.setTextIsSelectable(true);
        detail.setPadding(0, 24, 0, 24);
        scroller.addView(detail);
        // Width -1 (match parent), height 0 with weight 1, so the scroller takes all the space
        // left by the title and buttons.
        root.addView(scroller, new LinearLayout.LayoutParams(-1, 0, 1));

        copy = new Button(this);
        copy.setText("Copy startup report");
        root.addView(copy);

        retry = new Button(this);
        retry.setText("Try again");
        root.addView(retry);

        Button close = new Button(this);
        close.setText("Close");
        root.addView(close);
        setContentView(root);

        title.setText("Starting Growtopia GTPS\u2026");
        copy.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                ClipboardManager clipboard = (ClipboardManager)
                    getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText(
                    "Growtopia GTPS startup report", report));
                Toast.makeText(BootstrapActivity.this,
                    "Startup report copied", Toast.LENGTH_SHORT).show();
            }
        });
        retry.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) { launch(); }
        });
        close.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) { finish(); }
        });

        // optLong gives 0 when no attempt is recorded, and failure is only queried when started is
        // positive. A fresh creation (no saved state) launches a new attempt. A recreation during
        // a recorded attempt resumes polling it without starting the game again.
        JSONObject recordedState = StartupDiagnostics.state(this);
        long recorded = recordedState.optLong("started");
        String nativeReport = recorded > 0
            ? StartupDiagnostics.failure(this, recorded) : "";
        if (!nativeReport.isEmpty()) showFailure(nativeReport, recordedState);
        else if (state == null || recorded <= 0) launch();
        else {
            started = recorded;
            polling = true;
            // Posted without delay; lastNativeQuery is still 0 here, so the first check queries
            // the native failure at once.
            handler.post(poll);
        }
    }

    private void launch() {
        boolean foregroundGameAlive = false;
        // When the state says ready and a process named after the package is running, the game is
        // brought to front and this activity closes instead of starting a new attempt.
        if (StartupDiagnostics.state(this).optBoolean("ready")) {
            ActivityManager manager =
                (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes =
                manager.getRunningAppProcesses();
            if (processes != null) {
                for (ActivityManager.RunningAppProcessInfo process : processes) {
                    if (getPackageName().equals(process.processName)) {
                        foregroundGameAlive = true;
                        break;
                    }
                }
            }
        }
        if (foregroundGameAlive) {
            startActivity(gameIntent());
            finish();
            return;
        }
        StartupDiagnostics.begin(this);
        // Read after begin so started matches the attempt begun here.
        started = StartupDiagnostics.state(this).optLong("started");
        polling = true;
        // Counters reset so leftovers from an earlier attempt don't count toward this one.
        absentPolls = 0;
        lastNativeQuery = 0;
        title.setText("Starting Growtopia GTPS\u2026");
        detail.setText("Preparing the game.");
        // Hidden while an attempt runs; showFailure makes them visible again.
        retry.setVisibility(View.GONE);
        copy.setVisibility(View.GONE);
        try {
            startActivity(gameIntent());
            // Any queued poll is removed first, so a retry never leaves two polling chains
            // running.
            handler.removeCallbacks(poll);
            handler.postDelayed(poll, 500);
        } catch (Throwable e) {
            // If starting the game activity itself throws, the report shows the Java exception
            // instead of polling.
            showFailure(CrashLog.javaFailure(e), StartupDiagnostics.state(this));
        }
    }

    /**
     * Both activities call this before super.onCreate.
     */
    static void applyTheme(Activity activity) {
        activity.setTheme(android.R.style.Theme_Material_Light_NoActionBar);
    }

    /**
     * Targets the game activity by class name in this package. REORDER_TO_FRONT brings an existing
     * instance forward, and any data URI this activity received is passed on.
     */
    private Intent gameIntent() {
        Intent intent = new Intent();
        intent.setClassName(getPackageName(), "com.mirivia.growtopia.Main");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        if (getIntent() != null && getIntent().getData() != null)
            intent.setData(getIntent().getData());
        return intent;
    }

    /**
     * TRUE if a process named after the package runs with the expected pid (any pid when
     * expectedPid is 0), FALSE if none matches, null when the system returns no list.
     */
    private Boolean gameProcessAlive(int expectedPid) {
        ActivityManager manager =
            (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes =
            manager.getRunningAppProcesses();
        if (processes == null) return null; // Inconclusive.
        String pkg = getPackageName();
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            if (pkg.equals(info.processName)
                && (expectedPid == 0 || info.pid == expectedPid)) return true;
        }
        return false;
    }

    private void check() {
        // Returning without rescheduling ends the poll chain.
        if (!polling || isFinishing()) return;
        JSONObject state = StartupDiagnostics.state(this);
        long now = System.currentTimeMillis();
        String nativeReport = "";
        // Example: with polls at t, t+750 and t+1500, the native failure is queried at t and
        // t+1500 only.
        if (now - lastNativeQuery >= 1500) {
            lastNativeQuery = now;
            nativeReport = StartupDiagnostics.failure(this, started);
        }
        if (!nativeReport.isEmpty()) {
            showFailure(nativeReport, state);
            return;
        }
        Boolean gameAlive = gameProcessAlive(state.optInt("pid"));
        // The game reported ready, its state has gone at least 10 s without an update, and the
        // process is not known to be gone, so watching ends and this activity closes.
        if (state.optBoolean("ready") && now - state.optLong("updated") >= 10000
            && !Boolean.FALSE.equals(gameAlive)) {
            polling = false;
            finish();
            return;
        }
        detail.setText("Last startup stage: " + state.optString("stage"));
        if (Boolean.FALSE.equals(gameAlive)) {
            // Only consecutive FALSE results count; the eighth reports the end with the trace for
            // this session appended.
            if (++absentPolls >= 8) {
                String trace = StartupTrace.describe(
                    StartupDiagnostics.read(this, StartupTrace.FILE), state.optString("session"));
                showFailure("Game process ended. Android exit details are pending."
                    + trace, state);
                return;
            }
        } else absentPolls = 0; // An unknown (null) process state counts as alive.
        // Reached only on paths that keep watching; every return above ends the chain.
        handler.postDelayed(poll, 750);
    }

    private void showFailure(String message, JSONObject state) {
        // Stopping polling first keeps a queued poll from overwriting the report.
        polling = false;
        handler.removeCallbacks(poll);
        JSONObject error = StartupDiagnostics.read(this, "gtps-startup-error.json");
        String stage = state.optString("stage");
        // The error file's stage replaces the state's only if the error is no older than this
        // attempt and names a stage. Example: started=1000 with error time=900 keeps the state's
        // stage.
        boolean currentAttempt = error.optLong("time") >= state.optLong("started")
            && error.has("stage");
        if (currentAttempt) stage = error.optString("stage");
        report = StartupDiagnostics.device(this)
            + "\nLast startup stage: " + stage + "\n\n" + message;
        title.setText(state.optBoolean("ready")
            ? "Growtopia GTPS stopped" : "Growtopia GTPS startup report");
        detail.setText(report);
        retry.setVisibility(View.VISIBLE);
        copy.setVisibility(View.VISIBLE);
        // Also handed to StartupDiagnostics.write under a fixed file name.
        StartupDiagnostics.write(this, "gtps-startup-report.txt", report);
    }

    @Override protected void onDestroy() {
        // Drops pending polls so none run after destruction.
        handler.removeCallbacks(poll);
        super.onDestroy();
    }
}
