/*
 * Stand-in for the game's GL surface view, which lives outside this repository. Its holder hands
 * out a valid Surface, as the game's does once its GL surface exists.
 */
package com.mirivia.growtopia;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.lang.reflect.Proxy;

public class AppGLSurfaceView extends SurfaceView {
    private final Surface surface = new Surface(new SurfaceTexture(0));

    public AppGLSurfaceView(Context context) {
        super(context);
    }

    @Override public SurfaceHolder getHolder() {
        final SurfaceHolder holder = super.getHolder();
        return (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
            new Class<?>[] {SurfaceHolder.class}, (proxy, method, arguments) ->
                method.getName().equals("getSurface") ? surface : method.invoke(holder, arguments));
    }
}
