package com.yy.vrlib.texture;

import android.graphics.Bitmap;

/**
 * A VR texture filled from a bitmap; an IBitmapProvider hands the bitmap over through Callback.
 */
public class MD360BitmapTexture {

    public interface Callback {
        void texture(Bitmap bitmap);
    }
}
