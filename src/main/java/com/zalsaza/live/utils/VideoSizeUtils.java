package com.zalsaza.live.utils;

import com.zalsaza.live.YCConstant;

/**
 * Places a picture in a view: the viewport a renderer draws into.
 */
public class VideoSizeUtils {

	/**
	 * A rectangle: x, y is its corner in the target, width and height its size.
	 */
	public static class Size {
		public int x;
		public int y;
		public int width;
		public int height;

		public Size(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}

	/**
	 * The rectangle a srcWidth x srcHeight picture takes in a dstWidth x dstHeight target, centred.
	 * AspectFit keeps the aspect ratio and fits inside (bars on two sides), ClipToBounds keeps it
	 * and covers the target (x or y negative, the overhang is cut off), FillParent stretches to
	 * the whole target. E.g. 640x360 in 1080x1920: AspectFit gives (0, 656) 1080x607,
	 * ClipToBounds (-1166, 0) 3413x1920.
	 */
	public static Size CalcFitSize(int srcWidth, int srcHeight, int dstWidth, int dstHeight,
			YCConstant.ScaleMode mode) {
		Size size = new Size(dstWidth, dstHeight);
		if (mode == YCConstant.ScaleMode.FillParent) {
			return size;
		}
		// src is relatively wider than dst when srcW/srcH > dstW/dstH.
		boolean srcWider = (long) srcWidth * dstHeight > (long) srcHeight * dstWidth;
		// AspectFit with a relatively wider source, or ClipToBounds with a narrower one, keeps the
		// target width and scales the height. The other cases keep the height.
		if (srcWider == (mode == YCConstant.ScaleMode.AspectFit)) {
			// The long products keep large sizes from overflowing int before the division.
			size.height = (int) ((long) srcHeight * dstWidth / srcWidth);
		} else {
			size.width = (int) ((long) srcWidth * dstHeight / srcHeight);
		}
		// Halving rounds toward zero. For 1920 - 607 = 1313 the top offset is 656 and 657 rows are
		// left below. When clipping, the offset is negative.
		size.x = (dstWidth - size.width) / 2;
		size.y = (dstHeight - size.height) / 2;
		return size;
	}
}
