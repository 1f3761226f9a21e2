package com.mirivia.growtopia.gtps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirivia.growtopia.Main;

import java.util.ArrayList;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

/**
 * The program's start (mvn -B test -Dtest=Start): the launcher opens as the home screen would
 * open it, the host starts the game's process and activity when the launcher asks, and the
 * connection report opens through the shortcut the app published.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Start.LauncherProcess.class)
public class Start {
    static final int GAME_PID = 4242;

    @Test public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity launcher = launch(app).get();
        String screen = screen(launcher);
        System.out.println("Launcher:\n" + screen);
        Intent game = shadowOf(launcher).getNextStartedActivity();
        System.out.println("Launcher started " + game.getComponent().getClassName());
        startGameProcess(app);
        Robolectric.buildActivity(Main.class, game).setup();
        for (int poll = 0; poll < 40 && !launcher.isFinishing(); poll++) {
            poll();
            if (!screen(launcher).equals(screen)) {
                screen = screen(launcher);
                System.out.println("Launcher:\n" + screen);
            }
        }
        System.out.println("Launcher finished: " + launcher.isFinishing());
        System.out.println("Game state: " + StartupDiagnostics.state(app));
        System.out.println("Startup trace: " + StartupDiagnostics.read(app, StartupTrace.FILE));
        Intent shortcut = app.getSystemService(ShortcutManager.class).getDynamicShortcuts().get(0).getIntent();
        Activity report = Robolectric.buildActivity(ConnectionReportActivity.class, shortcut).setup().get();
        System.out.println("Connection report:\n" + screen(report));
    }

    /** Android names the launcher's process after its manifest entry before its Application starts. */
    public static class LauncherProcess extends StartupDiagnostics {
        @Override protected void attachBaseContext(Context base) {
            ShadowApplication.setProcessName(base.getPackageName() + ":gtps_boot");
            super.attachBaseContext(base);
        }
    }

    /** The home screen's launch of the app: its launcher intent. */
    static ActivityController<BootstrapActivity> launch(Application app) {
        return Robolectric.buildActivity(BootstrapActivity.class,
            app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
    }

    /**
     * What Android does when the launcher starts the game: a new process, listed as running, whose
     * Application is attached and created before the game activity.
     */
    static void startGameProcess(Application app) {
        ShadowApplication.setProcessName(app.getPackageName());
        ShadowProcess.setPid(GAME_PID);
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(
            app.getPackageName(), GAME_PID, null);
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(info));
        StartupDiagnostics process = new StartupDiagnostics();
        process.attachBaseContext(app.getBaseContext());
        process.onCreate();
        // The game's activities belong to the game process's Application.
        RuntimeEnvironment.application = process;
    }

    /** One launcher poll: 750 ms of the main looper and, since the launcher compares wall-clock
     * times that this host does not fake, of real time. */
    static void poll() throws InterruptedException {
        ShadowLooper.idleMainLooper(750, java.util.concurrent.TimeUnit.MILLISECONDS);
        Thread.sleep(750);
    }

    /** Waits, up to 5 s, for what the app's background threads do. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(50);
    }

    /** The first view that shows this text. */
    static View find(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    /** The visible text of an activity's screen, one view a line. */
    static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        texts(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
