package com.zalsaza.live.video;

/**
 * Adds live link connect and disconnect callbacks to the camera status listener.
 */
public interface IVideoLiveCallback extends YCCameraStatusListener {
    /**
     * callback when live streaming link is connected.
     */
    public void onLiveLinkConnected(int status);

    /**
     * callback when live streaming link is disconnected.
     */
    public void onLiveLinkDisconnected(int status);
}
