/*
 * Carries an engine error code as a checked exception; the message is always "error " followed by
 * the code.
 */
package com.iflytek.aipsdk.util;

/**
 * 引擎错误：错误码及其简短描述。
 */
public class SpeechError extends Exception {
	private static final long serialVersionUID = 1L;

	private final int mErrorCode;

	public SpeechError(int errorCode) {
		super("error " + errorCode);
		mErrorCode = errorCode;
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	public String getErrorDescription() {
		switch (mErrorCode) {
			case 10111:
				return "引擎未初始化";
			case 10118:
				return "未识别到声音";
			case 20001:
				return "无有效的网络连接";
			case 20017:
				return "已取消";
			// Codes not listed here fall back to the same text as the exception message.
			default:
				return "error " + mErrorCode;
		}
	}
}
