/*
 * Returns the app's versionName from the package manager. It falls back to "0" when the context or
 * manager is null or the lookup throws.
 */
package com.zalsaza.live.utils;

import android.content.Context;
import android.content.pm.PackageInfo;

public class VersionUtil {
	public static String getLocalVer(Context context){
		if(null == context)
			return "0";
		if(null == context.getPackageManager())
			return "0";
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			if(null != pInfo)
				return pInfo.versionName; 
		} catch (Exception e) { 
			e.printStackTrace();
		}
		return "0";
	}
}
