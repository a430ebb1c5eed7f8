package com.iflytek.aipsdk.common;

public class MtScyllaUtil {

	/**
	 * 引擎接口类型：1 为 Ex 系列接口。
	 */
	public static int getEngineType() {
		// Fixed at 1. No setting changes it.
		return 1;
	}
}
