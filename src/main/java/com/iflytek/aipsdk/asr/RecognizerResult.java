/*
 * Holds one recognition result's text, which is returned unchanged.
 */
package com.iflytek.aipsdk.asr;

public class RecognizerResult {
	private final String mResult;

	public RecognizerResult(String result) {
		mResult = result;
	}

	public String getResultString() {
		return mResult;
	}
}
