/*
 * Checks that one session's startup trace collects all six stage flags. Building Main supplies the
 * game surface and frame. The sampling and connection stages follow once the sampler reads a
 * snapshot with a connect attempt and a connected event. The trace is read through
 * StartupDiagnostics from StartupTrace.FILE and must carry the session that was current before the
 * activity started.
 */
package com.mirivia.growtopia.gtps;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.mirivia.growtopia.Main;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LaunchTraceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After public void removeInputs() {
        NativeEnetMetricsTest.removeInputs();
    }

    @Test public void readyFrameSamplerAndConnectionMarkTheSessionsTrace() throws Exception {
        String session = StartupDiagnostics.state(app).getString("session");
        Robolectric.buildActivity(Main.class).setup();
        ShadowLooper.idleMainLooper();
        // Record kinds 1 and 2 are the connect attempt and the connected event, as the other ENet
        // tests show.
        NativeEnetMetricsTest.input("GTPS_ENET_SNAPSHOT", NativeEnetMetricsTest.snapshot(1,
            NativeEnetMetricsTest.record(1, 1), NativeEnetMetricsTest.record(2, 2)));
        ShadowLooper.idleMainLooper(1, SECONDS);
        // 63 has the low six bits set; the equality below checks that these six flags together
        // make exactly that value.
        Start.await(() -> StartupDiagnostics.read(app, StartupTrace.FILE).optInt("bits") == 63);
        JSONObject trace = StartupDiagnostics.read(app, StartupTrace.FILE);
        assertEquals(session, trace.getString("session"));
        assertEquals(StartupTrace.SURFACE | StartupTrace.FRAME | StartupTrace.SAMPLING | StartupTrace.SAMPLED
            | StartupTrace.CONNECTING | StartupTrace.CONNECTED, trace.getInt("bits"));
    }
}
