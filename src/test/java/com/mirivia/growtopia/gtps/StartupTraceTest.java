/*
 * Checks that StartupTrace.describe reports a JSON trace only for the session it is asked about,
 * and that each report line names the stronger of its two stage bits.
 */
package com.mirivia.growtopia.gtps;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

public class StartupTraceTest {
    @Test public void describeGivesTheStrongerBitOfEachPairForItsSessionOnly() throws Exception {
        JSONObject trace = new JSONObject().put("session", "a").put("build", "1.0")
            .put("bits", StartupTrace.SURFACE | StartupTrace.SAMPLING | StartupTrace.SAMPLED | StartupTrace.CONNECTING);
        // A trace from another session gives an empty string, as does an empty trace asked about
        // the empty session.
        assertEquals("", StartupTrace.describe(trace, "b"));
        assertEquals("", StartupTrace.describe(new JSONObject(), ""));
        // Both sampling bits are set and the line reads returned, so SAMPLED wins; SURFACE without
        // FRAME leaves the buffer unconfirmed.
        assertEquals("\nLaunch build: 1.0\nGame frame: surface valid, buffer unconfirmed"
            + "\nFirst metrics sample: returned\nENet: connect attempt observed", StartupTrace.describe(trace, "a"));
        // With FRAME and CONNECTED only, the buffer line and connected event show, and no sampling
        // bit means unconfirmed.
        trace.put("bits", StartupTrace.FRAME | StartupTrace.CONNECTED);
        assertEquals("\nLaunch build: 1.0\nGame frame: buffer observed"
            + "\nFirst metrics sample: unconfirmed\nENet: connected event observed", StartupTrace.describe(trace, "a"));
    }
}
