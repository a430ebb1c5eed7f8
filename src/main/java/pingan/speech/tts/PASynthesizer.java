/*
 * Wraps one iFlytek SpeechSynthesizer for cloud synthesis and relays its callbacks to a listener
 * the caller supplies. The engine, its settings, the text and the caller's listener live in static
 * fields, so every PASynthesizer instance shares one engine and the latest values.
 * createSynthesizer must run before startSpeaking, isSpeaking and the pause, resume and stop
 * methods, because they call mTts without a null check. Each time playback begins, a background
 * thread posts a usage record over HTTP and hands the response to a Handler that only logs it.
 */
package pingan.speech.tts;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.iflytek.aipsdk.tts.SpeechSynthesizer;
import com.iflytek.aipsdk.tts.SynthesizerListener;
import com.iflytek.aipsdk.util.SpeechError;

import pingan.speech.login.Param;
import pingan.speech.util.HttpUtil;
import pingan.speech.util.PALogUtil;

public class PASynthesizer implements PASynthesizerInterface {

    // 语音合成对象
    private static SpeechSynthesizer mTts = null;
    // 合成的文字
    private static String ttsText = "";
    // 合成状态监听接口
    private static PASynthesizerListener paSynthesizerListener;
    // 主机地址
    private static String murl;
    // appId
    private static String mappId = "";
    // rest参数
    private static String params;
    // 场景ID
    private static String sceneId = "比赛";
    // 用户ID
    private static String userId = "";
    // vid
    private static int mvid = 65040;

    private static final String TAG = "PASynthesizer_TTS*";

    @Override
    public synchronized PASynthesizer createSynthesizer(Context context, String url, String appId) {
        // url and appId are stored first because setVid builds the parameter string from them.
        murl = url;
        mappId = appId;
        // 创建合成对象
        mTts = new SpeechSynthesizer(context, null);
        // 设置合成vid
        setVid(mvid);

        // params here is the string setVid just built, since mTts was created and is non-null at
        // that point.
        PALogUtil.d(TAG, "params=" + params);

        // A new instance is returned, but its state is the shared statics, so it and the receiver
        // control the same engine.
        return new PASynthesizer();
    }

    @Override
    public void setVid(int vid) {
        // The vid is stored even with no engine, so a later createSynthesizer picks it up.
        mvid = vid;
        if (mTts != null) {
            // 设置合成源-云、本地、混合合成
            params = "engine_type=cloud,svc=tts,uid=" + "65040" + ",aue=raw" + ",vid=" + mvid + ",url=" + murl + "/iat/"
                    + ",appid=" + mappId + ",auf=4,output=pcm";
            // Example: vid 12, url U and appId A give
            // "engine_type=cloud,svc=tts,uid=65040,aue=raw,vid=12,url=U/iat/,appid=A,auf=4,output=pcm";
            // uid stays 65040 whatever the vid. The string is applied both through setNewParams
            // and as the "param" parameter.
            mTts.setNewParams(params);
            mTts.setParameter("param", params);
            PALogUtil.d(TAG, "setVid-----param=" + params);
        }
        PALogUtil.d(TAG, "setVid,mvid=" + mvid);
    }

    @Override
    public int startSpeaking(String text, PASynthesizerListener paSynthesizerListener) {
        // The listener is stored before synthesis starts so the forwarding callbacks have a
        // target; the engine's return code is passed straight back.
        PASynthesizer.paSynthesizerListener = paSynthesizerListener;
        ttsText = text;
        return mTts.startSpeaking(text, mTtsListener);
    }

    @Override
    public boolean isSpeaking() {
        return mTts.isSpeaking();
    }

    /*
     * 暂停播放
     */
    @Override
    public void pauseSpeaking() {
        mTts.pauseSpeaking();

    }

    /*
     * 恢复播放
     */
    @Override
    public void resumeSpeaking() {
        mTts.resumeSpeaking();

    }

    /*
     * 停止播放
     */
    @Override
    public void stopSpeaking() {
        mTts.stopSpeaking();
    }

    @Override
    public void destroy() {
        // 退出时释放连接
        if (mTts != null) {
            mTts.destroy();
            PALogUtil.d(TAG, "mTts-----destroy");
        }
    }

