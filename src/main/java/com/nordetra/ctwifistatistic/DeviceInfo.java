/*
 * Gathers device and app details for the statistic code: build level, application meta-data from
 * the manifest, Android ID, app label, package name, subscriber ID and Wi-Fi MAC. Every reader
 * that calls a system service or the package manager catches any exception and returns null
 * instead, so callers must accept null for these values.
 */
package com.nordetra.ctwifistatistic;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

final class DeviceInfo {

	static int getSdkInt() {
		return Build.VERSION.SDK_INT;
	}

	static String encodeName(String name) {
		// Replaces each character outside letters, digits, '_', '.' and '-' with one '_', so the
		// length is kept: "My App!" becomes "My_App_". A null name throws.
		return name.replaceAll("[^A-Za-z0-9_.-]", "_");
	}

	static String getChannelId(Context context) {
		return getMetaData(context, "CTWIFI_CHANNEL_ID");
	}

	static String getSecretKey(Context context) {
		return getMetaData(context, "CTWIFI_SECRET_KEY");
	}

	static String getSenderId(Context context) {
		return getMetaData(context, "CTWIFI_SENDER_ID");
	}

	static String getAndroidId(Context context) {
		try {
			return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			return null;
		}
	}

	static String getAppName(Context context) {
		try {
			return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
		} catch (Exception e) {
			return null;
		}
	}

	static String getPackageName(Context context) {
		return context.getPackageName();
	}

	static String getImsi(Context context) {
		try {
			return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
		} catch (Exception e) {
			return null;
		}
	}

	static String getMacAddress(Context context) {
		try {
			return ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
		} catch (Exception e) {
			return null;
		}
	}

	private static String getMetaData(Context context, String name) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			// metaData is null when the manifest declares no meta-data; that NullPointerException
			// is caught below and gives null, as a missing key does. Non-string values such as
			// integers come back through toString.
			Object value = info.metaData.get(name);
			return value == null ? null : value.toString();
		} catch (Exception e) {
			return null;
		}
	}
}
