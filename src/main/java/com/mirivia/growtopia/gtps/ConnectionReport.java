/*
 * Records Android default-network changes and game-activity pauses and resumes into a bounded JSON
 * log, and turns that log into a plain-text connection report. start runs once per process. It
 * creates a background handler thread, and all event recording, network callbacks and saves run on
 * that thread, so the session fields are only changed there. Each event goes into a list of at
 * most 32 entries, and writes are debounced to one per second. report reads the saved file rather
 * than the live fields, so it works without start and may show an earlier session. It combines
 * device info, crash history, native metrics, the current network and the saved events.
 */
package com.mirivia.growtopia.gtps;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/** Bounded Android network-lifecycle diagnostics for disconnects, not packet proof. */
public final class ConnectionReport {
    /**
     * Written by save and read back by report.
     */
    private static final String FILE = "gtps-connection-events.json";
    /**
     * Cap on kept events; the oldest is dropped first, and report prints no more than this many.
     */
    private static final int MAX_EVENTS = 32;
    private static Context app;
    /**
     * elapsedRealtime at start; event times are whole seconds since then, so wall-clock changes
     * don't affect them.
     */
    private static long started;
    private static Handler worker;
    private static JSONObject session;
    private static JSONArray events;
    /**
     * The default network being followed; callbacks about any other network are ignored, and it is
     * null after a loss.
     */
    private static Network current;
    /**
     * Last summaries logged, so identical repeats are skipped; cleared when the network changes so
     * the next summary is always recorded.
     */
    private static String capabilities = "";
    private static String privateDns = "";
    /**
     * Counts onAvailable for a different network while one is still current; a network arriving
     * after a loss isn't counted, because current is then null.
     */
    private static int changes;
    private static int losses;
    /**
     * True while a save is queued, so a burst of events within one second causes a single write.
     */
    private static boolean savePending;
    /**
     * Copies the counters and event list into the session object and writes the whole JSON; it
     * runs on the worker, like event, so it never races with it.
     */
    private static final Runnable save = new Runnable() { @Override public void run() {
        savePending = false;
        try {
            session.put("events", events);
            session.put("changes", changes);
            session.put("losses", losses);
            session.put("updated", System.currentTimeMillis());
            StartupDiagnostics.write(app, FILE, session.toString());
        } catch (Exception ignored) {}
    }};

