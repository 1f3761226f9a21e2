/*
 * Feeds network callbacks and game-activity lifecycle changes into the recorder that
 * ConnectionReport registers, then checks the saved event list in its report. The test calls the
 * registered callback directly and moves the main looper clock two seconds to separate early and
 * late events. The final check relies on events being written together, one second after the first
 * pending event.
 */
package com.mirivia.growtopia.gtps;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.mirivia.growtopia.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class ConnectionReportTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test public void networkChangesAndGameLifecycleAreSavedAndReported() throws Exception {
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        // The callback is registered asynchronously, so the test waits until one exists and then
        // uses the first.
        Start.await(() -> !shadowOf(manager).getNetworkCallbacks().isEmpty());
        ConnectivityManager.NetworkCallback callback = shadowOf(manager).getNetworkCallbacks().iterator().next();
        Network wifi = ShadowNetwork.newInstance(1), cellular = ShadowNetwork.newInstance(2);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // No NOT_METERED or VALIDATED capability is added, so the report shows metered=true and
        // Android-validated=false.
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        callback.onAvailable(wifi);
        callback.onCapabilitiesChanged(wifi, capabilities);
        callback.onCapabilitiesChanged(wifi, capabilities);
        // Repeating the Wi-Fi capabilities and sending the cellular network's capabilities add no
        // Transport line: the expected report has exactly one.
        callback.onCapabilitiesChanged(cellular, capabilities);
        Robolectric.buildActivity(Main.class).setup().pause();
        // Two seconds pass on the main looper clock, so every event after this line is stamped
        // +2s.
        ShadowLooper.idleMainLooper(2, SECONDS);
        Start.await(() -> ConnectionReport.report(app).contains("Game activity paused"));
        callback.onAvailable(cellular);
        callback.onLost(wifi);
        // Cellular becomes available while Wi-Fi is up and then both are lost, yet the report
        // counts one replacement and one loss and lists one lost line.
        callback.onLost(cellular);
        // Events within a second share one write, a second after the first of them.
        Thread.sleep(200);
        // 200 ms after these events, their shared write has not happened yet.
        assertTrue(!ConnectionReport.report(app).contains("Default network lost"));
        ShadowLooper.idleMainLooper(1, SECONDS);
        Start.await(() -> ConnectionReport.report(app).contains("Default network lost"));
        String report = ConnectionReport.report(app);
        assertTrue(report, report.contains("\nDefault network replacements=1; losses=1\n"
            + "This may be a previous session; no events does not prove a healthy connection.\n"
            + "+0s Game process started\n+0s Default network available\n"
            + "+0s Transport=[Wi-Fi]; internet=true; Android-validated=false; metered=true\n"
            + "+0s Game activity resumed\n+0s Game activity paused\n"
            + "+2s Default network available\n+2s Default network lost\n\n"));
    }
}
