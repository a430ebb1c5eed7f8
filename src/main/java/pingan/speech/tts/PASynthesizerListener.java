/*
 * Callbacks a caller passes to startSpeaking; PASynthesizer forwards each engine event here with
 * the same arguments, and its onSpeakBegin also starts a log-record post.
 */
package pingan.speech.tts;

import android.os.Bundle;

import com.iflytek.aipsdk.util.SpeechError;

public interface PASynthesizerListener {

	/**
	 * 开始播放时回调
	 */
	public void onSpeakBegin();

	public void onBufferProgress(int percent, int beginPos, int endPos, String info);

	/**
	 * 暂停播放时回调
	 */
	public void onSpeakPaused();

	/**
	 * 恢复播放时回调
	 */
	public void onSpeakResumed();

	/**
	 * 播放进度回调
	 */
	public void onSpeakProgress(int percent, int beginPos, int endPos);

	/**
	 * 完成一次语音播放后回调
	 */
	public void onCompleted(SpeechError error);

	public void onBufferCompleted(String text, int index);

	public void onEvent(int eventType, int arg1, int arg2, Bundle obj);

	public void onPreError(int errorCode);

}
