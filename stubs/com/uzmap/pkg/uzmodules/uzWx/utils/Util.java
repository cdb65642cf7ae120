/*
 * Stand-in for a helper of APICloud's WeChat module, outside code that is not served: only the
 * member that the app calls.
 */
package com.uzmap.pkg.uzmodules.uzWx.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class Util {
	/** The app's WeChat app id: the meta-data entry "wx_appid" of the app's manifest, or null. */
	public static String getAppId(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			return info.metaData == null ? null : info.metaData.getString("wx_appid");
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
