package pingan.speech.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import pingan.speech.SpeechTestSupport;
import pingan.speech.util.HttpUtil;
import stubs.SpeechServices;

/** A class of its own: LoginSDK fetches its config once a process. */
@RunWith(RobolectricTestRunner.class)
public class LoginSDKConfigRetryTest {

    @Test
    public void aNullConfigAnswerIsFetchedAgain() throws Exception {
        SpeechServices services = SpeechTestSupport.startServices();
        // a config service that first answers "null", then what the stand-in answers
        AtomicInteger requests = new AtomicInteger();
        HttpServer config = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        config.createContext("/GetConfig", exchange -> {
            String answer = requests.getAndIncrement() == 0 ? "null" : HttpUtil.sendPost(services.url("GetConfig"), "");
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        config.start();
        Param.GETCONFIG_PRD_URL = "http://127.0.0.1:" + config.getAddress().getPort() + "/GetConfig";
        try {
            SpeechTestSupport.setNetworkConnected(true);
            LoginSDK.initialSDK(SpeechTestSupport.context(), SpeechTestSupport.ENGINE_URL, SpeechTestSupport.APP_ID,
                    SpeechTestSupport.USER_ID);
            SpeechTestSupport.await(() -> ShadowLog.getLogsForTag("PALoginSDK*").stream()
                    .anyMatch(log -> log.msg.startsWith("loginPostHandler")));
        } finally {
            config.stop(0);
        }
        assertTrue(requests.get() >= 2);
        assertEquals("local", Param.ENV);
        assertEquals(services.url("Analysis"), Param.ANALYSIS_URL);
        assertTrue(LoginSDK.loginsuccess);
    }
}
