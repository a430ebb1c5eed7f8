/*
 * Captures microphone audio for a session. startRecording opens and starts an AudioRecord, reports
 * onRecordStarted, then starts a dedicated thread that reads fixed 40 ms chunks and passes each
 * one to the listener until stopRecord clears the running flag. A failure to open throws
 * SpeechError after cleanup, and read errors reach onError from the reading thread.
 */
package com.iflytek.aipsdk.record;

import android.media.AudioFormat;
import android.media.AudioRecord;

import com.iflytek.aipsdk.util.SpeechError;
import com.iflytek.util.Logs;

/**
 * 录音机：在自己的线程上读取 AudioRecord（单声道、16 位），把每段数据交给监听器。
 */
public class PcmRecorder {
	private static final String TAG = "PcmRecorder";
	// 每次读取的时长（毫秒）
	private static final int READ_INTERVAL = 40;
	// 录音机无法启动时的错误码
	private static final int ERROR_RECORD = 20006;

	public interface PcmRecordListener {
		void onRecordBuffer(byte[] data, int offset, int size);

		void onError(SpeechError error);

		void onRecordStarted(boolean is_success);

		void onRecordReleased();
	}

	private final int mSampleRate;
	private final int mBits;
	private final int mAudioSource;
	private AudioRecord mRecord = null;
	private Thread mThread = null;
	private volatile boolean mRunning = false;
	private PcmRecordListener mListener = null;

	public PcmRecorder(int sampleRate, int bits, int audioSource) {
		mSampleRate = sampleRate;
		mBits = bits;
		mAudioSource = audioSource;
	}

	public int bytesPerMs() {
		// The integer steps run in this order: 16000 Hz and 16 bits give 16 * 16 / 8 = 32 bytes a
		// millisecond, so each 40 ms read is 1280 bytes; a rate that is not a multiple of 1000 is
		// truncated first.
		return mSampleRate / 1000 * mBits / 8;
	}

	public void startRecording(PcmRecordListener listener) throws SpeechError {
		mListener = listener;
		int readSize = bytesPerMs() * READ_INTERVAL;
		int minSize = AudioRecord.getMinBufferSize(mSampleRate, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		try {
			mRecord = new AudioRecord(mAudioSource, mSampleRate, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, readSize * 4));
			if (mRecord.getState() != AudioRecord.STATE_INITIALIZED) {
				throw new IllegalStateException("AudioRecord not initialized");
			}
			mRecord.startRecording();
		} catch (Exception e) {
			Logs.e(e);
			releaseRecord();
			// The listener hears onRecordStarted(false) before the exception is thrown, and no
			// reading thread is started.
			listener.onRecordStarted(false);
			throw new SpeechError(ERROR_RECORD);
		}
		listener.onRecordStarted(true);
		mRunning = true;
		// One buffer is reused for every read, so a listener must copy the bytes during
		// onRecordBuffer, before the next read overwrites them.
		final byte[] buffer = new byte[readSize];
		mThread = new Thread("PcmRecorder") {
			@Override
			public void run() {
				while (mRunning) {
					int n = mRecord.read(buffer, 0, buffer.length);
					if (n < 0) {
						Logs.e(TAG, "read error " + n);
						mListener.onError(new SpeechError(ERROR_RECORD));
						break;
					}
					// Checking the flag again drops a chunk whose read finished after stopRecord
					// had cleared it.
					if (n > 0 && mRunning) {
						mListener.onRecordBuffer(buffer, 0, n);
					}
				}
			}
		};
		mThread.start();
	}

	public void stopRecord(boolean release) {
		mRunning = false;
		// The join is skipped when stopRecord runs on the reading thread itself, for example from
		// a listener callback, because a thread cannot wait for itself; otherwise it waits at most
		// one second.
		if (mThread != null && mThread != Thread.currentThread()) {
			try {
				mThread.join(1000);
			} catch (InterruptedException e) {
				Logs.e(e);
			}
		}
		mThread = null;
		if (release) {
			releaseRecord();
		}
		// onRecordReleased is called on every stop, even when release is false and the AudioRecord
		// stays open.
		if (mListener != null) {
			mListener.onRecordReleased();
		}
	}

	private void releaseRecord() {
		if (mRecord != null) {
			try {
				mRecord.stop();
			} catch (IllegalStateException e) {
				Logs.e(e);
			}
			mRecord.release();
			mRecord = null;
		}
	}
}
