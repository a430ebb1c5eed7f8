/*
 * Speaks one text at a time on its own worker thread. startSpeaking tears down any previous run.
 * The worker then opens an engine session and splits the text into sentence blocks; for each block
 * it feeds the text, drains the audio, reports progress and writes the PCM to a streaming
 * AudioTrack. mLock guards the pause and stop flags and the track, and the worker waits on it
 * while paused. A run that finishes reports onCompleted, which is skipped when stopSpeaking or
 * destroy stepped in.
 */
package com.iflytek.aipsdk.tts;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.iflytek.aipsdk.common.SpeechUtility;
import com.iflytek.aipsdk.param.HashParam;
import com.iflytek.aipsdk.util.SpeechError;
import com.iflytek.mt_scylla.mt_scylla;
import com.iflytek.util.Logs;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * 合成器：在工作线程上按句合成文本，并通过 AudioTrack 播放 16 位单声道 PCM。
 */
public class SpeechSynthesizer {
	private static final String TAG = "SpeechSynthesizer";
	// 引擎取音频、写入 AudioTrack 的分段大小（字节）
	private static final int BUFFER_SIZE = 4096;
	// SCYMTAudioGetEx 标记最后一段音频的值
	private static final int AUDIO_LAST = 2;

	private final HashParam mParams = new HashParam();
	private final Object mLock = new Object();
	private Thread mThread = null;
	private AudioTrack mTrack = null;
	private SynthesizerListener mListener = null;
	private volatile boolean mSpeaking = false;
	/**
	 * mPaused and mStopped are read and written only under mLock; mSpeaking is volatile, so
	 * isSpeaking can read it without the lock.
	 */
	private boolean mPaused = false;
	private boolean mStopped = false;

	public SpeechSynthesizer(Context context, Object initListener) {
	}

	public void setParameter(String key, String value) {
		mParams.putParam(key, value);
	}

	public void setNewParams(String params) {
		// Stored under the key "param", which speak passes unchanged to SCYMTSessionBeginEx.
		setParameter("param", params);
	}

	public int startSpeaking(final String text, final SynthesizerListener listener) {
		// destroy stops and joins the earlier worker first, so that run ends without onCompleted
		// and two workers never share mTrack.
		destroy();
		synchronized (mLock) {
			mListener = listener;
			mSpeaking = true;
			mPaused = false;
			mStopped = false;
		}
		mThread = new Thread("SpeechSynthesizer") {
			@Override
			public void run() {
				speak(text, listener);
			}
		};
		mThread.start();
		return 0;
	}

	public boolean isSpeaking() {
		return mSpeaking;
	}

	public void pauseSpeaking() {
		synchronized (mLock) {
			if (!mSpeaking || mPaused) {
				return;
			}
			mPaused = true;
			if (mTrack != null) {
				mTrack.pause();
			}
		}
		// Called outside the lock on the caller's thread; a repeated pause returns early and so
		// gets no second callback.
		mListener.onSpeakPaused();
	}

	public void resumeSpeaking() {
		synchronized (mLock) {
			if (!mSpeaking || !mPaused) {
				return;
			}
			mPaused = false;
			if (mTrack != null) {
				mTrack.play();
			}
			mLock.notifyAll();
		}
		mListener.onSpeakResumed();
	}

	/**
	 * 立即结束当前播报，不再回调 onCompleted。
	 */
	public void stopSpeaking() {
		synchronized (mLock) {
			mStopped = true;
			mSpeaking = false;
			mPaused = false;
			if (mTrack != null) {
				mTrack.pause();
				// Pausing and then flushing drops the audio already queued in the track, so
				// playback stops at once instead of draining.
				mTrack.flush();
			}
			mLock.notifyAll();
		}
	}

	public void destroy() {
		stopSpeaking();
		Thread thread = mThread;
		// There is no join when this is called from the worker itself, for example from a listener
		// callback; otherwise the join waits without a timeout.
		if (thread != null && thread != Thread.currentThread()) {
			try {
				thread.join();
			} catch (InterruptedException e) {
				Logs.e(e);
			}
		}
		mThread = null;
	}

