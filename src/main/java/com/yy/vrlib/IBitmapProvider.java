package com.yy.vrlib;

import com.yy.vrlib.texture.MD360BitmapTexture;

/**
 * Interface. Describe the behavior that have bitmaps to provide.
 */
public interface IBitmapProvider {
    /**
     * notice the caller the bitmap is ready.
     *
     * @param callback callback
     */
    void onProvideBitmap(MD360BitmapTexture.Callback callback);
}
