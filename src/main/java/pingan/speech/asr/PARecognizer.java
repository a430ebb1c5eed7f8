/*
 * Wraps an aipsdk SpeechRecognizer behind PARecognizerInterface and turns its callbacks into calls
 * on the PARecognizerListener given to startListening. createRecognizer must run first: it builds
 * the recognizer and keeps it, with the app id and user id, in static fields that every instance
 * shares, while the silence timer belongs to the instance it was set on. onResult forwards partial
 * results and collects final ones in textCache. It can post that text on background threads to an
 * optimizing service and a logging service, whose replies come back through Handlers. A
 * CountDownTimer ends a session that yields no usable result in time.
 */
package pingan.speech.asr;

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

public class PARecognizer implements PARecognizerInterface {
	
	private static final String TAG = "PARecognizer_ASR*";
	/**
	 * Static, so every PARecognizer returned by createRecognizer drives this one SDK object;
	 * startListening, isListening and cancel use it unchecked and need createRecognizer first.
	 */
	private static SpeechRecognizer mIat = null;
	private static PARecognizerListener paRecognizerListener;// 语音识别回调
	/**
	 * Final-sentence text of the current session, appended in onResult and cleared by
	 * startListening; both background posts send it.
	 */
	private static String textCache = "";
	/**
	 * With postlogsuccess, this limits the log post to one per session: only results after a stop
	 * trigger it, and postlogsuccess blocks repeats until startListening clears both.
	 */
	private static boolean stopFlag = false;
	private static String mappId = "";
	private static String sceneId = "";
	private static String userId = "";
	private static boolean postlogsuccess = false;
	/**
	 * Per instance and null until setSilenceTime runs, so without it no timer is started or
	 * cancelled.
	 */
	private CountDownTimer timer;
	private static int mTimeout;

	@Override
	public synchronized PARecognizer createRecognizer(Context context,
			String host, String appid) {
		// Settings are joined into one comma-separated key=value string and given to the SDK under
		// the single key "param".
		String init = "extend_params={\"params\":\"eos=" + Param.EOS_TIME + "\"},appid=" + appid + ",url=" + host + ",time_out=30,svc=iat,auf=audio/L16;rate=16000,aue=raw,type=1,uid=660Y5r," + Param.IAT_PARA;
		mIat = SpeechRecognizer.createRecognizer(context, null);
		mIat.setParameter("param", init);
		mappId = appid;
		userId = LoginSDK.user_Id;
		PALogUtil.d(TAG, "创建asr");
		return new PARecognizer();
	}

	@Override
	public int startListening(PARecognizerListener recognizerListener) {
		textCache = "";
		stopFlag = false;
		postlogsuccess = false;
		paRecognizerListener = recognizerListener;
		int error = mIat.startListening(mRecognizerListener);
		// The timer starts only above 2000 ms: setSilenceTime(2) gives 2000 and no timer,
		// setSilenceTime(3) gives 3000 and starts one.
		if(null != this.timer && mTimeout > 2000)
		{
			this.timer.start();
			PALogUtil.d(TAG, "timer.start-----mTimeout=" + mTimeout);
		}
		PALogUtil.d(TAG, "startListening-----mTimeout=" + mTimeout);

		return error;
	}

