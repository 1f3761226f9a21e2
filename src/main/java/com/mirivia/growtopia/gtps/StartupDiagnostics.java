/*
 * Application subclass that installs a process-wide crash handler and keeps a small JSON
 * startup-state file recording how far a launch got. In the main process, attachBaseContext and
 * onCreate record stages and start connection reporting; a process whose name ends in ":gtps_boot"
 * gets only the crash handler and the shortcut. write and read are the atomic file helpers that
 * the other diagnostics classes share for their JSON files. Over a launch, begin, mark and ready
 * update the state file in that order.
 */
package com.mirivia.growtopia.gtps;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.util.AtomicFile;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;

public class StartupDiagnostics extends Application {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // The previous handler is captured before being replaced, so every crash is recorded first
        // and then still passed on to it.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        final Application app = this;
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable error) {
                CrashHistory.javaFailure(app, error);
                if (previous != null) {
                    previous.uncaughtException(thread, error);
                } else {
                    // Without a previous handler, the process is killed explicitly so it does not
                    // keep running after an uncaught exception.
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(1);
                }
            }
        });
        // The reporter process skips crash history and stage tracking.
        if (isReporterProcess(this)) return;
        CrashHistory.attach(this);
        mark(this, "Initializing Android providers");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (!isReporterProcess(this)) {
            mark(this, "Preparing game activity");
            ConnectionReport.start(this);
            NativeEnetMetrics.start(this);
        }
        // Runs in every process, including the reporter.
        ConnectionReport.installShortcut(this);
    }

    private static boolean isReporterProcess(Context context) {
        // Application.getProcessName requires API 28, which is why it sits in a nested class;
        // older versions find this process's name in the running process list.
        if (Build.VERSION.SDK_INT >= 28) return Api28.processName().endsWith(":gtps_boot");
        ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pid == android.os.Process.myPid()) return process.processName.endsWith(":gtps_boot");
            }
        }
        return false;
    }

    private static class Api28 {
        static String processName() { return Application.getProcessName(); }
    }

    private static AtomicFile file(Context context, String name) {
        return new AtomicFile(new File(context.getFilesDir(), name));
    }

    static void write(Context context, String name, String value) {
        // AtomicFile writes to a separate stream and replaces the base file only on finishWrite,
        // so readers see either the old content or the new content, never a partial file.
        // failWrite discards the partial write, and errors are logged, never thrown.
        AtomicFile target = file(context, name);
        FileOutputStream output = null;
        try {
            output = target.startWrite();
            output.write(value.getBytes("UTF-8"));
            target.finishWrite(output);
        } catch (Throwable error) {
            if (output != null) target.failWrite(output);
            Log.e("GTPS_STARTUP", "Cannot save startup state", error);
        }
    }

    static JSONObject read(Context context, String name) {
        try {
            // Files over 256 KiB are ignored; a missing, oversized or malformed file yields an
            // empty object, so callers never receive null.
            if (file(context, name).getBaseFile().length() > 256 * 1024) return new JSONObject();
            return new JSONObject(new String(Files.readAllBytes(file(context, name).getBaseFile().toPath()), "UTF-8"));
        } catch (Throwable ignored) {
            return new JSONObject();
        }
    }


    public static JSONObject state(Context context) {
        return read(context, "gtps-startup-state.json");
    }

    public static void begin(Context context) {
        try {
            // capture's result decides whether the earlier error and report files are deleted for
            // this launch.
            boolean enabled = CrashHistory.capture(context);
            JSONObject value = new JSONObject();
            value.put("started", System.currentTimeMillis());
            value.put("session", CrashLog.id());
            value.put("pid", 0);
            value.put("reserved_elapsed", SystemClock.elapsedRealtime());
            value.put("stage", "Starting game process");
            // The state starts out not ready, and ready() later flips it.
            value.put("ready", false);
            write(context, "gtps-startup-state.json", value.toString());
            CrashHistory.bind(context, value);
            if (enabled) {
                file(context, "gtps-startup-error.json").delete();
                file(context, "gtps-startup-report.txt").delete();
            }
        } catch (Throwable error) {
            Log.e("GTPS_STARTUP", "Cannot start report", error);
        }
    }

    public static void mark(Context context, String stage) {
        try {
            // Read-modify-write: if the state file is missing or unreadable, the stage still gets
            // a start time and ready=false.
            JSONObject value = state(context);
            if (!value.has("started")) {
                value.put("started", System.currentTimeMillis());
                value.put("ready", false);
            }
            value.put("stage", stage);
            value.put("updated", System.currentTimeMillis());
            write(context, "gtps-startup-state.json", value.toString());
            Log.i("GTPS_STARTUP", stage);
        } catch (Throwable error) {
            Log.e("GTPS_STARTUP", "Cannot record stage", error);
        }
    }

    public static void ready(Context context) {
        try {
            JSONObject value = state(context);
            value.put("ready", true);
            value.put("stage", "Game activity initialized");
            value.put("updated", System.currentTimeMillis());
            write(context, "gtps-startup-state.json", value.toString());
            CrashHistory.bind(context, value);
            // observeFrame acts only when the context is an Activity.
            StartupTrace.observeFrame(context);
        } catch (Throwable ignored) {
        }
    }

    public static String device(Context context) {
        String version = "version unavailable";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception ignored) {
        }
        return "Growtopia GTPS " + version + "\nDevice: " + Build.MANUFACTURER + " "
                + Build.MODEL + "\nAndroid: " + Build.VERSION.RELEASE + " (API "
                + Build.VERSION.SDK_INT + ")\nABIs: "
                + java.util.Arrays.toString(Build.SUPPORTED_ABIS)
                + "\nPackage: " + context.getPackageName();
    }

    public static String failure(Context context, long failedSession) {
        return CrashHistory.latest(context, failedSession);
    }
}
