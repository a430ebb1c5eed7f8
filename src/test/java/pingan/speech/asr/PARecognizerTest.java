package pingan.speech.asr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.iflytek.aipsdk.asr.RecognizerListener;
import com.iflytek.aipsdk.asr.RecognizerResult;
import com.iflytek.aipsdk.asr.SpeechRecognizer;
import com.iflytek.aipsdk.common.SpeechUtility;
import com.iflytek.aipsdk.util.SpeechError;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import pingan.speech.SpeechTestSupport;
import pingan.speech.login.Param;

@RunWith(RobolectricTestRunner.class)
public class PARecognizerTest {
    private static final String SENTENCE = "今天天气怎么样";

    private PARecognizer asr;

    @Before
    public void setUp() throws Exception {
        SpeechTestSupport.login(SpeechTestSupport.USER_ID);
        asr = new PARecognizer().createRecognizer(SpeechTestSupport.context(), SpeechTestSupport.ENGINE_URL,
                SpeechTestSupport.APP_ID);
        asr.setSceneId("scene-1");
    }

    @Test
    public void sentenceInGivesPartialAndOptimizedFinalAndOneLogRecord() throws Exception {
        SpeechTestSupport.microphone(SpeechTestSupport.pcmOf(SENTENCE));
        SpeechTestSupport.Recorder listener = new SpeechTestSupport.Recorder();

        assertEquals(0, asr.startListening(listener));
        SpeechTestSupport.await(() -> listener.events.contains("{\"result\":\"" + SENTENCE + "\",\"pgs\":0}"));
        assertTrue(asr.isListening());
        asr.stopListening();
        SpeechTestSupport.await(() -> listener.events.contains("{\"result\":\"" + SENTENCE + "。\",\"pgs\":1}")
                && listener.events.contains("end") && !SpeechTestSupport.services.logRecords.isEmpty());

        assertEquals("begin", listener.events.get(0));
        assertTrue(listener.volumes.get(0) > 1); // the sentence, louder than silence
        assertFalse(asr.isListening());
        Map<String, String> record = SpeechTestSupport.services.logRecords.get(0);
        assertEquals("ASR", record.get("type"));
        assertEquals(SENTENCE, record.get("text"));
        assertEquals(SpeechTestSupport.APP_ID, record.get("appId"));
        assertEquals("scene-1", record.get("sceneId"));
        assertEquals(SpeechTestSupport.USER_ID, record.get("userId"));
    }

    @Test
    public void textWithFormDelimitersReachesTheOptimizeServiceWhole() throws Exception {
        String text = "牛奶&面包=20%";
        SpeechTestSupport.microphone(SpeechTestSupport.pcmOf(text));
        SpeechTestSupport.Recorder listener = new SpeechTestSupport.Recorder();
        asr.startListening(listener);
        SpeechTestSupport.await(() -> listener.events.size() >= 2);
        asr.stopListening();
        SpeechTestSupport.await(() -> listener.events.stream().anyMatch(event -> event.endsWith("\"pgs\":1}")));
        assertTrue(listener.events.toString(), listener.events.contains("{\"result\":\"" + text + "。\",\"pgs\":1}"));
    }

