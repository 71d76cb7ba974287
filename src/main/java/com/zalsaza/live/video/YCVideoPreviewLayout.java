/*
 * FrameLayout subclass with no added behaviour; each of its three constructors only passes its
 * arguments to the matching FrameLayout constructor.
 */
package com.zalsaza.live.video;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class YCVideoPreviewLayout extends FrameLayout {
    public YCVideoPreviewLayout(Context context) {
        super(context);
    }

    public YCVideoPreviewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YCVideoPreviewLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

}