	private void speak(String text, SynthesizerListener listener) {
		SpeechError error = null;
		mt_scylla engine = SpeechUtility.get_mt_scylla();
		if (engine == null) {
			error = new SpeechError(10111);
		} else {
			int[] errorCode = new int[1];
			String sid = engine.SCYMTSessionBeginEx(mParams.getString("param"), errorCode, null);
			// A null or empty session id means the session did not open; the error code is taken
			// from the array the engine filled.
			if (sid == null || sid.equals("")) {
				error = new SpeechError(errorCode[0]);
			} else {
				try {
					error = play(engine, sid, text, listener);
				} catch (Exception e) {
					Logs.e(e);
					error = new SpeechError(20999);
				} finally {
					// The opened session is ended and the track is released whether play returned
					// normally, returned an error or threw.
					engine.SCYMTSessionEndEx(sid);
					releaseTrack();
				}
			}
		}
		synchronized (mLock) {
			// The stop check and the reset of mSpeaking happen under the lock, so they cannot
			// interleave with stopSpeaking.
			if (mStopped) {
				return;
			}
			mSpeaking = false;
		}
		listener.onCompleted(error);
	}

	private SpeechError play(mt_scylla engine, String sid, String text, SynthesizerListener listener)
			throws UnsupportedEncodingException {
		int sampleRate = mParams.getInt("sample_rate", 16000);
		int minSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, BUFFER_SIZE), AudioTrack.MODE_STREAM);
		synchronized (mLock) {
			mTrack = track;
			// If pauseSpeaking ran before the track existed, the track is created without playing,
			// and resumeSpeaking starts it later.
			if (!mPaused) {
				track.play();
			}
		}
		// 按句末标点切分文本块
		String[] blocks = text.split("(?<=[。！？；!?;\n])");
		// begin and end are char offsets into text; the lookbehind split keeps each mark with its
		// block, so "Hi! Ok?" gives "Hi!" at [0,3) and " Ok?" at [3,7).
		int begin = 0;
		int index = 0;
		byte[] buffer = new byte[BUFFER_SIZE];
		int[] len = new int[1];
		int[] flag = new int[1];
		int[] code = new int[1];
		for (String block : blocks) {
			// Blocks that are only whitespace, such as a lone newline between marks, are not sent
			// to the engine but still advance begin, so later offsets stay aligned with text.
			if (block.trim().isEmpty()) {
				begin += block.length();
				continue;
			}
			// The length passed is the UTF-8 byte count, not the char count: "你好" is 2 chars but 6
			// bytes.
			int ret = engine.SCYMTTextPutEx(sid, block, block.getBytes("UTF-8").length, null);
			if (ret != 0) {
				return new SpeechError(ret);
			}
			ByteArrayOutputStream pcm = new ByteArrayOutputStream();
			do {
				// Pieces are appended until the engine flags the last one, and any nonzero return
				// ends the run with that code as the error.
				ret = engine.SCYMTAudioGetEx(sid, buffer, len, flag, code, null);
				if (ret != 0) {
					return new SpeechError(ret);
				}
				pcm.write(buffer, 0, len[0]);
			} while (flag[0] != AUDIO_LAST);
			int end = begin + block.length();
			// For "Hi! Ok?" with 7 chars, the first block gives 3 * 100 / 7 = 42 and the second
			// gives 100.
			int percent = end * 100 / text.length();
			listener.onBufferProgress(percent, begin, end, null);
			listener.onBufferCompleted(block, index);
			// onSpeakBegin comes after the first block's buffer callbacks and just before its
			// audio is written.
			if (index == 0) {
				listener.onSpeakBegin();
			}
			byte[] data = pcm.toByteArray();
			for (int off = 0; off < data.length; off += BUFFER_SIZE) {
				// Pause and stop take effect between 4096-byte writes; a stop makes play return
				// null, and speak then skips onCompleted.
				if (!waitWhilePaused()) {
					return null;
				}
				track.write(data, off, Math.min(BUFFER_SIZE, data.length - off));
			}
			// Reported once the block's PCM has been handed to the track, which in streaming mode
			// can be before it is heard.
			listener.onSpeakProgress(percent, begin, end);
			begin = end;
			index++;
		}
		return null;
	}

	/**
	 * 暂停时等待恢复；已停止时返回 false。
	 */
	private boolean waitWhilePaused() {
		synchronized (mLock) {
			while (mPaused && !mStopped) {
				try {
					mLock.wait();
				} catch (InterruptedException e) {
					// An interrupt is treated like a stop.
					return false;
				}
			}
			return !mStopped;
		}
	}

	private void releaseTrack() {
		synchronized (mLock) {
			if (mTrack != null) {
				mTrack.release();
				mTrack = null;
			}
		}
	}
}
