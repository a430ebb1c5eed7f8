/*
 * Wraps a speech recognizer that turns one utterance into text and then sends it for semantic
 * analysis. createUnderstander configures the shared recognizer; startListening resets the session
 * and forwards recognizer callbacks to the caller's listener. Final segments accumulate in
 * textCache, and once stopListening has been called, the next result with non-empty text starts
 * two threads that POST the text to Param's analysis and log URLs; the analysis reply reaches the
 * listener's onResult through a Handler. An optional silence timer stops recognition and reports
 * an error if no valid result arrives in time. Most state is static, so all instances share one
 * recognizer, text buffer and listener.
 */
package pingan.speech.nlp;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;

import com.iflytek.aipsdk.asr.RecognizerListener;
import com.iflytek.aipsdk.asr.RecognizerResult;
import com.iflytek.aipsdk.asr.SpeechRecognizer;
import com.iflytek.aipsdk.util.SpeechError;

import pingan.speech.login.LoginSDK;
import pingan.speech.login.Param;
import pingan.speech.util.HttpUtil;
import pingan.speech.util.JsonParser;
import pingan.speech.util.PALogUtil;

public class PAUnderstander implements PAUnderstanderInterface{
	private static final String TAG = "PAUnderstander_NLP*";
	private static SpeechRecognizer mIat = null;// 语音听写对象
	/**
	 * Built from final recognition segments only and cleared by startListening.
	 */
	private static String textCache = "";// 缓存识别出的文本
	/**
	 * Set by stopListening; analysis is sent only while this is true.
	 */
	private static boolean stopFlag = false;//是否已经调用stopListening
	private static String mappId = "";// 
	private static String sceneId = "";// 
	private static String userId = "";// 
	private static String analysisType = "participle";
	/**
	 * Per instance, unlike most state here; true once the current session's text has been sent,
	 * which blocks a second send.
	 */
	private boolean analyzersuccess = false;
	private static int mTimeout;
    private CountDownTimer timer;
    private static PAUnderstanderListener paUnderstanderListener;
	public PAUnderstander() {
	}

	/**
	 * Returns a new instance rather than this one; mIat, userId and the listener are static and
	 * shared, while timer, analyzersuccess and the Handlers belong to each instance, and those
	 * Handlers bind to the Looper of the constructing thread.
	 */
	@Override
    public synchronized PAUnderstander createUnderstander(Context context, String url, String appId) {
		//语音识别扩展参数uc4默认拼接参数
    	String params = "extend_params={\"params\":\"eos="+Param.EOS_TIME+"\"}"//eos值前拼接完毕
		+",appid="+appId
		+",url="+url
		+",time_out="+"30"
		+",svc="+"iat"
		+",auf="+"audio/L16;rate=16000"
		+",aue="+"raw"
		+",type="+"1"
		+",uid="+"660Y5r"//默认必须传
		+","+Param.IAT_PARA
		;
    	
		// 此接口将同时处理语义理解和语音识别
		mIat = SpeechRecognizer.createRecognizer(context, null);
		mIat.setParameter("param", params);
		mappId = appId;
		// Copies LoginSDK.user_Id at creation, so initialSDK must have set it first; later changes
		// are not picked up.
		userId = LoginSDK.user_Id;	
        PALogUtil.d(TAG, "创建nlp");
		return new PAUnderstander();
	}
	@Override
	public void setAnalysisType(String mAnalysisType) {
		analysisType = mAnalysisType;
	}
	@Override
	public int startListening(PAUnderstanderListener mpaUnderstanderListener) {
		textCache = "";
		stopFlag = false;	
		analyzersuccess = false;
		paUnderstanderListener = mpaUnderstanderListener;
        int error = mIat.startListening(recognizerListener);
        // The timer runs only if setSilenceTime was given more than two seconds: 2 gives 2000 ms
        // and is skipped, 3 gives 3000 ms and starts it.
        if (null != timer &&  mTimeout > 2000) {
        	timer.start();
            PALogUtil.d(TAG, "timer.start-----mTimeout=" + mTimeout);
          }
        PALogUtil.d(TAG, "startListening-----mTimeout=" + mTimeout);
		return error;
	}
	@Override
	public void stopListening() {
		if (null != mIat) {
			stopFlag = true;
			// 结束语音识别
			mIat.stopListening();
			// Reset so that a final result arriving after the stop can still trigger the analysis
			// send.
			analyzersuccess = false;
			// cancel timer
			if (timer != null) {
				timer.cancel();
	            PALogUtil.d(TAG, "stopListening-----timer.cancel");
			}		
		}
	}

