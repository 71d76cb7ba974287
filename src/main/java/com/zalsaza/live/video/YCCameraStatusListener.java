package com.zalsaza.live.video;

/**
 * What CameraClient tells about the local camera and its preview (set through
 * YCMedia.setCameraStatusListener). onOpenCameraFailed and onPreviewStopped come on the thread
 * that opened or closed the camera; the others are posted to the SDK's caller thread.
 */
public interface YCCameraStatusListener {
    enum FailReason {
        /** The camera could not be opened or set up for another reason. */
        UNKNOWN,
        /** A front camera was asked for and the device has none. */
        NO_FRONT_CAMERA,
        /** The device has the camera, but opening it was refused (no permission, or in use). */
        CAMERA_NOT_GRANTED
    }

    /**
     * The camera is open and its preview view is made; the app puts the view in its layout.
     */
    void onPreviewCreated(YCVideoPreview preview);

    void onPreviewStartSuccess();

    void onPreviewStartFailed();

    /**
     * Comes on the thread that closed the camera.
     */
    void onPreviewStopped();

    /**
     * Comes on the thread that opened the camera, not the caller thread.
     */
    void onOpenCameraFailed(FailReason reason, String message);

    void onVideoRecordStarted();

    void onVideoRecordStopped();
}
