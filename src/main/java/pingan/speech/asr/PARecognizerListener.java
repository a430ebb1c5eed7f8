/*
 * Callbacks that PARecognizer forwards volume, speech-boundary, result and error events to.
 */
package pingan.speech.asr;

public interface PARecognizerListener {
	void onVolumeChanged(int volume);
	void onBeginOfSpeech();
	void onEndOfSpeech();
	void onResult(String results);
	void onError(int errorCode, String errorDescription);
}
