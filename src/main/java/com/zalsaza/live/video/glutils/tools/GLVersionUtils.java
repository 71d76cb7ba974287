package com.zalsaza.live.video.glutils.tools;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;

/**
 * The device's OpenGL ES version, read once when the channel session is created, so views can
 * pick a GL renderer without a context.
 */
public class GLVersionUtils {
	/** reqGlEsVersion: major version in the high 16 bits, minor in the low; 0 until held. */
	private static int sGlEsVersion = 0;

	public static void holdGLVersion(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ConfigurationInfo info = am == null ? null : am.getDeviceConfigurationInfo();
		// Without configuration info the version stays 0, and isGLES20Supported returns false.
		if (info != null) {
			sGlEsVersion = info.reqGlEsVersion;
		}
	}

	public static boolean isGLES20Supported() {
		// The major version sits in the high 16 bits, so 0x20000 is 2.0. Example: ES 3.1 is
		// 0x30001, which passes.
		return sGlEsVersion >= 0x20000;
	}
}
