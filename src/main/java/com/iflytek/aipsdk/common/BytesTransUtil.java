/*
 * Converts raw 16-bit PCM bytes into samples through a shared singleton.
 */
package com.iflytek.aipsdk.common;

public class BytesTransUtil {
	private static final BytesTransUtil sInstance = new BytesTransUtil();

	public static BytesTransUtil getInstance() {
		return sInstance;
	}

	/**
	 * 小端 16 位采样：每两个字节一个 short，末尾不足两字节的忽略。
	 */
	public short[] Bytes2Shorts(byte[] data) {
		short[] shorts = new short[data.length / 2];
		for (int i = 0; i < shorts.length; i++) {
			// The low byte is masked and the high byte is sign-extended: {0x34, 0x12} gives 4660
			// and {0x00, 0xFF} gives -256.
			shorts[i] = (short) ((data[2 * i] & 0xff) | (data[2 * i + 1] << 8));
		}
		return shorts;
	}
}
