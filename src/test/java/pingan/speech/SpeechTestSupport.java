package pingan.speech;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import pingan.speech.asr.PARecognizerListener;
import pingan.speech.login.LoginSDK;
import pingan.speech.login.Param;
import pingan.speech.nlp.PAUnderstanderListener;
import stubs.SpeechServices;

/** What the tests share: the services stand-in, a connected network, a paced microphone and waiting. */
public final class SpeechTestSupport {
    public static final String APP_ID = "app-1";
    public static final String USER_ID = "user-1";
    /** An engine address other than Param.CS_URL, so the production config address is used. */
    public static final String ENGINE_URL = "127.0.0.1:1";
    /** One LoginSDK start and one services stand-in per test class: LoginSDK fetches its config once a process. */
    public static SpeechServices services;

    private SpeechTestSupport() {
    }

    /** A recognition or understanding listener that records each callback as a line, and the volumes. */
    public static class Recorder implements PARecognizerListener, PAUnderstanderListener {
        /**
         * Synchronized lists, because callbacks arrive on session threads while the test reads.
         */
        public final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        public final List<Integer> volumes = Collections.synchronizedList(new ArrayList<Integer>());

        public void onVolumeChanged(int volume) {
            volumes.add(volume);
        }

        public void onBeginOfSpeech() {
            events.add("begin");
        }

        public void onEndOfSpeech() {
            events.add("end");
        }

        public void onResult(String result) {
            events.add(result);
        }

        public void onError(int errorCode, String errorDescription) {
            events.add(errorCode + " " + errorDescription);
        }
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static void setNetworkConnected(boolean connected) {
        ConnectivityManager cm = context().getSystemService(ConnectivityManager.class);
        // null as the active network makes NetworkUtil.checkNetwork throw 20001.
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Starts the services stand-in and points the config addresses at it. */
    public static SpeechServices startServices() throws Exception {
        // services is static, so it starts once per process. Later calls only point the addresses
        // at it again.
        if (services == null) {
            services = SpeechServices.start();
        }
        // Both config addresses point at the same service, so either environment in Param reaches
        // it.
        Param.GETCONFIG_STG_URL = services.url("GetConfig");
        Param.GETCONFIG_PRD_URL = services.url("GetConfig");
        return services;
    }

    /**
     * LoginSDK.initialSDK as an app calls it, once a class, waiting until the user check has answered;
     * each test's log records start empty.
     */
    public static void login(String userId) throws Exception {
        setNetworkConnected(true);
        // A non-null services also means login already ran. A class that called startServices
        // first skips initialSDK here.
        if (services == null) {
            startServices();
            // Cleared first so await matches only this login's line.
            ShadowLog.clear();
            LoginSDK.initialSDK(context(), ENGINE_URL, APP_ID, userId);
            await(() -> ShadowLog.getLogsForTag("PALoginSDK*").stream()
                    .anyMatch(log -> log.msg.startsWith("loginPostHandler")));
        }
        // Cleared on every call, so each test sees only its own log requests.
        services.logRecords.clear();
    }

    /** Audio that carries text in the engine stand-in: each UTF-8 byte a sample, then a 0 sample. */
    public static byte[] pcmOf(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // Four bytes per text byte: a sample whose low byte is the text byte and high byte is 0,
        // then a zero sample. "你" is 3 UTF-8 bytes and becomes 12 bytes of PCM.
        byte[] pcm = new byte[bytes.length * 4];
        for (int i = 0; i < bytes.length; i++) {
            pcm[4 * i] = bytes[i];
        }
        return pcm;
    }

    /** The microphone plays pcm, then silence, paced as a device paces its reads. */
    public static void microphone(final byte[] pcm) {
        // Replaces the source for every AudioRecord. The position restarts at 0.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int position = 0;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                try {
                    // size/32 ms: a 1280-byte read sleeps 40 ms, which is 16 kHz at 16 bit.
                    Thread.sleep(size / 32);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // Reads may come from more than one recorder thread, so position is guarded.
                synchronized (this) {
                    // n is 0 once pcm is used up, and the rest of the read is zero-filled.
                    int n = Math.max(0, Math.min(size, pcm.length - position));
                    System.arraycopy(pcm, position, data, offset, n);
                    Arrays.fill(data, offset + n, offset + size, (byte) 0);
                    position += n;
                }
                // Always the full size, so the reader never sees an end or an error, only silence.
                return size;
            }
        });
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Each await allows ten seconds.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Idling runs callbacks posted to the main looper, which the condition may depend on.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
