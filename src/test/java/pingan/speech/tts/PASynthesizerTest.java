package pingan.speech.tts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.iflytek.aipsdk.util.SpeechError;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import pingan.speech.SpeechTestSupport;

@RunWith(RobolectricTestRunner.class)
public class PASynthesizerTest {
    private static final String FIRST = "今天天气很好。";
    private static final String TEXT = FIRST + "我们去公园吧！";

    /** Records each callback as a line, and the audio played. */
    public static class Recorder implements PASynthesizerListener {
        public final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        public final ByteArrayOutputStream audio = new ByteArrayOutputStream();
        PASynthesizer tts;

        public Recorder() {
            ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
                synchronized (audio) {
                    audio.write(data, 0, data.length);
                }
                onWrite();
            });
        }

        void onWrite() {
        }

        public byte[] audio() {
            synchronized (audio) {
                return audio.toByteArray();
            }
        }

        public void onSpeakBegin() {
            events.add("begin");
        }

        public void onBufferProgress(int percent, int beginPos, int endPos, String info) {
            events.add("buffer " + percent + " " + beginPos + "-" + endPos);
        }

        public void onSpeakPaused() {
            events.add("paused");
        }

        public void onSpeakResumed() {
            events.add("resumed");
        }

        public void onSpeakProgress(int percent, int beginPos, int endPos) {
            events.add("progress " + percent + " speaking " + tts.isSpeaking());
        }

        public void onCompleted(SpeechError error) {
            events.add("completed " + (error == null ? null : error.getErrorCode()));
        }

        public void onBufferCompleted(String text, int index) {
            events.add("block " + index + " " + text);
        }

        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
        }

        public void onPreError(int errorCode) {
        }
    }

    private PASynthesizer tts;

    @Before
    public void setUp() throws Exception {
        SpeechTestSupport.login(SpeechTestSupport.USER_ID);
        tts = new PASynthesizer().createSynthesizer(SpeechTestSupport.context(), SpeechTestSupport.ENGINE_URL,
                SpeechTestSupport.APP_ID);
    }

    @Test
    public void textInGivesAudioCarryingItBlockCallbacksAndOneLogRecord() throws Exception {
        Recorder listener = new Recorder();
        listener.tts = tts;

        assertEquals(0, tts.startSpeaking(TEXT, listener));
        SpeechTestSupport.await(() -> listener.events.contains("completed null")
                && !SpeechTestSupport.services.logRecords.isEmpty());

        assertEquals(Arrays.asList("buffer 50 0-7", "block 0 " + FIRST, "begin", "progress 50 speaking true",
                "buffer 100 7-14", "block 1 我们去公园吧！", "progress 100 speaking true", "completed null"),
                listener.events);
        assertArrayEquals(SpeechTestSupport.pcmOf(TEXT), listener.audio());
        assertFalse(tts.isSpeaking());
        Map<String, String> record = SpeechTestSupport.services.logRecords.get(0);
        assertEquals("TTS", record.get("type"));
        assertEquals("语音播报内容：" + TEXT, record.get("text"));
    }

    @Test
    public void pausedSpeechWaitsAndCompletesAfterResume() throws Exception {
        final CountDownLatch written = new CountDownLatch(1);
        final CountDownLatch paused = new CountDownLatch(1);
        Recorder listener = new Recorder() {
            @Override
            void onWrite() {
                written.countDown();
                try {
                    paused.await();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        };
        listener.tts = tts;
        tts.startSpeaking(TEXT, listener);
        written.await();
        tts.pauseSpeaking();
        paused.countDown();
        Thread.sleep(300);

        assertTrue(tts.isSpeaking());
        assertTrue(listener.events.contains("paused"));
        assertFalse(listener.events.contains("completed null"));
        assertArrayEquals(SpeechTestSupport.pcmOf(FIRST), listener.audio());

        tts.resumeSpeaking();
        SpeechTestSupport.await(() -> listener.events.contains("completed null"));
        assertTrue(listener.events.contains("resumed"));
        assertArrayEquals(SpeechTestSupport.pcmOf(TEXT), listener.audio());
    }
}
