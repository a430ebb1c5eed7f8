package pingan.speech.tts;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import pingan.speech.SpeechTestSupport;

/** A class of its own: the engine exists from LoginSDK.initialSDK on, for the rest of the process. */
@RunWith(RobolectricTestRunner.class)
public class PASynthesizerNoEngineTest {

    @Test
    public void beforeStartUpSpeakingCompletesWith10111AndNoAudio() throws Exception {
        PASynthesizer tts = new PASynthesizer().createSynthesizer(SpeechTestSupport.context(),
                SpeechTestSupport.ENGINE_URL, SpeechTestSupport.APP_ID);
        PASynthesizerTest.Recorder listener = new PASynthesizerTest.Recorder();
        listener.tts = tts;

        tts.startSpeaking("你好。", listener);
        SpeechTestSupport.await(() -> !listener.events.isEmpty());

        assertEquals(Arrays.asList("completed 10111"), listener.events);
        assertEquals(0, listener.audio().length);
    }
}
