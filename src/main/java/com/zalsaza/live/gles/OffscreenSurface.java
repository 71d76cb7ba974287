package com.zalsaza.live.gles;

/**
 * A pbuffer surface. DoublescreenRender only releases one it never makes, so nothing is held.
 */
public class OffscreenSurface {
    /**
     * Nothing to free: no EGL surface is ever made here.
     */
    public void release() {
    }
}
