package pingan.speech.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import pingan.speech.SpeechTestSupport;
import stubs.SpeechServices;

@RunWith(RobolectricTestRunner.class)
public class LoginSDKTest {

    @Test
    public void startUpFillsParamFromTheConfigServiceAndAcceptsTheUser() throws Exception {
        SpeechTestSupport.login(SpeechTestSupport.USER_ID);
        SpeechServices services = SpeechTestSupport.services;

        assertEquals("local", Param.ENV);
        assertEquals(services.url("UserCheck"), Param.USER_CHECK_URL);
        assertEquals(services.url("LogRecord"), Param.LOG_RECORD_URL);
        assertEquals(services.url("RecognizeOptimize"), Param.RECOGNIZE_OPTIMIZE_URL);
        assertEquals(services.url("Analysis"), Param.ANALYSIS_URL);
        assertTrue(LoginSDK.loginsuccess);
    }

    @Test
    public void withoutNetworkStartUpShowsToastAndFetchesNothing() throws Exception {
        SpeechTestSupport.startServices();
        Param.ENV = "";
        Param.USER_CHECK_URL = "";
        SpeechTestSupport.setNetworkConnected(false);

        LoginSDK.initialSDK(SpeechTestSupport.context(), SpeechTestSupport.ENGINE_URL, SpeechTestSupport.APP_ID,
                SpeechTestSupport.USER_ID);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("初始化失败，请检查网络", ShadowToast.getTextOfLatestToast());
        assertEquals("", Param.ENV);
        assertEquals("", Param.USER_CHECK_URL);
    }
}
