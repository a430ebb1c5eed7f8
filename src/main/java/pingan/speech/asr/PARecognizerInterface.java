/*
 * Declares the operations PARecognizer implements: creating a recognizer, starting, stopping and
 * cancelling listening, and setting scene id and silence time.
 */
package pingan.speech.asr;

import android.content.Context;

public interface PARecognizerInterface {
	PARecognizer createRecognizer(Context mContext, String host, String appid);
	int startListening(PARecognizerListener paRecognizerListener);
	void stopListening();
	boolean isListening();
	void cancel();
	void destroy();
	void setSceneId(String sceneId);
	void setSilenceTime(int second);
}
