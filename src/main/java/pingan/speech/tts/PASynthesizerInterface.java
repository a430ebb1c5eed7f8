/*
 * Contract for a speech synthesizer wrapper: creation from a service url and app id, voice
 * selection and playback control.
 */
package pingan.speech.tts;

import android.content.Context;

public interface PASynthesizerInterface {

    PASynthesizer createSynthesizer(Context context, String url, String appId);

    int startSpeaking(String text, PASynthesizerListener paSynthesizerListener);

    boolean isSpeaking();

    void pauseSpeaking();

    void resumeSpeaking();

    void stopSpeaking();

    void destroy();

    void setVid(int vid);
}
