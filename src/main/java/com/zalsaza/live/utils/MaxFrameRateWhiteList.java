package com.zalsaza.live.utils;

import android.os.Build;

import java.util.Arrays;
import java.util.List;

/**
 * Device models whose cameras must be given their maximum preview frame rate (a fixed range) to
 * reach a usable rate; others get the camera's own choice. The lists start empty: a model is added
 * when it is seen to need it.
 */
public class MaxFrameRateWhiteList {
	/**
	 * Matched exactly against Build.MODEL. While the lists are empty, both checks return false.
	 */
	private static final List<String> BACK_CAMERA_MODELS = Arrays.asList();
	private static final List<String> FRONT_CAMERA_MODELS = Arrays.asList();

	public static boolean isBackCameraForceMaxFrameRateSupported() {
		return BACK_CAMERA_MODELS.contains(Build.MODEL);
	}

	public static boolean isFrontCameraForceMaxFrameRateSupported() {
		return FRONT_CAMERA_MODELS.contains(Build.MODEL);
	}
}
