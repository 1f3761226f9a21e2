/*
 * Stand-in for the game's own activity, which lives outside this repository. It shows the game
 * surface stand-in and, once its first resume has completed, reports the game initialized.
 */
package com.mirivia.growtopia;

import android.app.Activity;
import android.os.Bundle;

import com.mirivia.growtopia.gtps.StartupDiagnostics;

public class Main extends Activity {
    private boolean reported;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(new AppGLSurfaceView(this));
    }

    @Override protected void onPostResume() {
        super.onPostResume();
        if (reported) return;
        reported = true;
        StartupDiagnostics.ready(this);
    }
}
