/*
 * Debug logging for the SDK layer, gated by a static flag that starts on.
 */
package pingan.speech.util;

import android.util.Log;

public class PALogUtil {
	private static boolean printLog = true;

	public static boolean getPrintLog() {
		return printLog;
	}

	public static void d(String tag, String msg) {
		if (printLog) {
			Log.d(tag, msg);
		}
	}
}
