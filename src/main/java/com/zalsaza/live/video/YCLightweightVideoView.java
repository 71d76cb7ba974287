package com.zalsaza.live.video;

/**
 * A view that shows a stream decoded in Java (harddecode). VideoDecoderCenter keeps it by stream
 * id and calls HoldDecoderStaff whenever that stream gets a new decoder, so the view can hand the
 * decoder its surface.
 */
public interface YCLightweightVideoView {
    void HoldDecoderStaff();
}
