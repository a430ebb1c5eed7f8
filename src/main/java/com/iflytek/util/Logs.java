/*
 * Sends every log call through one private method. That method prints to android.util.Log when the
 * print flag is on and, separately, appends a tag-prefixed line to aipsdk.log when saving is on.
 * The flags are static, so their settings hold for the whole process.
 */
package com.iflytek.util;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 引擎层日志：按开关打印到 android.util.Log，并可追加保存到目录下的文件。
 */
public class Logs {
	private static final String TAG = "AIPSDK";
	private static final String LOG_FILE = "aipsdk.log";

	private static boolean sSave = false;
	private static String sDir = null;
	private static boolean sPerf = false;
	/**
	 * Printing starts on and saving starts off.
	 */
	private static boolean sPrint = true;

	/**
	 * 开启时每行日志追加到 dir 下的文件；目录不存在时不创建，日志只打印。
	 */
	public static synchronized void setSaveFlag(boolean save, String dir) {
		sSave = save;
		sDir = dir;
	}

	public static void setPerfFlag(boolean perf) {
		sPerf = perf;
	}

	public static void setPrintFlag(boolean print) {
		sPrint = print;
	}

	public static void v(String tag, String msg) {
		log(Log.VERBOSE, tag, msg);
	}

	public static void d(String tag, String msg) {
		log(Log.DEBUG, tag, msg);
	}

	public static void e(String tag, String msg) {
		log(Log.ERROR, tag, msg);
	}

	/**
	 * The full stack trace is logged as one message under the AIPSDK tag.
	 */
	public static void e(Throwable e) {
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		log(Log.ERROR, TAG, writer.toString());
	}

	/**
	 * 性能日志：仅在开启 perf 时输出，附自 start 起经过的毫秒数。
	 */
	public static void perf(long start, String msg) {
		if (sPerf) {
			log(Log.DEBUG, "PERF", msg + " cost=" + (System.currentTimeMillis() - start) + "ms");
		}
	}

	/**
	 * Unlike perf, this is logged whatever the perf flag says.
	 */
	public static void result(long start, String msg) {
		log(Log.DEBUG, "RESULT", msg + " cost=" + (System.currentTimeMillis() - start) + "ms");
	}

	private static void log(int priority, String tag, String msg) {
		if (sPrint) {
			Log.println(priority, tag, msg);
		}
		// Saving does not depend on the print flag, so with printing off, lines can still reach
		// the file.
		save(tag + ": " + msg);
	}

	/**
	 * Synchronized on the class together with setSaveFlag, so lines do not interleave in the file
	 * and flag changes cannot race a write; the file is opened and closed for each line.
	 */
	private static synchronized void save(String line) {
		if (!sSave || sDir == null || !new File(sDir).isDirectory()) {
			return;
		}
		try {
			FileWriter writer = new FileWriter(new File(sDir, LOG_FILE), true);
			try {
				writer.write(line + "\n");
			} finally {
				writer.close();
			}
		} catch (IOException e) {
			// Logged straight to Log instead of through log, so a failing save cannot call save
			// again.
			Log.e(TAG, "save log failed: " + e);
		}
	}
}
