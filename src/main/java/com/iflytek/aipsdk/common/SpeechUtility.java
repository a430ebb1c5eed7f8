/*
 * Keeps one lazily created engine object for the whole process. Calling createUtility again runs
 * initialization again on the same object, and its return code is logged but not checked.
 */
package com.iflytek.aipsdk.common;

import android.content.Context;

import com.iflytek.mt_scylla.mt_scylla;
import com.iflytek.util.Logs;

/**
 * 持有进程内唯一的引擎实例。
 */
public class SpeechUtility {
	private static final String TAG = "SpeechUtility";

	private static mt_scylla sMtScylla = null;

	/**
	 * 创建（首次）并初始化引擎。
	 */
	public static synchronized void createUtility(Context context, String params) {
		if (sMtScylla == null) {
			sMtScylla = new mt_scylla();
		}
		int ret = sMtScylla.SCYMTInitialize(params, null, 0);
		Logs.d(TAG, "SCYMTInitialize ret=" + ret);
	}

	/**
	 * 引擎实例，createUtility 之前为 null。
	 */
	public static synchronized mt_scylla get_mt_scylla() {
		// SpeechSynthesizer reports error 10111 while this is still null.
		return sMtScylla;
	}
}
