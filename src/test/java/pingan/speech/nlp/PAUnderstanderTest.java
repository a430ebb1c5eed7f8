package pingan.speech.nlp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import pingan.speech.SpeechTestSupport;

@RunWith(RobolectricTestRunner.class)
public class PAUnderstanderTest {
    private static final String SENTENCE = "今天天气怎么样";

    private PAUnderstander nlp;

    @Before
    public void setUp() throws Exception {
        SpeechTestSupport.login(SpeechTestSupport.USER_ID);
        nlp = new PAUnderstander().createUnderstander(SpeechTestSupport.context(), SpeechTestSupport.ENGINE_URL,
                SpeechTestSupport.APP_ID);
        nlp.setSceneId("scene-2");
    }

    @Test
    public void sentenceInGivesTheAnalysisOfItsWordsAndOneLogRecord() throws Exception {
        SpeechTestSupport.microphone(SpeechTestSupport.pcmOf(SENTENCE));
        SpeechTestSupport.Recorder listener = new SpeechTestSupport.Recorder();
        nlp.startListening(listener);
        SpeechTestSupport.await(() -> listener.volumes.size() >= 2);
        nlp.stopListening();
        SpeechTestSupport.await(() -> listener.events.size() == 3 && !SpeechTestSupport.services.logRecords.isEmpty());

        assertEquals(Arrays.asList("begin", "end",
                "{\"type\":\"participle\",\"text\":\"今天天气怎么样\",\"words\":[\"今天\",\"天气\",\"怎么\",\"样\"]}"),
                listener.events);
        assertTrue(listener.volumes.get(0) > 1); // the sentence, louder than silence
        Map<String, String> record = SpeechTestSupport.services.logRecords.get(0);
        assertEquals("NLP", record.get("type"));
        assertEquals(SENTENCE + "_participle", record.get("text"));
        assertEquals("scene-2", record.get("sceneId"));
    }

    @Test
    public void silenceLongerThanSilenceTimeGives10118() throws Exception {
        SpeechTestSupport.microphone(new byte[0]);
        SpeechTestSupport.Recorder listener = new SpeechTestSupport.Recorder();
        nlp.setSilenceTime(3);
        nlp.startListening(listener);
        SpeechTestSupport.await(() -> listener.events.contains("begin"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        SpeechTestSupport.await(() -> !nlp.isListening());
        Thread.sleep(200);

        assertEquals(Arrays.asList("begin", "10118 未识别到声音", "end"), listener.events);
        assertEquals(0, SpeechTestSupport.services.logRecords.size());
    }
}
