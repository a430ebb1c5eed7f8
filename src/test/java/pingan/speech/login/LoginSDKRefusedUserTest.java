package pingan.speech.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pingan.speech.SpeechTestSupport;
import pingan.speech.asr.PARecognizer;

/** A class of its own: LoginSDK fetches its config and checks the user once a process. */
@RunWith(RobolectricTestRunner.class)
public class LoginSDKRefusedUserTest {

    @Test
    public void refusedUserUninitialisesTheEngineSoASessionFails() throws Exception {
        SpeechTestSupport.login("");
        assertFalse(LoginSDK.loginsuccess);

        SpeechTestSupport.microphone(SpeechTestSupport.pcmOf("你好"));
        PARecognizer asr = new PARecognizer().createRecognizer(SpeechTestSupport.context(),
                SpeechTestSupport.ENGINE_URL, SpeechTestSupport.APP_ID);
        SpeechTestSupport.Recorder listener = new SpeechTestSupport.Recorder();
        asr.startListening(listener);
        SpeechTestSupport.await(() -> listener.events.size() >= 2);
        Thread.sleep(200);

        assertEquals("[begin, 10111 引擎未初始化]", listener.events.toString());
        assertFalse(asr.isListening());
    }
}
