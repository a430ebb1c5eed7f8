package pingan.speech.nlp;

import android.content.Context;

/**
 * createUnderstander returns a new instance. The silence timer belongs to each instance, but the
 * recognizer is shared, so call setSilenceTime on the same object before startListening.
 */
public interface PAUnderstanderInterface {


    /**
     * 创建语音理解。
     *
     * @param context
     * @param url 用户所选环境url
     * @param appid 用户所选环境appid
     */
    PAUnderstander createUnderstander(Context context, String url, String appid);

    /**
     * 设置语义分析类型。
     *
     * @param analysisType
     */
    void setAnalysisType(String analysisType);

    /**
     * 开始识别。
     *
     * @param understanderListener 结果回调。
     */
    int startListening(PAUnderstanderListener understanderListener);

    /**
     * 停止识别。
     */
    void stopListening();
    
    /**
     * 是否正在识别。
     */
    
    boolean isListening();
    
    /**
     * 取消识别。
     */
    
    void cancel();
    
    /**
     * 释放资源。
     */
    
    void destroy();
    /**
     * 设置静音超时时间（秒）。
     *
     * @param timeout
     */
    
    void setSilenceTime(int timeout);
    /**
     * 设置场景编号。
     *
     * @param scene_Id
     */
	void setSceneId(String scene_Id);

}
