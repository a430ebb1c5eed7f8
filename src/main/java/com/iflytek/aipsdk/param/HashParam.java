/*
 * Map of string parameters whose typed getters fall back to a default instead of throwing.
 */
package com.iflytek.aipsdk.param;

import java.util.HashMap;

/**
 * 按键保存的字符串参数。
 */
public class HashParam {
	private final HashMap<String, String> mParams = new HashMap<String, String>();

	public void putParam(String key, String value) {
		mParams.put(key, value);
	}

	public String getString(String key) {
		return mParams.get(key);
	}

	public int getInt(String key, int def) {
		try {
			// A missing key throws a NullPointerException inside the try, so missing and
			// non-numeric values both yield def, while " 7" gives 7.
			return Integer.parseInt(mParams.get(key).trim());
		} catch (Exception e) {
			return def;
		}
	}

	public boolean getBoolean(String key, boolean def) {
		String value = mParams.get(key);
		// Only a missing key yields def; any present value other than "true" in any letter case,
		// such as "yes", gives false.
		return value == null ? def : Boolean.parseBoolean(value.trim());
	}
}
