/*
 * Records exactly as PcmRecorder does, and only its type differs.
 */
package com.iflytek.aipsdk.record;

/**
 * 从文件读取音频的录音机类型；MscRecognizer 据此把文件读完视为用户停止。
 */
public class FilePcmRecorder extends PcmRecorder {

	public FilePcmRecorder(int sampleRate, int bits, int audioSource) {
		super(sampleRate, bits, audioSource);
	}
}