    public static synchronized void start(Application application) {
        // Later calls return here; synchronized keeps two concurrent first calls from creating two
        // threads.
        if (worker != null) return;
        app = application;
        started = SystemClock.elapsedRealtime();
        HandlerThread thread = new HandlerThread("GTPS-network-events", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        worker = new Handler(thread.getLooper());
        // Setup and registration run on the worker, and the callback is registered with the worker
        // handler, so every event call happens on that thread.
        worker.post(new Runnable() { @Override public void run() {
            session = new JSONObject(); events = new JSONArray();
            try { session.put("started", System.currentTimeMillis()); } catch (Exception ignored) {}
            event("Game process started");
            ConnectivityManager manager = (ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE);
            try {
                manager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                    @Override public void onAvailable(Network network) {
                        // Example: with network A current, onAvailable(B) adds 1 to changes, while
                        // a repeated onAvailable(A) adds nothing.
                        if (current != null && !current.equals(network)) changes++;
                        current = network; capabilities = ""; privateDns = ""; event("Default network available");
                    }
                    @Override public void onLost(Network network) {
                        // Only loss of the followed network counts; a late loss report for a
                        // network already replaced is ignored.
                        if (network.equals(current)) {
                            losses++; current = null; capabilities = ""; privateDns = "";
                            event("Default network lost");
                        }
                    }
                    @Override public void onCapabilitiesChanged(Network network, NetworkCapabilities nc) {
                        if (!network.equals(current)) return;
                        String summary = describe(nc);
                        if (!summary.equals(capabilities)) { capabilities = summary; event(summary); }
                    }
                    @Override public void onLinkPropertiesChanged(Network network, LinkProperties properties) {
                        if (!network.equals(current) || Build.VERSION.SDK_INT < 28) return;
                        String summary = "Private DNS active=" + Api28.privateDns(properties);
                        if (!summary.equals(privateDns)) { privateDns = summary; event(summary); }
                    }
                }, worker);
            } catch (Exception e) { event("Network observation unavailable: " + e.getClass().getSimpleName()); }
        }});
        // These callbacks run on the main thread; note posts to the worker so the event list stays
        // single-threaded, and only the game's activity class is logged.
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity a, Bundle b) {}
            @Override public void onActivityStarted(Activity a) {}
            @Override public void onActivityResumed(Activity a) { note(a, "Game activity resumed"); }
            @Override public void onActivityPaused(Activity a) { note(a, "Game activity paused"); }
            @Override public void onActivityStopped(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            @Override public void onActivityDestroyed(Activity a) {}
            private void note(Activity activity, final String text) {
                if (!"com.mirivia.growtopia.Main".equals(activity.getClass().getName())) return;
                worker.post(new Runnable() { @Override public void run() { event(text); } });
            }
        });
    }

    private static void event(String text) {
        try {
            // Example: with 32 stored, the 33rd event removes index 0 before appending.
            if (events.length() >= MAX_EVENTS) events.remove(0);
            JSONObject object = new JSONObject();
            // Integer division truncates, so an event 1.9 s after start shows as +1s.
            object.put("seconds", (SystemClock.elapsedRealtime() - started) / 1000);
            object.put("event", text);
            events.put(object);
            // The first event after a save schedules the next save one second later; events within
            // that second share it.
            if (!savePending) { savePending = true; worker.postDelayed(save, 1000); }
        } catch (Exception ignored) {}
    }

    /**
     * Builds the one-line summary used both in events and in report, and comparing these strings
     * is how unchanged updates are filtered. A transport outside the four checked shows as
     * Transport=[], and metered is the negation of NOT_METERED.
     */
    static String describe(NetworkCapabilities nc) {
        if (nc == null) return "No active network capabilities";
        ArrayList<String> transports = new ArrayList<String>();
        if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) transports.add("Wi-Fi");
        if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) transports.add("cellular");
        if (nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) transports.add("Ethernet");
        if (nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) transports.add("VPN");
        return "Transport=" + transports
            + "; internet=" + nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            + "; Android-validated=" + nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            + "; metered=" + !nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
    }

    public static String report(Context context) {
        StringBuilder out = new StringBuilder(StartupDiagnostics.device(context));
        out.append("\n\n").append(CrashHistory.report(context));
        out.append(NativeEnetMetrics.report(context));
        out.append("\n\nAndroid network observations; not game packet capture.\n");
        out.append("These Android events do not measure game RTT/loss. No TCP/TLS handshake or login success is inferred.\n");
        out.append("Android-validated means Android's internet check, not GTPS reachability.\n");
        // Any failure querying the live network is reported by exception class, and the rest of
        // the report still follows.
        try {
            ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network active = manager.getActiveNetwork();
            out.append("\nNow: ").append(describe(manager.getNetworkCapabilities(active)));
            PowerManager power = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            out.append("\nPower saver=").append(power.isPowerSaveMode());
            // Link properties are read only when there is an active network, and from API 28.
            if (active != null && Build.VERSION.SDK_INT >= 28) {
                LinkProperties properties = manager.getLinkProperties(active);
                if (properties != null) out.append("\nPrivate DNS active=").append(Api28.privateDns(properties));
            }
        } catch (Exception e) {
            out.append("\nCurrent network unavailable: ").append(e.getClass().getSimpleName());
        }
        JSONObject saved = StartupDiagnostics.read(context, FILE);
        // No started key means no session has been saved yet.
        if (!saved.has("started")) {
            out.append("\n\nNo game-process network session has been recorded yet.");
        } else {
            out.append("\n\nLast recorded session started (UTC): ")
                .append(utc(saved.optLong("started")))
                .append("\nLast event saved (UTC): ")
                .append(utc(saved.optLong("updated")))
                .append("\nDefault network replacements=").append(saved.optInt("changes"))
                .append("; losses=").append(saved.optInt("losses"))
                .append("\nThis may be a previous session; no events does not prove a healthy connection.\n");
            JSONArray savedEvents = saved.optJSONArray("events");
            if (savedEvents != null) {
                // Prints at most MAX_EVENTS even if the file holds more, and skips entries that
                // are not objects.
                for (int i = 0; i < Math.min(MAX_EVENTS, savedEvents.length()); i++) {
                    JSONObject item = savedEvents.optJSONObject(i);
                    if (item != null) out.append("+").append(item.optLong("seconds")).append("s ")
                        .append(item.optString("event")).append('\n');
                }
            }
        }
        out.append("\nA network loss/switch or pause near a disconnect is evidence to investigate, not proof of its cause.\n");
        out.append("If a VPN is shown, compare one session with it off where your network permits.\n");
        out.append("Report whether actions delay or the server disconnects you, and the approximate time.\n");
        out.append("No passwords, account names, addresses, SSIDs or packet bodies are included.");
        // Caps the text at 64000 characters; anything beyond is cut off.
        return out.substring(0, Math.min(out.length(), 64000));
    }

    /**
     * A new formatter per call, always in UTC whatever the device zone; a missing time of 0 prints
     * as 1970-01-01 00:00:00.
     */
    private static String utc(long milliseconds) {
        SimpleDateFormat format =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(milliseconds));
    }

    /** Adds one best-effort launcher shortcut for the report activity. */
    public static void installShortcut(Context context) {
        // Any failure, including a missing ShortcutManager, is ignored, so a launch never fails
        // over the shortcut.
        try {
            ShortcutManager shortcuts =
                context.getSystemService(ShortcutManager.class);
            // Returns if a dynamic shortcut with this id already exists, so repeated calls add at
            // most one.
            for (ShortcutInfo old : shortcuts.getDynamicShortcuts()) {
                if ("gtps_connection_report".equals(old.getId())) return;
            }
            Intent intent = new Intent(context, ConnectionReportActivity.class)
                .setAction(Intent.ACTION_VIEW);
            ShortcutInfo.Builder shortcut = new ShortcutInfo.Builder(
                context, "gtps_connection_report")
                .setShortLabel("Connection report")
                .setLongLabel("Copy GTPS connection report")
                .setIntent(intent);
            // An icon id of 0 means the app declares none, so the shortcut is left without an
            // icon.
            if (context.getApplicationInfo().icon != 0) {
                shortcut.setIcon(Icon.createWithResource(context, context.getApplicationInfo().icon));
            }
            shortcuts.addDynamicShortcuts(Collections.singletonList(shortcut.build()));
        } catch (Exception ignored) {}
    }

    /**
     * Holds the isPrivateDnsActive call, which exists only from API 28; callers check SDK_INT
     * before using it.
     */
    private static class Api28 {
        static boolean privateDns(LinkProperties properties) {
            return properties.isPrivateDnsActive();
        }
    }
}
