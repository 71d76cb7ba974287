package com.zalsaza.live.video;

/**
 * A view that shows a stream decoded in Java (harddecode). When it links its stream with
 * VideoDecoderCenter, the view calls its own HoldDecoderStaff to take that stream's decoder and hand
 * it its surface.
 */
public interface YCLightweightVideoView {
    /**
     * Takes the linked stream's decoder from VideoDecoderCenter and gives it this view's surface.
     */
    void HoldDecoderStaff();
}
