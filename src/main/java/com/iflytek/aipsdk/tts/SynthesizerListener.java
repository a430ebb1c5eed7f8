/*
 * Receives a speaking run's progress from SpeechSynthesizer: buffer callbacks for each text block,
 * onSpeakBegin on the first block, onSpeakProgress after each block is written, then onCompleted
 * unless the run was stopped.
 */
package com.iflytek.aipsdk.tts;

import android.os.Bundle;

import com.iflytek.aipsdk.util.SpeechError;

/**
 * 合成回调，在合成线程上调用（暂停、恢复在调用者的线程上）。
 */
public interface SynthesizerListener {
	void onSpeakBegin();

	void onBufferProgress(int percent, int beginPos, int endPos, String info);

	void onSpeakPaused();

	void onSpeakResumed();

	void onSpeakProgress(int percent, int beginPos, int endPos);

	void onCompleted(SpeechError error);

	void onBufferCompleted(String text, int index);

	void onEvent(int eventType, int arg1, int arg2, Bundle obj);

	void onPreError(int errorCode);
}
