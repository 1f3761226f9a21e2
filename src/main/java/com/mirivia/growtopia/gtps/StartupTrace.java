/*
 * Records which observable launch milestones were reached as bit flags in a session-tagged JSON
 * file, and turns those flags into a short text summary. begin must run first, because until it
 * creates the in-memory record, observed ignores every bit. Bits arrive both from the main thread
 * through observeFrame and from the ENet sampler thread, so begin and observed share the record
 * under the class lock. observeFrame finds the game SurfaceView and copies one pixel with
 * PixelCopy to confirm that a frame buffer exists.
 */
package com.mirivia.growtopia.gtps;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

/** Tracks whether a launch reached the observable game stages. */
final class StartupTrace {
    static final String FILE = "gtps-startup-trace.json";
    /**
     * Each constant is a single bit, so milestones combine with OR in the stored bits field.
     */
    static final int SURFACE = 1;
    static final int FRAME = 2;
    static final int SAMPLING = 4;
    static final int SAMPLED = 8;
    static final int CONNECTING = 16;
    static final int CONNECTED = 32;

    private static JSONObject current;

    static synchronized void begin(Context context, String session) {
        try {
            current = new JSONObject();
            current.put("session", session);
            current.put("build", context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName);
            current.put("bits", 0);
            StartupDiagnostics.write(context, FILE, current.toString());
        } catch (Exception ignored) {}
    }

    static synchronized void observed(Context context, int bit) {
        // Bits that are already set return early, so the file is rewritten only when a new
        // milestone appears.
        if (current == null || (current.optInt("bits") & bit) == bit) return;
        try {
            current.put("bits", current.optInt("bits") | bit);
            StartupDiagnostics.write(context, FILE, current.toString());
        } catch (Exception ignored) {}
    }

    static String describe(JSONObject state, String session) {
        // An empty or different session yields no text, so a trace from an older launch is never
        // reported as the current one.
        if (session.isEmpty() || !session.equals(state.optString("session"))) return "";
        int bits = state.optInt("bits");
        // Each line reports the stronger of a pair: FRAME over SURFACE, SAMPLED over SAMPLING, and
        // CONNECTED over CONNECTING.
        return "\nLaunch build: " + state.optString("build", "unknown")
                + "\nGame frame: " + ((bits & FRAME) != 0 ? "buffer observed"
                : (bits & SURFACE) != 0 ? "surface valid, buffer unconfirmed" : "unconfirmed")
                + "\nFirst metrics sample: " + ((bits & SAMPLED) != 0 ? "returned"
                : (bits & SAMPLING) != 0 ? "entered, return unconfirmed" : "unconfirmed")
                + "\nENet: " + ((bits & CONNECTED) != 0 ? "connected event observed"
                : (bits & CONNECTING) != 0 ? "connect attempt observed" : "unconfirmed");
    }

    private static SurfaceView gameSurface(View view) {
        // Depth-first search that matches the exact class name and returns the first match.
        if (view instanceof SurfaceView && view.getClass().getName()
                .equals("com.mirivia.growtopia.AppGLSurfaceView")) {
            return (SurfaceView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); ++i) {
                SurfaceView result = gameSurface(group.getChildAt(i));
                if (result != null) return result;
            }
        }
        return null;
    }

    static void observeFrame(Context context) {
        if (!(context instanceof Activity)) return;
        final Activity activity = (Activity) context;
        final SurfaceView surface = gameSurface(activity.getWindow().getDecorView());
        if (surface == null) return;
        final Handler main = new Handler(Looper.getMainLooper());
        main.post(new Runnable() {
            int attempts;
            void retry() {
                // The delay is 100 ms shifted by the attempt count and capped at 1500 ms, giving
                // 200, 400, 800, then 1500 ms; after the eighth run no further retry is queued.
                if (attempts < 8) main.postDelayed(this, Math.min(1500L, 100L << attempts));
            }
            @Override public void run() {
                if (activity.isFinishing() || activity.isDestroyed()) return;
                ++attempts;
                // An invalid surface has no buffer to copy yet, so the probe waits and tries
                // again.
                if (!surface.getHolder().getSurface().isValid()) { retry(); return; }
                observed(context, SURFACE);
                final Bitmap probe = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                try {
                    // A 1x1 copy of the top-left pixel is enough to show the surface has produced
                    // content; the pixel value itself is never examined.
                    PixelCopy.request(surface, new Rect(0, 0, 1, 1), probe,
                            result -> {
                                probe.recycle();
                                if (result == PixelCopy.SUCCESS) observed(context, FRAME);
                                else if (result == PixelCopy.ERROR_TIMEOUT
                                        || result == PixelCopy.ERROR_SOURCE_NO_DATA) {
                                    retry();
                                }
                            }, main);
                } catch (IllegalArgumentException rejected) {
                    // A rejected request frees the probe bitmap here, because the callback will
                    // not run.
                    probe.recycle();
                    retry();
                }
            }
        });
    }
}