	@Override
	public void stopListening() {// 录音停止
		if (mIat != null)
		{
			// Set before stopping so that results the SDK still delivers after the stop can
			// trigger the log post in onResult.
			stopFlag = true;
			mIat.stopListening();
			if(null != timer)
			{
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
		if(null != timer)
		{
			timer.cancel();
		}
	}

	@Override
	public void destroy() {
		if (mIat != null) {
			mIat.destroy();
		}
	}

	@Override
	public void setSceneId(String scene_Id) {
		sceneId = scene_Id;
	}
	/**
	 * The no-argument Handler constructor ties this to the Looper of the thread that creates this
	 * PARecognizer, so the listener is called there rather than on the worker thread.
	 */
	Handler analyzerPostHandler = new Handler (){
		@Override
		public void handleMessage(Message msg) {
		 super.handleMessage(msg);
		 Bundle bd=msg.getData();
		 String resultAnalysis = bd.getString("value");
		 // The reply is put between quotes unchanged: a reply of abc becomes
		 // {"result":"abc","pgs":1}.
		 String result = "{\"result\":\""+resultAnalysis+"\",\"pgs\":1}";
		 PALogUtil.d(TAG,"analyzerPostHandler-----请求结果-->"+resultAnalysis);
		 PALogUtil.d(TAG,"analyzerPostHandler-----result-->"+result);
		 paRecognizerListener.onResult(result);
		}
	};
	Runnable recognizeOptimizePostThread = new Runnable(){ //异步处理
		@Override
		public void run()
		{
			String url=Param.RECOGNIZE_OPTIMIZE_URL;
			String env=Param.ENV;
			// The text is percent-encoded so that '&', '=' and '%' in it stay inside its field.
			String para="text="+HttpUtil.encode(textCache)+"&appId="+mappId+"&sceneId="+sceneId+"&system=Android&env="+env+"&type=";
			String resultAnalysis = "";
			if (!(null==url||url.equals(""))){
				resultAnalysis = HttpUtil.sendPost(url,para);
			}
			PALogUtil.d(TAG, "recognizeOptimizePostThread-----url="+url);
			PALogUtil.d(TAG,"recognizeOptimizePostThread-----para="+para);
			PALogUtil.d(TAG,"recognizeOptimizePostThread-----请求结果："+resultAnalysis);
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("value",resultAnalysis);
			msg.setData(data);
			analyzerPostHandler.sendMessage(msg);
	}};
	 
	Handler recordPostHandler = new Handler (){
		@Override
		public void handleMessage(Message msg) {
		 super.handleMessage(msg);
		 Bundle bd=msg.getData();
		 String resultAnalysis = bd.getString("value");
		 PALogUtil.d(TAG,"recordPostHandler-----日志记录请求结果-->"+resultAnalysis);
		}
	};
	Runnable recordPostThread = new Runnable(){ //异步处理
		@Override
		public void run()
		{
			String url=Param.LOG_RECORD_URL;
			String env=Param.ENV;
			String para="text="+HttpUtil.encode(textCache)+"&appId="+mappId+"&sceneId="+sceneId+"&userId="+HttpUtil.encode(userId)+"&system=Android&env="+env+"&type=ASR";
			String resultAnalysis = "";
			if (!(null==url||url.equals(""))){
				resultAnalysis = HttpUtil.sendPost(url,para);
			}
			PALogUtil.d(TAG, "recordPostThread-----url="+url);
			PALogUtil.d(TAG,"recordPostThread-----para="+para);
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("value",resultAnalysis);
			msg.setData(data);
			recordPostHandler.sendMessage(msg);
	}};
	
	// 识别回调
	private RecognizerListener mRecognizerListener = new RecognizerListener() {
		@Override
		public void onVolumeChanged(int i, byte[] bytes) {
			paRecognizerListener.onVolumeChanged(i);
		}

		@Override
		public void onBeginOfSpeech() {
			paRecognizerListener.onBeginOfSpeech();
		}

		@Override
		public void onError(SpeechError speechError) {
			mIat.stopListening();
			if(null != timer)
			{
				timer.cancel();
			}
			paRecognizerListener.onError(speechError.getErrorCode(), speechError.getErrorDescription());
		}

		@Override
		public void onEndOfSpeech() {
			paRecognizerListener.onEndOfSpeech();
		}
		@Override
		public void onResult(RecognizerResult results, boolean isLast) {
			String resultlast = results.getResultString();//接口返回结果
			String resultTemp = "";
			String result = "";
			int islast = 0;
			if(!(null == resultlast || resultlast.equals(""))){
				// Only the text from the last '{' is parsed, so for "{a}{b}" just "{b}" reaches
				// JsonParser.
				resultTemp = resultlast.substring(resultlast.lastIndexOf('{'));
				result = JsonParser.parseIatResult(resultTemp);
				islast = JsonParser.parseIatPgs(resultTemp);
			}
			PALogUtil.d(TAG,"RecognizerListener---onResult-----result:"+resultlast);
			// Empty text and a lone "。" are dropped: they are not forwarded and do not cancel the
			// silence timer.
			if (!(null == result || result.equals("") || result.equals("。"))) {
				if(islast == 1)//最后一句返回结果拼接入缓存
				{
					textCache+=result;
					// With an optimizing URL set, the final text is not forwarded here; the
					// listener gets the service's reply later through analyzerPostHandler.
					if(!(null == Param.RECOGNIZE_OPTIMIZE_URL || Param.RECOGNIZE_OPTIMIZE_URL.equals("")))
					{
						new Thread(recognizeOptimizePostThread).start();
					}
					else{
						paRecognizerListener.onResult(resultlast);
					}
				}
				else{
					paRecognizerListener.onResult(resultlast);
				}
				// Any usable result stops the timer, so it bounds the wait for the first result,
				// not the whole session.
				if(null != timer)
				{
					timer.cancel();
					PALogUtil.d(TAG, "timer.cancel");
				}
			}
			if(stopFlag && !(null == textCache || textCache.equals("")) && !postlogsuccess)
			{
				new Thread(recordPostThread).start();
				postlogsuccess = true;
				PALogUtil.d(TAG,"-----recordPostThread-----success="+postlogsuccess); 
			}
		}

		@Override
		public void onEvent(int i, int i1, int i2, Bundle bundle) {
		}


		@Override
		public void onWakeUp(String s, int i) {
		}
	};
	/**
	 * 设置收音自动关闭时间
	 *@param  second    收音自动关闭时间
	 **/

	@Override
	public void setSilenceTime(int second)
	{
		mTimeout = second * 1000;
		PALogUtil.d(TAG, "setTimeout-----mTimeout="+mTimeout);
		// Counts down mTimeout ms, logging each second; onFinish stops the SDK and reports error
		// 10118 to the listener.
		this.timer = new CountDownTimer(mTimeout,1000){

		    @Override
		    public void onTick(long arg0) {
		    	PALogUtil.d(TAG,"-----onTick");
		    }

		    @Override
		    public void onFinish() {
		        // 自动关闭语音识别麦克风
		    	mIat.stopListening();
		    	paRecognizerListener.onError(10118, "未识别到声音");
		    	PALogUtil.d(TAG, "CountDownTimer-----onFinish");
		    }
		};
		
	}
	
	
}