	@Override
	public boolean isListening() {
		return mIat.isListening();
	}

	@Override
	public void cancel() {
		mIat.cancel();
		if (timer != null) {
			timer.cancel();
		}
	}

	@Override
	public void destroy() {
		if (null != mIat) {
			// 退出时释放连接
			mIat.destroy();
		}
	}
	@Override  //设置本地sceneId
	public void setSceneId(String scene_Id) {
		sceneId = scene_Id;
	}
	// 请求分析线程handler
    Handler analyzerPostHandler = new Handler() {
		@Override
        public void handleMessage(Message msg) {
          super.handleMessage(msg);
          //取出Bundle
          Bundle data =msg.getData();
          String resultAnalysis =data.getString("value");
          PALogUtil.d(TAG,"analyzerPostHandler-----请求结果-->"+resultAnalysis);
          paUnderstanderListener.onResult(resultAnalysis);
        }
	};
	 
    //语义分析请求
	Runnable analyzerPostThread = new Runnable() {
		@Override
		public void run() {						
			String url = Param.ANALYSIS_URL;
			String env = Param.ENV;		
			// Only the text is URL-encoded; the other values are sent as they are.
			String para = "text=" + HttpUtil.encode(textCache) + "&appId=" + mappId + "&sceneId=" + sceneId +"&system=Android"+"&env="+env+"&type="+ analysisType;

			 String resultAnalysis="";
	         // With no URL or no text nothing is posted, and the listener still receives an empty
	         // string through the Handler.
	         if(url !=null && !url.equals("") && textCache !=null && !textCache.equals("")){
	        	 resultAnalysis = HttpUtil.sendPost(url, para);
	         }
			 PALogUtil.d(TAG,"analyzerPostThread-----url="+url);
			 PALogUtil.d(TAG,"analyzerPostThread-----para="+para);
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("value", resultAnalysis);
			msg.setData(data);
			analyzerPostHandler.sendMessage(msg);
		} 
	};
	// 日志记录线程handler
    Handler recordPostHandler = new Handler() {
		@Override
        public void handleMessage(Message msg) {
          super.handleMessage(msg);
          //取出Bundle
          Bundle data =msg.getData();
          String resultAnalysis =data.getString("value");
          
          //请求结果
          PALogUtil.d(TAG,"recordPostHandler-----日志记录请求结果-->"+resultAnalysis);
        }
	};
	//日志记录请求
	Runnable recordPostThread = new Runnable() {
		@Override
		public void run() {
			String url = Param.LOG_RECORD_URL;
			String env = Param.ENV;		
			// The logged text is the encoded text plus "_" and the analysis type, and the request
			// type is fixed to NLP.
			String para = "text=" + HttpUtil.encode(textCache) +"_"+analysisType+ "&appId=" + mappId + "&sceneId=" + sceneId +"&userId=" + HttpUtil.encode(userId) +"&system=Android"+"&env="+env+"&type=NLP";
			 String resultAnalysis = "";
			 if(url !=null && !url.equals("") && textCache !=null && !textCache.equals("")){
	        	 resultAnalysis = HttpUtil.sendPost(url, para);
	         }
			
			 PALogUtil.d(TAG,"recordPostThread-----url="+url);
			 PALogUtil.d(TAG,"recordPostThread-----para="+para);
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("value", resultAnalysis);
			msg.setData(data);
			recordPostHandler.sendMessage(msg);
		} 
	};
	/**
	 * 识别监听器。
	 */
	private RecognizerListener recognizerListener = new RecognizerListener() {
		@Override
		public void onVolumeChanged(int volume, byte[] data) {
			paUnderstanderListener.onVolumeChanged(volume);
		}
		@Override
		public void onBeginOfSpeech() {
			paUnderstanderListener.onBeginOfSpeech();
			PALogUtil.d(TAG,"onBeginOfSpeech-----");
		}

		@Override
		public void onError(SpeechError error) {
			// Stops recognition and the silence timer before reporting, so the timer cannot later
			// report a second error.
			mIat.stopListening();
			if (timer != null) {
				timer.cancel();
			}
			paUnderstanderListener.onError(error.getErrorCode(), error.getErrorDescription());
			PALogUtil.d(TAG,"onError-----errcode="+error.getErrorCode()+"---errdes="+error.getErrorDescription());
		}

		@Override
		public void onEndOfSpeech() {
			paUnderstanderListener.onEndOfSpeech();
			PALogUtil.d(TAG,"onEndOfSpeech-----");
		}

		@Override
		public void onResult(RecognizerResult recognizerResult, boolean last) {
			String resultlast = recognizerResult.getResultString();
			PALogUtil.d(TAG,"RecognizerListener---onResult-----"+resultlast);
			String resultTemp="";
			String result="";
			int islast = 0;//默认false
			if(resultlast !=null && !resultlast.equals("") ){
				// 取最后一段JSON结果
				resultTemp = resultlast.substring(resultlast.lastIndexOf('{'));
				PALogUtil.d(TAG,"RecognizerListener-----onResult---resultTemp="+resultTemp);
				result = JsonParser.parseIatResult(resultTemp);
				islast = JsonParser.parseIatPgs(resultTemp);
			}
			//有效识别结果
			if(result !=null && !result.equals("") && !result.equals("。") ){
				// Only segments that parseIatPgs flags as final are appended, so partial text
				// never enters the cache.
				if(islast ==1){
					textCache = textCache +result;	
				}
				// cancel timer 
				if (timer != null) {
					timer.cancel();
		            PALogUtil.d(TAG, "timer.cancel");
				}
			}
			
			PALogUtil.d(TAG,"RecognizerListener---onResult---result="+result+"--islast="+islast+"textCache="+textCache);
			// Sends at most once per session, only after stopListening and only with non-empty
			// text; an empty cache just waits for a later final result. The analysis and log
			// requests run on separate threads.
			if(stopFlag && ! analyzersuccess){
			if(textCache !=null && !textCache.equals("")){
				new Thread(analyzerPostThread).start();
				new Thread(recordPostThread).start();
				analyzersuccess = true;
				PALogUtil.d(TAG, "发送语义理解-----analyzersuccess="+analyzersuccess+"stopFlag="+stopFlag);
			}
			}
			PALogUtil.d(TAG, "onresult-----analyzersuccess="+analyzersuccess+"stopFlag="+stopFlag );
		}

		@Override
		public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
		}

		@Override
		public void onWakeUp(String s, int i) {
			PALogUtil.d(TAG,"onWakeUp-----");
		}
	};
	
	@Override
	public void setSilenceTime(int timeout) {
        // Seconds become milliseconds, e.g. 5 becomes 5000; ticks arrive each second but only log.
        mTimeout = timeout * 1000;
        PALogUtil.d(TAG, "setTimeout-----mTimeout=" + mTimeout);
		// Creates a new CountDownTimer that counts down from timeout to zero, second by second.
        timer = new CountDownTimer(mTimeout, 1000) {
			public void onTick(long millisUntilFinished) {
                PALogUtil.d(TAG, "-----onTick");
			}
			//stopRecording
			public void onFinish() {
				mIat.stopListening();
            	paUnderstanderListener.onError(10118, "未识别到声音");

                PALogUtil.d(TAG, "CountDownTimer-----onFinish");
			}
		};
	}
}