    /**
     * Built with the no-argument constructor, so it delivers on the Looper of the thread that
     * constructs this instance; it only logs the POST result found under "value".
     */
    Handler recordPostHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle b = msg.getData();
            String resultAnalysis = b.getString("value");
            PALogUtil.d(TAG, "recordPostHandler-----日志记录请求结果-->" + resultAnalysis);
        }
    };

    Runnable recordPostThread = new Runnable() {

        @Override
        public void run() {
            // ttsText is read when the thread runs, not when it was started.
            String requestUrl = Param.LOG_RECORD_URL;
            String env = Param.ENV;
            // Only the text and userId are URL-encoded; appId, sceneId and env go in as they are.
            // The text gets a fixed label prefixed before encoding.
            String param = "text=" + HttpUtil.encode("语音播报内容：" + ttsText) + "&appId=" + mappId + "&sceneId=" + sceneId + "&userId=" + HttpUtil.encode(userId)
                    + "&system=android&env=" + env + "&type=TTS";

            String resultAnalysis = "";
            // A null or empty log URL skips the request and reports an empty result.
            if (requestUrl == null || requestUrl.equals("")) {
                resultAnalysis = "";
            } else {
                resultAnalysis = HttpUtil.sendPost(requestUrl, param);
            }
            PALogUtil.d(TAG, "recordPostThread-----url=" + requestUrl);
            PALogUtil.d(TAG, "recordPostThread-----para=" + param);
            // The result reaches recordPostHandler in a Bundle under "value", the key the handler
            // reads.
            Message message = new Message();
            Bundle b = new Bundle();
            b.putString("value", resultAnalysis);
            message.setData(b);
            recordPostHandler.sendMessage(message);
        }

    };

    /**
     * 合成回调监听。
     */
    private SynthesizerListener mTtsListener = new SynthesizerListener() {

        @Override
        public void onSpeakBegin() {
            // The caller is notified first, then one log-record thread is started per onSpeakBegin
            // call.
            paSynthesizerListener.onSpeakBegin();
            new Thread(recordPostThread).start();// 开启线程进行日志记录请求
        }

        /**
         * 缓冲进度回调。
         *
         * @param percent
         *            缓冲进度，0-100
         * @param beginPos
         *            合成文本的缓冲起始位置
         * @param endPos
         *            合成文本的缓冲结束位置
         */
        @Override
        public void onBufferProgress(int percent, int beginPos, int endPos, String info) {
            // Like the other callbacks here, passes its arguments unchanged to whichever listener
            // startSpeaking stored last.
            paSynthesizerListener.onBufferProgress(percent, beginPos, endPos, info);

        }

        /**
         * 暂停播放。
         */
        @Override
        public void onSpeakPaused() {
            paSynthesizerListener.onSpeakPaused();

        }

        /**
         * 继续播放。
         */
        @Override
        public void onSpeakResumed() {

            paSynthesizerListener.onSpeakResumed();
        }

        /**
         * 播放进度回调。
         *
         * @param percent
         *            播放进度，0-100
         * @param beginPos
         *            当前播放文本的起始位置。
         * @param endPos
         *            当前播放文本的结束位置。
         */
        @Override
        public void onSpeakProgress(int percent, int beginPos, int endPos) {
            paSynthesizerListener.onSpeakProgress(percent, beginPos, endPos);
        }

        /**
         * 在合成的整个生命周期内回调。 正常的回调顺序为：onSpeakBegin -> ... ->
         * onCompleted。如果有暂停或继续操作，则可能出现多次onSpeakPaused或onSpeakResumed。
         *
         * @param error
         *            SpeechError 对象。error为null时，表示正常播放完成。
         */
        @Override
        public void onCompleted(SpeechError error) {
            // error is passed through as is, including null.
            paSynthesizerListener.onCompleted(error);

        }

        /**
         * 合成完成回调。
         *
         * @param text
         *            合成完毕的文本。
         * @param index
         *            文本块的序号，维护与参数text相同索引的文本。
         */
        @Override
        public void onBufferCompleted(String text, int index) {
            paSynthesizerListener.onBufferCompleted(text, index);
        }

        /**
         * onEvent回调函数。 保留扩展接口。
         *
         * @param what
         *            事件类型
         * @param arg0
         *            事件相关参数，可能为空，详见事件定义
         * @param arg1
         *            事件相关参数，可能为空，详见事件定义
         */
        @Override
        public void onEvent(int what, int arg0, int arg1, Bundle bundle) {
            paSynthesizerListener.onEvent(what, arg0, arg1, bundle);
        }

        @Override
        public void onPreError(int errorCode) {
            paSynthesizerListener.onPreError(errorCode);
        }

    };
}
