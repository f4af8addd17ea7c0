/*
 * Static helpers that check whether a path is a local file, read a default shared-preference
 * string, and give today's local midnight in epoch milliseconds.
 */
package org.selrivo;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.Calendar;

public class MyUtil {
	// 文件是否已在本地
	public static boolean checkAlreadyDowned(String path) {
		// isFile is false for directories as well as missing paths.
		return new File(path).isFile();
	}

	// 读取应用私有设置，没有时返回 ""
	public static String readSecurePrefer(Context context, String key) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
	}

	// 今天零点（本地时间）的毫秒数
	public static long getTodayTimestamp() {
		// Calendar.getInstance uses the default time zone, so midnight follows the device's zone.
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		return today.getTimeInMillis();
	}
}
