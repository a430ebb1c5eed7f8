/*
 * Runs the library the way an app would, under Robolectric. It starts the local services, marks
 * the network connected, logs in, turns the text into speech and keeps the PCM that was played. It
 * then feeds that PCM as microphone input to a recognizer and to an understander. Each stage
 * builds its engine, prints callbacks through a listener that also sets an AtomicBoolean, waits on
 * that flag with SpeechTestSupport.await and destroys the engine, so the stages run strictly one
 * after another. The played PCM is the only data passed between stages.
 */
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.iflytek.aipsdk.util.SpeechError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import pingan.speech.SpeechTestSupport;
import pingan.speech.asr.PARecognizer;
import pingan.speech.asr.PARecognizerListener;
import pingan.speech.login.LoginSDK;
import pingan.speech.login.Param;
import pingan.speech.nlp.PAUnderstander;
import pingan.speech.nlp.PAUnderstanderListener;
import pingan.speech.tts.PASynthesizer;
import pingan.speech.tts.PASynthesizerListener;
import stubs.SpeechServices;

/**
 * What an app does with the library, run under Robolectric against the stand-ins:
 * mvn -B -q test -Dtest=SpeechExample -Dtext=今天天气怎么样 [-DuserId=...]
 */
@RunWith(RobolectricTestRunner.class)
public class SpeechExample {
    /**
     * Passed as the app id to the login and to every engine created below.
     */
    private static final String APP_ID = "demo-app";

    /**
     * Fails only through await's ten-second timeout or an exception thrown by a stage.
     */
    @Test
    public void run() throws Exception {
        // -Dtext and -DuserId override these values; when they are absent the defaults are used.
        String text = System.getProperty("text", "今天天气怎么样");
        String userId = System.getProperty("userId", "demo-user");
        Context context = SpeechTestSupport.context();
        // startServices points both config addresses at the local services and reuses one instance
        // per process.
        SpeechServices services = SpeechTestSupport.startServices();
        // Gives the shadowed ConnectivityManager a connected Wi-Fi network as its active network,
        // so checks of the active network pass.
        SpeechTestSupport.setNetworkConnected(true);

        LoginSDK.initialSDK(context, SpeechTestSupport.ENGINE_URL, APP_ID, userId);
        // Waits until a log under the tag PALoginSDK* starts with loginPostHandler, which means
        // the user check has answered; only then are Param.ENV and loginsuccess worth printing.
        SpeechTestSupport.await(() -> ShadowLog.getLogsForTag("PALoginSDK*").stream()
                .anyMatch(log -> log.msg.startsWith("loginPostHandler")));
        System.out.println("[启动] ENV=" + Param.ENV + " userId=" + userId + " 用户校验通过=" + LoginSDK.loginsuccess);

        // The PCM returned here is played back as microphone input by both of the next stages.
        byte[] pcm = speak(context, text);
        recognize(context, pcm);
        understand(context, pcm);

        // The sleep gives background threads time to post; idling the main looper then runs their
        // tasks, so their log lines are in ShadowLog before the scan.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // ShadowLog holds every line logged so far, and only the lines that carry the log-record
        // result marker are echoed.
        for (ShadowLog.LogItem log : ShadowLog.getLogs()) {
            if (log.msg.contains("日志记录请求结果")) {
                System.out.println("[日志] " + log.tag + " " + log.msg);
            }
        }
        services.stop();
    }

