package pingan.speech.nlp;

/**
 * 语音识别监听器。
 */
public interface PAUnderstanderListener {

	/**
	 * 更新音量。
	 * 
	 * @param volume
	 * 音量大小。
	 */
 	void onVolumeChanged(int volume);

	/**
	 * 开始说话。
	 */
 	void onBeginOfSpeech();

	/**
	 * 结束说话。
	 */
 	void onEndOfSpeech();
 	
 	/**
	 * 一句话语音理解结果。
	 */
 	void onResult(String resultString);
 	
 	/**
	 * 一句话语音理解出错。
	 */
 	void onError(int errorCode,String errorMsg);

	
}
