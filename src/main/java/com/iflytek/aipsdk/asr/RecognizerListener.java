/*
 * Callbacks that a recognition session reports through: volume along with its audio bytes, the
 * start and end of speech, results wrapped in RecognizerResult, and errors as SpeechError.
 */
package com.iflytek.aipsdk.asr;

import android.os.Bundle;

import com.iflytek.aipsdk.util.SpeechError;

/**
 * 识别回调，在识别会话的线程上调用。
 */
public interface RecognizerListener {
	void onVolumeChanged(int volume, byte[] data);

	void onBeginOfSpeech();

	void onEndOfSpeech();

	void onResult(RecognizerResult result, boolean isLast);

	void onError(SpeechError error);

	void onEvent(int eventType, int arg1, int arg2, Bundle obj);

	void onWakeUp(String result, int type);
}
