/*
 * Checks the network before network-bound work, reporting a missing connection only by throwing,
 * never through a return value.
 */
package com.iflytek.aipsdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

	/**
	 * 没有已连接的活动网络时抛出 SpeechError(20001)。
	 */
	public static void checkNetwork(Context context) throws SpeechError {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager is treated the same as having no active network.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			throw new SpeechError(20001);
		}
	}
}
