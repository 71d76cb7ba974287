package com.zalsaza.live;

/**
 * Constants shared by the video views, the preview renderers and the watermark requests.
 */
public class YCConstant {

	/**
	 * How a picture is placed in a view: AspectFit shows all of it with bars, ClipToBounds fills
	 * the view and crops, FillParent stretches it to the view.
	 */
	public enum ScaleMode {
		AspectFit,
		ClipToBounds,
		FillParent
	}

	/**
	 * The corner a watermark's offsets are measured from.
	 */
	public enum WaterMarkOrigin {
		LeftTop,
		LeftBottom,
		RightTop,
		RightBottom
	}
}