    @Test
    public void anEngineErrorOrACancelStopsTheSilenceTimer() throws Exception {
        SpeechTestSupport.microphone(new byte[0]);
        SpeechTestSupport.Recorder listener = new SpeechTestSupport.Recorder();
        asr.setSilenceTime(3);
        SpeechUtility.get_mt_scylla().SCYMTUninitialize(); // as a refused user check does
        try {
            asr.startListening(listener);
            SpeechTestSupport.await(() -> listener.events.size() >= 2 && !asr.isListening());
        } finally {
            SpeechUtility.createUtility(SpeechTestSupport.context(), null);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals(Arrays.asList("begin", "10111 引擎未初始化"), listener.events);

        listener.events.clear();
        asr.startListening(listener);
        SpeechTestSupport.await(() -> listener.events.contains("begin") && listener.volumes.size() >= 2);
        asr.cancel();
        SpeechTestSupport.await(() -> !asr.isListening());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        Thread.sleep(200);
        assertEquals(Arrays.asList("begin", "end"), listener.events);
    }

    @Test
    public void withoutOptimizeAddressTheEnginesFinalResultIsPassedOn() throws Exception {
        String optimizeUrl = Param.RECOGNIZE_OPTIMIZE_URL;
        Param.RECOGNIZE_OPTIMIZE_URL = "";
        try {
            SpeechTestSupport.microphone(SpeechTestSupport.pcmOf(SENTENCE));
            SpeechTestSupport.Recorder listener = new SpeechTestSupport.Recorder();
            asr.startListening(listener);
            SpeechTestSupport.await(() -> listener.events.size() >= 2);
            asr.stopListening();
            SpeechTestSupport.await(() -> listener.events.contains("{\"result\":\"" + SENTENCE + "\",\"pgs\":1}"));
        } finally {
            Param.RECOGNIZE_OPTIMIZE_URL = optimizeUrl;
        }
    }

    @Test
    public void silenceLongerThanSilenceTimeGives10118AndStops() throws Exception {
        SpeechTestSupport.microphone(new byte[0]);
        SpeechTestSupport.Recorder listener = new SpeechTestSupport.Recorder();
        asr.setSilenceTime(3);
        asr.startListening(listener);
        SpeechTestSupport.await(() -> listener.events.contains("begin"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(Arrays.asList("begin"), listener.events);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        SpeechTestSupport.await(() -> !asr.isListening());
        assertEquals(Arrays.asList("begin", "10118 未识别到声音", "end"), listener.events);
    }

    @Test
    public void leadingAudioIsDroppedForFilterTimeAndVolumeFollowsLoudness() throws Exception {
        // 80 ms at 16 kHz, 16 bit: 2560 bytes, two of the recorder's reads
        byte[] pcm = Arrays.copyOf(SpeechTestSupport.pcmOf("丢"), 2560 + 1280);
        for (int i = 2560; i < pcm.length; i += 2) {
            pcm[i] = (byte) 300; // 300 as a sample: loud, and no text
            pcm[i + 1] = (byte) (300 >> 8);
        }
        byte[] kept = SpeechTestSupport.pcmOf("留");
        pcm = Arrays.copyOf(pcm, pcm.length + 2 + kept.length); // text begins after a 0 sample
        System.arraycopy(kept, 0, pcm, pcm.length - kept.length, kept.length);
        SpeechTestSupport.microphone(pcm);

        SpeechRecognizer recognizer = SpeechRecognizer.createRecognizer(SpeechTestSupport.context(), null);
        recognizer.setParameter("param", "svc=iat");
        recognizer.setParameter("filter_audio_time", "80");
        final List<Integer> volumes = Collections.synchronizedList(new ArrayList<Integer>());
        final List<String> results = Collections.synchronizedList(new ArrayList<String>());
        recognizer.startListening(new RecognizerListener() {
            public void onVolumeChanged(int volume, byte[] data) {
                volumes.add(volume);
            }
            public void onBeginOfSpeech() {
            }
            public void onEndOfSpeech() {
            }
            public void onResult(RecognizerResult result, boolean isLast) {
                results.add(result.getResultString());
            }
            public void onError(SpeechError error) {
                results.add("error " + error.getErrorCode());
            }
            public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
            }
            public void onWakeUp(String result, int type) {
            }
        });
        SpeechTestSupport.await(() -> volumes.size() >= 3);
        recognizer.stopListening();
        SpeechTestSupport.await(() -> !recognizer.isListening() && results.size() == 2);
        recognizer.destroy();

        // 300 squared, over 640 samples, divided by 1280 bytes: 10 * log10(45000) = 46
        assertEquals(46, (int) volumes.get(0));
        // silence: log10(0) is infinite, given as 1
        assertEquals(1, (int) volumes.get(2));
        assertEquals(Arrays.asList("{\"result\":\"留\",\"pgs\":0}", "{\"result\":\"留\",\"pgs\":1}"), results);
    }
}
