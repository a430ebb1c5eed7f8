/*
 * Base for session handlers whose work runs as messages on one HandlerThread's looper. start posts
 * message 0 to begin, and the base onMsgProcess acts only on its own timeout and exit codes. An
 * exception thrown while a message is handled becomes a SpeechError, is reported through
 * onMsgProcError and ends the session. Other threads poll the volatile status through isRunning.
 */
package com.iflytek.aipsdk.common;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;

import com.iflytek.aipsdk.param.HashParam;
import com.iflytek.aipsdk.util.SpeechError;
import com.iflytek.util.Logs;

/**
 * 会话消息处理基类：消息在给定 HandlerThread 的 looper 上依次处理。
 */
public abstract class MscHandler extends Handler {
	private static final String TAG = "MscHandler";

	// 基类自用的消息，不与子类的 0、1、2、3、4、7、9、22 冲突
	private static final int MSG_TIMEOUT = 20;
	private static final int MSG_EXIT = 21;

	public enum Status {
		idle, start, recording, exited
	}

	public enum Priority {
		max, normal
	}

	protected Context mContext;
	/**
	 * Set by cancel from the calling thread and read by message handling on the looper thread,
	 * hence volatile.
	 */
	protected volatile boolean mUserCancel = false;
	protected long mStatusBegin = 0;
	protected int mSampleRate = 16000;
	// 会话超时（毫秒），不大于 0 时不检测
	protected int mSpeechTimeOut = -1;

	private HashParam mParam = new HashParam();
	private volatile Status mStatus = Status.idle;

	public MscHandler(Context context, HandlerThread handlerThread) {
		super(handlerThread.getLooper());
		mContext = context;
	}

	public HashParam getParam() {
		return mParam;
	}

	public void setParams(HashParam param) {
		mParam = param;
		onParseParam();
	}

	protected void onParseParam() {
	}

	public Status getStatus() {
		return mStatus;
	}

	protected void setStatus(Status status) {
		mStatus = status;
	}

	/**
	 * A fresh handler is idle, and idle counts as running; this returns false only after onEnd
	 * sets exited.
	 */
	public boolean isRunning() {
		return mStatus != Status.exited;
	}

	/**
	 * mStatusBegin uses the elapsed-realtime clock, so changes to the wall clock do not affect it.
	 */
	protected void start() {
		mStatusBegin = SystemClock.elapsedRealtime();
		setStatus(Status.start);
		sendMsg(0);
	}

	protected void sendMsg(int what) {
		sendMsg(obtainMessage(what), Priority.normal, false, 0);
	}

	protected void sendMsg(Message msg) {
		sendMsg(msg, Priority.normal, false, 0);
	}

	protected void sendMsg(int what, Priority priority, boolean removeSameWhatFirst, int delayMs) {
		sendMsg(obtainMessage(what), priority, removeSameWhatFirst, delayMs);
	}

	protected void sendMsg(Message msg, Priority priority, boolean removeSameWhatFirst, int delayMs) {
		if (removeSameWhatFirst) {
			removeMessages(msg.what);
		}
		// Only an undelayed max-priority message jumps the queue; a delayed message is queued by
		// its time like any other.
		if (priority == Priority.max && delayMs <= 0) {
			sendMessageAtFrontOfQueue(msg);
		} else {
			sendMessageDelayed(msg, delayMs);
		}
	}

	/**
	 * 处理消息；出错时由 onMsgProcError 报告错误，随后结束会话。
	 */
	@Override
	public void handleMessage(Message msg) {
		SpeechError error = null;
		try {
			onMsgProcess(msg);
		} catch (SpeechError e) {
			error = e;
		} catch (Exception e) {
			// Exceptions other than SpeechError are wrapped as 20999 with the original as the
			// cause, so the stack trace logged next still shows it.
			error = new SpeechError(20999);
			error.initCause(e);
		}
		if (error != null) {
			Logs.e(error);
			onMsgProcError(error);
			// An override of onMsgProcError may leave the session running, and this check still
			// ends it; the default override has already exited, so the session is not ended twice.
			if (isRunning()) {
				exit(null);
			}
		}
	}

	protected void onMsgProcess(Message msg) throws Exception {
		switch (msg.what) {
			case MSG_TIMEOUT:
				Logs.d(TAG, "session timeout");
				exit(new SpeechError(10118));
				break;
			case MSG_EXIT:
				exit(null);
				break;
			default:
				break;
		}
	}

	protected void onMsgProcError(SpeechError error) {
		exit(error);
	}

	/**
	 * 取消会话：在已排队的消息之后结束会话。
	 */
	public void cancel(boolean isNotify) {
		// The flag is set before the exit message is queued, so messages still ahead of the exit
		// can see the cancel.
		mUserCancel = true;
		sendMsg(MSG_EXIT);
	}

	protected void exit(SpeechError error) {
		onEnd(error);
	}

	protected void onEnd(SpeechError error) {
		// Removing the pending timeout keeps a finished session from receiving a late 10118 exit.
		removeMessages(MSG_TIMEOUT);
		setStatus(Status.exited);
	}

	/**
	 * 重新设置会话超时：会话运行中超过 mSpeechTimeOut 毫秒后以错误结束。
	 */
	protected void updateTimeoutMsg() {
		if (mSpeechTimeOut > 0 && isRunning()) {
			// removeSameWhatFirst replaces any pending timeout, so each call restarts the
			// countdown: with mSpeechTimeOut at 5000, a call at 3 s moves the timeout to 8 s.
			sendMsg(MSG_TIMEOUT, Priority.normal, true, mSpeechTimeOut);
		}
	}

	public boolean isLongInput() {
		return false;
	}

	protected String subType() {
		return null;
	}

	public String getSessionID() {
		return null;
	}
}
