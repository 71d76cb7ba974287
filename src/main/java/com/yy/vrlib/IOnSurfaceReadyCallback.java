package com.yy.vrlib;

import android.graphics.SurfaceTexture;
import android.view.Surface;

public interface IOnSurfaceReadyCallback {

    /**
     * we need a surface texture.
     *
     * @param surfaceTexture surface texture.
     */
    void onSurfaceTextureReady(SurfaceTexture surfaceTexture);


    /**
     * Called with the Surface when it is ready to receive frames.
     */
    void onSurfaceReady(Surface surface);


}
