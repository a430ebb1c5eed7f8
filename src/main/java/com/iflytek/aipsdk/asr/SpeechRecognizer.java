/*
 * Keeps recognition sessions to one at a time. A recognizer owns a HandlerThread started at
 * construction and one shared parameter map. Each startListening builds a fresh MscRecognizer on
 * that thread, and it refuses while the previous one is still running.
 */
package com.iflytek.aipsdk.asr;

import android.content.Context;
import android.os.HandlerThread;

import com.iflytek.aipsdk.param.HashParam;

/**
 * 识别器：每次 startListening 在同一个会话线程上新建一个 MscRecognizer 会话。
 */
public class SpeechRecognizer {
	// 上一个会话仍在进行时 startListening 返回的错误码
	private static final int ERROR_BUSY = 21002;

	private final Context mContext;
	private final HashParam mParams = new HashParam();
	private final HandlerThread mThread;
	private MscRecognizer mRecognizer = null;

	private SpeechRecognizer(Context context) {
		mContext = context;
		mThread = new HandlerThread("MscRecognizer");
		mThread.start();
	}

	/**
	 * The second argument is ignored, and creation always returns a new instance.
	 */
	public static SpeechRecognizer createRecognizer(Context context, Object initListener) {
		return new SpeechRecognizer(context);
	}

	public void setParameter(String key, String value) {
		mParams.putParam(key, value);
	}

	public synchronized int startListening(RecognizerListener listener) {
		// A second call while a session runs returns 21002 and leaves that session untouched.
		if (isListening()) {
			return ERROR_BUSY;
		}
		mRecognizer = new MscRecognizer(mContext, mParams, mThread);
		mRecognizer.startListening(listener);
		return 0;
	}

	public void stopListening() {
		// The field is read once into a local, so a startListening that replaces it cannot change
		// which session is stopped between the check and the call.
		MscRecognizer recognizer = mRecognizer;
		if (recognizer != null) {
			recognizer.stopListening(true);
		}
	}

	public void cancel() {
		MscRecognizer recognizer = mRecognizer;
		if (recognizer != null) {
			recognizer.cancel(false);
		}
	}

	public boolean isListening() {
		MscRecognizer recognizer = mRecognizer;
		return recognizer != null && recognizer.isRunning();
	}

	public void destroy() {
		cancel();
		// quitSafely still runs the messages that are already due before the looper stops; no
		// later session can run on this thread.
		mThread.quitSafely();
	}
}
