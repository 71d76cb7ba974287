package com.zalsaza.live.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * Network facts the engine asks for through MediaInterface.
 */
public class NetworkUtils {
	/**
	 * The network state in the codes YCMedia's connectivity receiver reports: 0 Wi-Fi, 2 no usable
	 * network, 3 2G-class mobile, 4 3G/LTE-class mobile, 1 any other connection
	 * (e.g. ethernet).
	 */
	public static int getMyNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No connectivity service, or no active network, counts as 2.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isAvailable()) {
			return 2;
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return 0;
		}
		if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
			return 1;
		}
		// Mobile subtypes not listed here, including unknown ones, count as 3.
		switch (info.getSubtype()) {
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
			case TelephonyManager.NETWORK_TYPE_HSDPA:
			case TelephonyManager.NETWORK_TYPE_HSPA:
			case TelephonyManager.NETWORK_TYPE_HSUPA:
			case TelephonyManager.NETWORK_TYPE_HSPAP:
			case TelephonyManager.NETWORK_TYPE_EHRPD:
			case TelephonyManager.NETWORK_TYPE_UMTS:
			case TelephonyManager.NETWORK_TYPE_LTE:
				return 4;
			default:
				return 3;
		}
	}

	/**
	 * The SIM's IMSI as a number; 0 when there is none, it is not numeric, or the app may not read
	 * it (always so from Android 10 on).
	 */
	public static long getImsi(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			return 0;
		}
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String imsi = tm == null ? null : tm.getSubscriberId();
			// Long.parseLong throws on a non-digit string, which the catch turns into 0. A
			// 15-digit IMSI fits in a long.
			return imsi == null ? 0 : Long.parseLong(imsi);
		} catch (SecurityException | NumberFormatException e) {
			return 0;
		}
	}
}