    private static byte[] speak(Context context, String text) throws Exception {
        final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        // The listener receives each buffer written to an AudioTrack, so pcm ends up holding
        // exactly what the synthesizer played.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> pcm.write(data, 0, data.length));
        final AtomicBoolean done = new AtomicBoolean();
        PASynthesizer tts = new PASynthesizer().createSynthesizer(context, SpeechTestSupport.ENGINE_URL, APP_ID);
        tts.startSpeaking(text, new PASynthesizerListener() {
            public void onSpeakBegin() {
                print("合成", "onSpeakBegin");
            }
            public void onBufferProgress(int percent, int beginPos, int endPos, String info) {
                print("合成", "onBufferProgress " + percent + "% [" + beginPos + "," + endPos + ")");
            }
            public void onSpeakPaused() {
                print("合成", "onSpeakPaused");
            }
            public void onSpeakResumed() {
                print("合成", "onSpeakResumed");
            }
            public void onSpeakProgress(int percent, int beginPos, int endPos) {
                print("合成", "onSpeakProgress " + percent + "% [" + beginPos + "," + endPos + ")");
            }
            // This is the only callback that ends the wait; a null error means success, otherwise
            // the code is printed.
            public void onCompleted(SpeechError error) {
                print("合成", "onCompleted " + (error == null ? "成功" : error.getErrorCode()));
                done.set(true);
            }
            public void onBufferCompleted(String block, int index) {
                print("合成", "onBufferCompleted " + index + " " + block);
            }
            public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
            }
            public void onPreError(int errorCode) {
            }
        });
        // await keeps idling the main looper while it polls, so work posted there still runs.
        SpeechTestSupport.await(done::get);
        tts.destroy();
        print("合成", "播放的 PCM：" + pcm.size() + " 字节");
        return pcm.toByteArray();
    }

    private static void recognize(Context context, byte[] pcm) throws Exception {
        final AtomicBoolean done = new AtomicBoolean();
        PARecognizer asr = new PARecognizer().createRecognizer(context, SpeechTestSupport.ENGINE_URL, APP_ID);
        asr.setSceneId("demo");
        // Installs an AudioRecord source that returns pcm and then zeros, sleeping one millisecond
        // for every 32 bytes requested.
        SpeechTestSupport.microphone(pcm);
        asr.startListening(new PARecognizerListener() {
            private int volume = 0;

            // Prints only new maxima, so the output shows the rising volume without a line per
            // chunk.
            public void onVolumeChanged(int v) {
                if (v > volume) {
                    volume = v;
                    print("识别", "onVolumeChanged " + v);
                }
            }
            public void onBeginOfSpeech() {
                print("识别", "onBeginOfSpeech");
            }
            public void onEndOfSpeech() {
                print("识别", "onEndOfSpeech");
            }
            public void onResult(String results) {
                print("识别", "onResult " + results);
                // The flag becomes true once a result ends with "pgs":1} and stays true after
                // that; earlier partial results do not end the wait.
                done.set(done.get() || results.endsWith("\"pgs\":1}"));
            }
            public void onError(int errorCode, String errorDescription) {
                print("识别", "onError " + errorCode + " " + errorDescription);
                done.set(true);
            }
        });
        // Lets the recognizer read all of pcm before it is stopped; only after that does the wait
        // for the final result begin.
        listen(pcm);
        asr.stopListening();
        SpeechTestSupport.await(done::get);
        asr.destroy();
    }

    private static void understand(Context context, byte[] pcm) throws Exception {
        final AtomicBoolean done = new AtomicBoolean();
        PAUnderstander nlp = new PAUnderstander().createUnderstander(context, SpeechTestSupport.ENGINE_URL, APP_ID);
        nlp.setSceneId("demo");
        SpeechTestSupport.microphone(pcm);
        nlp.startListening(new PAUnderstanderListener() {
            public void onVolumeChanged(int volume) {
            }
            public void onBeginOfSpeech() {
                print("理解", "onBeginOfSpeech");
            }
            public void onEndOfSpeech() {
                print("理解", "onEndOfSpeech");
            }
            public void onResult(String resultString) {
                print("理解", "onResult " + resultString);
                // Any result, or any error, ends this stage.
                done.set(true);
            }
            public void onError(int errorCode, String errorMsg) {
                print("理解", "onError " + errorCode + " " + errorMsg);
                done.set(true);
            }
        });
        listen(pcm);
        nlp.stopListening();
        SpeechTestSupport.await(done::get);
        nlp.destroy();
    }

    /** Lets the microphone play the PCM (16 kHz, 16 bit: 32 bytes a millisecond), and a little more. */
    private static void listen(byte[] pcm) throws InterruptedException {
        // For example, 32000 bytes give 1000 ms of audio plus 300 ms, so the sleep lasts 1300 ms.
        Thread.sleep(pcm.length / 32 + 300);
    }

    private static void print(String job, String line) {
        System.out.println("[" + job + "] " + line);
    }
}
