/*
 * Runs one speech recognition session on a handler thread, with numbered messages driving it.
 * Message 0 starts the recorder and queues message 1, which opens an engine session and stores its
 * id in tts_sid. Recorder buffers come back as message 2 and are written to the engine; partial
 * results are posted as message 4. Message 3 writes an end-of-audio marker, drains the remaining
 * results and ends the session. Engine type 1 uses the Ex calls with string results, and other
 * types use byte buffers. An empty tts_sid means no open session, and every engine call checks it
 * first.
 */
package com.iflytek.aipsdk.asr;

import android.content.Context;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.iflytek.aipsdk.common.BytesTransUtil;
import com.iflytek.aipsdk.common.MscHandler;
import com.iflytek.aipsdk.common.MtScyllaUtil;
import com.iflytek.aipsdk.common.SpeechUtility;
import com.iflytek.aipsdk.param.HashParam;
import com.iflytek.aipsdk.record.FilePcmRecorder;
import com.iflytek.aipsdk.record.PcmRecorder;
import com.iflytek.aipsdk.util.NetworkUtil;
import com.iflytek.aipsdk.util.SpeechError;
import com.iflytek.mt_scylla.mt_scylla;
import com.iflytek.util.Logs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The recorder calls onRecordBuffer on its own thread, which only copies and posts audio. The
 * engine writes then happen while the handler processes message 2.
 */
public class MscRecognizer extends MscHandler implements PcmRecorder.PcmRecordListener {
	private static final String TAG = "MscRecognizer";

	/**
	 * Set by startListening and set to null at the end of onEnd, so most callbacks check it for
	 * null first.
	 */
	protected volatile RecognizerListener mListener = null;
	 protected boolean 	mFirstRecordAudio = false;


	/**
	 * Reset by startListening; the first upload of a session sends audio status 1 and fires event
	 * 22002, and later uploads send status 2.
	 */
	protected boolean	mFirstDataWrite = false;

	protected boolean	mFirstDataArrival = false;
    //user stop record
    protected boolean   mUstopRecord = false;

	/**
	 * Read from "audio_source"; -2 starts no recorder, and any value below 0 suppresses
	 * onBeginOfSpeech.
	 */
	protected int 		mAudioSource = 1;

	protected boolean  	mLongTimeInput = true;

	protected PcmRecorder mRecorder = null;

	public static int mUpflow = 0;
	public static int mDownflow = 0;

	 /**
	  * Number of leading audio bytes to discard, set in onParseParam and counted down in
	  * onRecordBuffer until it reaches 0.
	  */
	 private   int         filter_audio = 0;
	 private   int		   mSessionRetryCount = 0;
	 /**
	  * When true, callbackVolume also delivers each raw chunk to the listener as event 21003.
	  */
	 private   boolean     notify_record_data = false;
 	 private   mt_scylla               mtts = null;
	 /**
	  * Engine session id; "" means no session is open, and sessionEnd resets it to "".
	  */
	 private   String                tts_sid = "";
	 /**
	  * Bytes written to the engine in this session, used only for perf logging; reset at start and
	  * in sessionEnd.
	  */
	 private   long					datacount = 0;
	 private   long                 starttime = 0;

	 private   String newParams;

	 private   byte  [] mlp_resource = null;
	 private   byte [] filler_resource = null;
	 private   byte [] keyword_resource = null;
	 private   String session = "";
	 private 	boolean isRun = false;
	 byte [] mImageData = new byte[1024 * 1024];

	// wakeup success
	private boolean isWake = false;

	// the timeout of receive recognize result when wakeup success
	private long ivwTimeOut = 60;
	/**
	 * Time of the last non-empty Ex partial result; in mode "11" isWake is cleared once ivwTimeOut
	 * seconds have passed since it.
	 */
	private long ivwCurrentTime = 0;

	HashParam mrHashParam = new HashParam();

	// wakeup mode
	private String ivwType = "10";

	private boolean isLoadRes = false;


	/**
	 * The engine instance is fetched once here; a null engine is only detected when the session
	 * begins, as error 10111.
	 */
	public   MscRecognizer(Context context, HashParam param, HandlerThread handlerThread) {
		super(context, handlerThread);
		mUstopRecord = false;
		mtts = SpeechUtility.get_mt_scylla();
		setParams(param);
	}

	public int getAudioSource() {
		return mAudioSource;
	}

	/**
	 * Always returns null.
	 */
	public ConcurrentLinkedQueue<byte[]> getBuffer() {
		return null;
	}
	@SuppressWarnings("deprecation")
	public void callbackVolume(byte[] databuf,int volume) {
		if( null!=mListener && isRunning() )
		{
			mListener.onVolumeChanged( volume, databuf );
			if(notify_record_data)
			{
				Bundle bundle = new Bundle();
				bundle.putByteArray("data", databuf);
				mListener.onEvent(21003, volume, 0, bundle);
			}

		}
	}
	/**
	 * Dropping queued messages keeps messages left from an earlier session from acting on the new
	 * one.
	 */
	public synchronized void startListening( RecognizerListener listener )
	{
		removeCallbacksAndMessages(null);
		mFirstDataWrite = false;
		this.mListener = listener;
		if(!isLoadRes)
		{
		}
		start();
	}

	@Override
	protected void start() {
		super.start();
	}

	/**
	 * The base handler processes the message before the switch dispatches on msg.what.
	 */
	@Override
	protected void onMsgProcess(Message msg) throws Exception {
		super.onMsgProcess(msg);

		switch (msg.what) {
			case 0: // start

				proc_Msg_Start();
				break;
			case 1: // session begin

				proc_Msg_Session_Begin();
				break;
			case 2: // record data

				proc_Msg_Record_Data(msg);
				break;
			case 3: // record stopped

				proc_Msg_Record_Stoped();
				break;
			case 4: // result

				proc_Msg_Result(msg);
				break;
			case 7: // netperf

				proc_Msg_Netperf();
				break;
			case 9: // vad end
				vadEndCall();
				break;

			case 22: // stop signal
				isRun = false;
				break;
			default:

				break;
		}
	}

	protected void proc_Msg_Start() throws Exception {

		Logs.v(TAG, "start connecting");

		// 首先检查网络状态
		boolean net_check = getParam().getBoolean("net_check", true);

		if( net_check )
		{
			NetworkUtil.checkNetwork(mContext);
		}

		// 检查录音参数
		int nSampleRate = getParam().getInt("sample_rate", 16000);
		int nBit = getParam().getInt("sample_bit", 16);
		// 有可能是读取音频数据

		Logs.d(TAG, "start record, mAudioSource = " + mAudioSource);
		// For source -2 the path is only logged and mRecorder stays null, so no buffers arrive
		// through onRecordBuffer.
		if( mAudioSource == -2 )
		{
			String path_source = getParam().getString("asr_source_path");

			Logs.v(TAG, "start record, path_source = " + path_source);

			mRecorder = null;
		}
		else
		{
			mRecorder = new PcmRecorder( nSampleRate, nBit,mAudioSource );

			// If a stop (message 3) is already queued, error 10118 is raised before recording
			// starts, so no recorder is left running after that stop.
			if(hasMessages(3))
			{
				throw new SpeechError(10118);
			}
			// 启动录音
			mRecorder.startRecording(this);
		}

		// The counters are reset only after the recorder has started, so perf timings measure from
		// the start of capture.
		datacount = 0;
		starttime = System.currentTimeMillis();
		Logs.perf(starttime, "start recording... ");

		// 录音启动成功后，才可以通知用户说话
		if( null!=mListener && mAudioSource>-1 )
			mListener.onBeginOfSpeech();

		// 录音启动成功后，才发送开始消息

		sendMsg(1, MscHandler.Priority.max, false,0);
	}


	protected void proc_Msg_Session_Begin() throws SpeechError {

		if( mtts == null){ // mtss 未加载
			// error
			Logs.v(TAG, "SCYMTSessionBegin is error, mtscylla not init ");
			throw new SpeechError(10111);
		}

		String paramss = getParam().getString("param");
		Logs.v(TAG, "asr param:"+paramss);

		int[] errorCode = new int[1];
		// Engine type 1 uses the Ex session call; both forms report failures through errorCode[0].
		if(MtScyllaUtil.getEngineType() == 1)
		{
			tts_sid = mtts.SCYMTSessionBeginEx(paramss, errorCode, null);
		}
		else{
			tts_sid = mtts.SCYMTSessionBegin(paramss, errorCode);
		}

		// A failed session begin is retried twice, 500 ms apart, by re-posting message 1. The
		// third failure resets the counter and raises the engine's error code; a success resets it too.
		if( mtts == null || tts_sid==null || tts_sid.equals("") ){
			//检测到启动会话失败时, 重新发送启动消息

			mSessionRetryCount++;

			if(mSessionRetryCount>2){
				mSessionRetryCount = 0;
				throw new SpeechError(errorCode[0]);
			}

			// A retry is queued only while running, so a cancelled session is not reopened; the
			// 500 ms sleep blocks the handler thread.
			if( isRunning() ){
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					Logs.e(TAG, "e=" + e);
				}
				sendMsg(1, MscHandler.Priority.max, false,0);
			}

			return;
		}
		mSessionRetryCount = 0;

		// The recording status is what vadEndCall and cancel test before they act.
		if( isRunning() ){
			setStatus(MscHandler.Status.recording);
			Logs.perf(starttime, "session begin... ");
		}
	}

	/**
	 * 处理录音数据，按唤醒模式决定是否上传。
	 */
	protected void proc_Msg_Record_Data(Message msg) throws Exception {
		byte [] audiodata_src = (byte [])msg.obj;

		if( null==audiodata_src || audiodata_src.length==0 )
			return;

		// 如果为语音唤醒类型，则检测唤醒成功后才写数据
		// 如果为离线语音唤醒 中后续写语音的过程同语音识别
		if(ivwType.equals("11"))
		{
			// In mode "11" audio reaches the engine only after wakeup. Mode "01" never uploads
			// here, and every other mode uploads each chunk with the volume check.
			if(isWake) {
				uploadData(audiodata_src, true);
			}
		} else if (!ivwType.equals("01"))
		{
			uploadData(audiodata_src, true);
		}

	}


	/**
	 * arg1 is the last flag: 0 gives a partial result, 5 gives a final result, and any other value
	 * is ignored. obj is a String for engine type 1 and a byte[] otherwise.
	 */
	void proc_Msg_Result(Message msg) throws SpeechError, InterruptedException, UnsupportedEncodingException {

		// 处理识别结果消息
		int lastFlag = msg.arg1;
		byte [] rslt_data = null;
		String rslt_data_ex = null;
		if(MtScyllaUtil.getEngineType() == 1)
		{
			rslt_data_ex = (String)msg.obj;

			Logs.v(TAG, "the last msg is result:" + rslt_data_ex);

			// Parsing is only for logging: a JSON result with "ed" other than -1 is logged, and
			// non-JSON text is passed on unchanged.
			try {
				JSONObject obj = new JSONObject(rslt_data_ex);
				if(obj.has("ed"))
				{
					int ed = obj.getInt("ed");
					if(-1 != ed)
					{
						Logs.result(starttime, rslt_data_ex);
						Logs.perf(starttime, "RECV RESULT: ED=" + ed );
					}
				}
			}catch (Exception e) {
				// 结果不是JSON时忽略
			}

		}else{
			rslt_data = (byte [])msg.obj;
		}


		switch( lastFlag )
		{
			case 0 :
			{
				// 中间结果
				if(!mFirstDataArrival){
					mFirstDataArrival = true;
				}
				if(MtScyllaUtil.getEngineType() == 1)
				{
					notifyResultEx(false, rslt_data_ex);

				}else{
					notifyResult(false, rslt_data);
				}
				break;
			}

			case 5 :

			{
				// 最终返回结果
				if(!mFirstDataArrival){
					mFirstDataArrival = true;
				}
				if(MtScyllaUtil.getEngineType() == 1)
				{
					notifyResultEx(true, rslt_data_ex);
				}else{
					notifyResult(true, rslt_data);
				}

				break;
			}
			default:
				break;
		}
	}
	// for test
	protected void writeToFile(byte [] writedata) {
		FileOutputStream output = null;
		try{
			File file = new File("/sdcard/test/pcm.raw");
			if(!file.exists()){
				file.createNewFile();
			}
			output = new FileOutputStream(file, true);

			output.write(writedata);
			output.flush();

		}catch(java.io.IOException e){
			Logs.e(TAG, "e=" + e);
		}finally{
			try{
				if(output != null)
					output.close();
			}catch(java.io.IOException e){
				Logs.e(TAG, "e=" + e);
			}
		}
	}

	/**
	 * Always returns true. The stop itself runs later on the handler thread as message 3.
	 */
	public synchronized boolean stopListening( boolean userstop )
	{
		mUstopRecord = userstop;
		sendMsg(3);
		return true;
	}
	/**
	 * Unlike stopListening, this releases the recorder and ends the session on the calling thread
	 * without posting a message.
	 */
	public void stopRecord(){
		// 录音停止
		releaseRecord();
		// 结束会话
		if(mtts != null && tts_sid != null && !tts_sid.equals("")){
			sessionEnd(tts_sid);
		}
	}

	/**
	 * 上传结束标志，取回剩余识别结果并结束会话，然后更新超时检测
	 * @throws InterruptedException
	 * @throws IOException
	 * @throws JSONException
	 * @throws UnsupportedEncodingException
	 */
	private synchronized void proc_Msg_Record_Stoped() throws SpeechError, IOException, InterruptedException, JSONException {
		// 录音停止
		releaseRecord();

		// Writing an empty buffer with audio status 4 tells the engine that no more audio follows.
		int []  pEpStatus = new int[1];
		int []  pRecogStatus = new int[1];
		int []  pStatus = new int[1];
		int [] prsltLen = new int[1];
		byte[] textBuff = new byte[1024];
		byte[] audiodata = new byte[0];
		int audio_status = 4;

		Logs.v(TAG, "DEBUG: mtts: "+mtts+", tts_sid:"+tts_sid);

		// With no open session there is nothing to drain; sessionEnd returns early, and only the
		// timeout message is refreshed.
		if(mtts == null || tts_sid==null || tts_sid.equals("")){
			Logs.v(TAG, "proc_Msg_Record_Stoped,SCYMTAudioWrite error, mtts or tts_sid error");
			sessionEnd(tts_sid);
			updateTimeoutMsg();
			return;
		}

		// In mode "01" no audio was written, so an empty final result (flag 5) is posted to give
		// the listener a last callback.
		if(ivwType.equals("01"))
		{
			Message resultmsg = obtainMessage( 4, 5, 0, "");

			// Normal priority is used when result messages are already queued, so this one follows
			// them; otherwise it jumps ahead with max priority.
			if( hasMessages(4) )
				sendMsg(resultmsg, MscHandler.Priority.normal, false,0);
			else
				sendMsg(resultmsg, MscHandler.Priority.max, false,0);

			sessionEnd(tts_sid);

			return;
		}

		if(MtScyllaUtil.getEngineType() == 1)
		{
			int [] retCode = new int[1];
			String cur_result = mtts.SCYMTAudioWriteEx(tts_sid, audiodata, 0, audio_status, pEpStatus, pRecogStatus, retCode,null);
			if(0!=retCode[0]){
				Logs.v(TAG, "SCYMTGetResultEx,SCYMTAudioWriteEx error, ret is "+retCode[0]);
				if( null != mListener )
					mListener.onError(new SpeechError(retCode[0]));
				Log.e("Tag", "-proc_Msg_Record_Stoped--SCYMTAudioWriteEx--");
			}

			Logs.v(TAG, "DEBUG: recogStatus[0]: "+pRecogStatus[0]);
			int[] errorCode = {0};
			StringBuffer fileContent = new StringBuffer();
	        // Loops until the recognizer status is 5 or an error code appears. Each wait uses
	        // "time_out" (default 5), and every parsed response is posted with flag 5, so the
	        // listener may get several results marked last.
	        while (pRecogStatus[0] != 5 && 0 == errorCode[0]) {
	        	int convertTimeout = getParam().getInt("time_out", 5);
	        	cur_result = mtts.SCYMTGetResultEx(tts_sid, pRecogStatus, convertTimeout, errorCode,null);
	        	try {
	        		JSONObject jsonReslt = new JSONObject(cur_result);
					Logs.v(TAG, "recording stop result ex: "+jsonReslt.toString());

					String rslt_new = null;
					if(jsonReslt != null)
					{
						if(jsonReslt.has("result"))
						{
							rslt_new = jsonReslt.getString("result");
						}
						else if(jsonReslt.has("rec_result")){
							rslt_new = jsonReslt.getString("rec_result");
						}
					}

					if (rslt_new != null && rslt_new.length() > 0) {
						fileContent.append(cur_result);
					}

					Message resultmsg = obtainMessage( 4, 5, 0, cur_result);
					Logs.v(TAG,"proc_Msg_Record_Stoped, the last msg is "+cur_result);
					if( hasMessages(4) )
						sendMsg(resultmsg, MscHandler.Priority.normal, false,0);
					else
						sendMsg(resultmsg, MscHandler.Priority.max, false,0);
				} catch (JSONException e) {
					Logs.e(TAG, "e=" + e);
				}
	        }
			if(0!=errorCode[0]){
				Logs.v(TAG, "SCYMTGetResultEx,SCYMTGetResultEx error, ret is "+errorCode[0]);
				if( null != mListener )
					mListener.onError(new SpeechError(errorCode[0]));
				Log.e("Tag", "-proc_Msg_Record_Stoped--SCYMTGetResultEx--");
			}

			//end tts after recognizer end
			cur_result = new String(fileContent.toString().getBytes(), "UTF-8");
			sessionEnd(tts_sid);

		}else{
			// The non-Ex path collects every response whose "result" is non-empty and then posts
			// them as one final message.
			mtts.SCYMTAudioWrite(tts_sid, audiodata, 0, audio_status, pEpStatus, pRecogStatus, pStatus, textBuff, prsltLen);
			int[] errorCode = {0};
			StringBuffer fileContent = new StringBuffer();
	        while (pRecogStatus[0] != 5 && 0 == errorCode[0]) {
	        	// getString("result") throws JSONException when the key is missing, and that
	        	// exception ends this method.
	        	String cur_result = mtts.SCYMTGetResult(tts_sid, pRecogStatus, errorCode);
	        	JSONObject jsonReslt = null;
	        	try {
					jsonReslt = new JSONObject(cur_result);
				} catch (JSONException e) {
					Logs.e(TAG, "e=" + e);
				}
	        	String  rslt_new = jsonReslt == null ? null : jsonReslt.getString("result");
	        	if (rslt_new != null && rslt_new.length() != 0) {
					fileContent.append(cur_result);
	        	}
	      	    Logs.v(TAG, "recording stop: "+rslt_new);
	        }


			//end tts after recognizer end
			String cur_result = new String(fileContent.toString().getBytes(), "UTF-8");
			Logs.v(TAG,"proc_Msg_Record_Stoped, the last msg is "+cur_result);
			Message resultmsg = obtainMessage( 4, 5, 0, cur_result.getBytes());
			if( hasMessages(4) )
				sendMsg(resultmsg, MscHandler.Priority.normal, false,0);
			else
				sendMsg(resultmsg, MscHandler.Priority.max, false,0);

			sessionEnd(tts_sid);
			tts_sid = "";
		}
		updateTimeoutMsg();
	}


	/**
	 * Error 20017 is reported only when asked for and still running. An open session is flushed
	 * and ended through message 3 on the handler thread before the base class cancels.
	 */
	@Override
	public void cancel( boolean isNotify )
	{
		if( isNotify && isRunning() && mListener != null )
		{
			mListener.onError(new SpeechError(20017));
			Log.e("Tag", "-cancel--cancel--");
		}
		releaseRecord();

		 if (getStatus() == MscHandler.Status.recording) {
			 mUstopRecord = true;
		 }
		 if(mtts != null && tts_sid !=null && !tts_sid.equals("")){
			 sendMsg(3);
		 }

		super.cancel(isNotify);
	}

	public void proc_Msg_Netperf(){
	}

	/**
	 * Any open session is ended before the base handler finishes. Errors reach the listener only
	 * when the user did not cancel, and the listener is then dropped so later callbacks are
	 * skipped.
	 */
	@Override
	protected void onEnd(SpeechError error) {
		Logs.v(TAG,"onSessionEnd");

		releaseRecord();


		if(mtts != null && tts_sid != null && !tts_sid.equals("")){
			sessionEnd(tts_sid);
			tts_sid = "";
		}

		super.onEnd( error );
		
		if( null!=mListener ){
			if( mUserCancel )
			{
				Logs.v(TAG,"RecognizerListener#onCancel");
			}
			else
			{
				Logs.v(TAG,"RecognizerListener#onEnd");
				if( null!=error )
				{
					Bundle b = new Bundle();
					b.putString("session_id", getSessionID());
					mListener.onEvent(20001, 0, 0, b);
					mListener.onError(error);
					Log.e("Tag", "-onEnd(SpeechError error--");
				}

			}

		}

		mListener = null;


	}


	/**
	 * VAD结束回调
	 */
	public void vadEndCall(){
		if (MscHandler.Status.recording == getStatus()) {
			if( null!=mListener )
				mListener.onEndOfSpeech();

			stopListening( false );
		}
	}

	/**
	 * Sends event 20001 with the session id before each result. Unlike notifyResult, a last result
	 * here does not call exit.
	 */
	private void notifyResultEx(boolean islast, String rslt_data_ex) throws SpeechError, UnsupportedEncodingException {

		mStatusBegin = SystemClock.elapsedRealtime();
		if( null!=mListener )
		{
			Bundle b = new Bundle();
			b.putString("session_id", getSessionID());
			mListener.onEvent(20001, 0, 0, b);
			RecognizerResult reresult = new RecognizerResult(rslt_data_ex);
			mListener.onResult(reresult, islast);
		}

	}

	/**
	 * Null or empty bytes become an empty result string; a last result calls exit(null), which
	 * ends the handler's session.
	 */
	private void notifyResult( boolean islast,byte [] rslt_data ) throws SpeechError, UnsupportedEncodingException {

		mStatusBegin = SystemClock.elapsedRealtime();
		String resultstr = null;
		if (null != rslt_data && rslt_data.length > 0) {
			resultstr = new String(rslt_data,"utf-8");
		} else {
			resultstr = "";
		}

		if( null!=mListener )
		{
			Bundle b = new Bundle();
			b.putString("session_id", getSessionID());
			mListener.onEvent(20001, 0, 0, b);
			RecognizerResult reresult = new RecognizerResult(resultstr);
			mListener.onResult(reresult, islast);
		}

		Logs.v(TAG, "msc result time:" + System.currentTimeMillis());

		if (islast) {
			exit(null);

		}
	}


	@Override
	protected void onParseParam() {
		mAudioSource = getParam().getInt("audio_source", 1);

		int filter_audio_time = getParam().getInt("filter_audio_time", 0);
		// Bytes per millisecond use a fixed 16 bits per sample. For example, sample_rate 16000 and
		// filter_audio_time 100 give 16000/1000 = 16, times 16/8 = 32, times 100 = 3200 bytes.
		// Integer division truncates 22050 to 22.
		filter_audio = (getParam().getInt("sample_rate", mSampleRate)/1000)*16/8*filter_audio_time;
		mSpeechTimeOut = getParam().getInt("speech_timeout", mSpeechTimeOut);
		notify_record_data = getParam().getBoolean("notify_record_data", false);
		Logs.v(TAG, "mSpeechTimeOut=" + mSpeechTimeOut);

		super.onParseParam();
	}


	@Override
	public boolean    isLongInput(){
		return mLongTimeInput;
	}



	@Override
	protected void onMsgProcError( SpeechError error )
	{
		// After reporting the error, stopRecord releases the recorder and ends any open session on
		// the handler thread.
		mListener.onError(error);
		stopRecord();
	}
	/**
	 * 释放录音机。
	 */
	private synchronized void releaseRecord(){

		// The recorder is stopped and cleared only once, under the lock, even when the engine's
		// thread and a caller's cancel release it at the same time, and listeners receive event
		// 22003 only when a recorder actually existed.
		if( mRecorder != null )
		{
			// stopRecord(true) runs before the field is cleared, so a recorder is never dropped
			// while still capturing.
			mRecorder.stopRecord(true);
			mRecorder = null;

			// 录音结束后，通知录音已停止
			if( null!=mListener )
				mListener.onEvent(22003, 0, 0, null);
		}
	}

	/**
	 * Writes one chunk with status 1 for the first chunk of a session and status 2 after that.
	 * Non-empty results with status 0 are posted as partials (flag 0). With no open session, only
	 * the volume is computed.
	 */
	protected synchronized void uploadData( byte [] audiodata_src, boolean isVadCheck ) throws SpeechError
	{
		int []  pEpStatus = new int[1];
		int []  pRecogStatus = new int[1];
		int []  pStatus = new int[1];
		int [] prsltLen = new int[1];
		byte[] textBuff = new byte[2048];

		int audio_status = 2;

		int ret = 0;


		if( false==mFirstDataWrite ){
			mFirstDataWrite = true;
			audio_status = 1;

			if( null!=mListener ){
				mListener.onEvent(22002, 0, 0, null);
			}
		}

	    if( mtts != null && tts_sid!=null && !tts_sid.equals("") )
	    {
	    if(MtScyllaUtil.getEngineType() == 1)
	    {
		    int[] retCode = new int[1];

			String asrResult = mtts.SCYMTAudioWriteEx(tts_sid,audiodata_src, audiodata_src.length,
					audio_status, pEpStatus, pRecogStatus, retCode,null);
	                Logs.v(TAG, " asrResult:"+asrResult);

	    	datacount+=audiodata_src.length;
	    	if( null!=mRecorder ){
				Logs.perf(starttime, "SEND DATA: "+datacount+", ts:"+(float) datacount/mRecorder.bytesPerMs());
	    	}
			Logs.v(TAG, " recogStatus:"+pRecogStatus[0]);
			// Status 5 ends the recorder and the session at once; tts_sid becomes "", so later
			// chunks skip the engine.
			if(pRecogStatus[0] == 5) {
				stopRecord();
			}
			ret = retCode[0] ; //SCYMTAudioWriteEx 的错误码在 retCode[0] 中

			if(ret == 0 && pRecogStatus[0] == 0){
				//将识别结果回调给上层

				if(TextUtils.isEmpty(asrResult)){
					//没有结果
				}else{

					ivwCurrentTime = System.currentTimeMillis();
					Logs.v(TAG, " ex result:"+asrResult);
					Message msg = obtainMessage( 4, 0, 0, asrResult);
					if( hasMessages(4) )
						sendMsg(msg, MscHandler.Priority.normal, false,0);
					else
						sendMsg(msg, MscHandler.Priority.max, false,0);
				}

			}else if(ivwType.equals("11")) {
				// 如果语音唤醒后等待超时 则唤醒状态失效
				if(System.currentTimeMillis() - ivwCurrentTime > ivwTimeOut * 1000) {
					isWake = false;
				}
			}

	    }else{
		    ret = mtts.SCYMTAudioWrite(tts_sid,audiodata_src, audiodata_src.length,
				audio_status, pEpStatus, pRecogStatus, pStatus, textBuff, prsltLen);

			if(ret == 0 && pRecogStatus[0] == 0){
				//将识别结果回调给上层
				byte [] text_result = new byte[prsltLen[0]];
				System.arraycopy(textBuff, 0,  text_result, 0, prsltLen[0]);

				if(text_result.length == 0){
					//没有结果
				}else{
					Logs.v(TAG, " result:"+new String(text_result));
					Message msg = obtainMessage( 4, 0, 0, text_result);
					if( hasMessages(4) )
						sendMsg(msg, MscHandler.Priority.normal, false,0);
					else
						sendMsg(msg, MscHandler.Priority.max, false,0);
				}

			}
	    }

		// A non-zero engine code is raised as SpeechError only when a listener is set; otherwise
		// it is just logged.
		if(ret != 0 )
		{
			Logs.v(TAG, "uploadData,SCYMTAudioWrite error, ret is "+ret);
			if( null != mListener )
				throw new SpeechError(ret);
		}
	    }

		// 计算音量并回调
		if( isVadCheck )
		{
			int volume = getVolume(audiodata_src,audiodata_src.length);
			Logs.v(TAG, "QISRAudioWrite volume:" + volume);
			callbackVolume( audiodata_src,volume );
		}
	}
	@Override
	public void   onRecordBuffer( byte[] data, int offset, int size )
	{
		// Buffers that are null, empty, or shorter than size are dropped before any copy.
		if( null==data || size<=0 || data.length < size )
			return;

		if ((size > 0) && (isRunning())) {

			if( false==mFirstRecordAudio ){

				mFirstRecordAudio = true;
			}

			  // 丢弃开头 filter_audio 字节的音频
			  if(filter_audio>0){

				  // Example: with 3200 bytes to filter and 1280-byte chunks, two chunks are
				  // dropped (3200 to 1920 to 640). The third chunk sends its last 640 bytes and
				  // sets the counter to 0.
				  if(filter_audio>=size){
					  filter_audio-=size;
				  }else{
					   byte [] tmp = new byte[size-filter_audio];
					   System.arraycopy(data, offset+filter_audio, tmp, 0, size-filter_audio);
					   sendMsg( obtainMessage(2, tmp) );
					   filter_audio = 0;
				  }


			  }else{

				   // The slice is copied into a new array, so the posted message does not share
				   // the recorder's buffer.
				   byte [] tmp = new byte[size];
				   System.arraycopy(data, offset, tmp, 0, size);
				   sendMsg( obtainMessage(2, tmp) );
			  }

		}
	}

	@Override
	public void onError(SpeechError error) {
		mListener.onError(error);
	}

	@Override
	public void onRecordStarted(boolean is_success) {

	}

	@Override
	public void onRecordReleased() {
		// When a file-backed recorder is released, the stop is treated as a user stop.
		if( null!= mRecorder  &&  mRecorder instanceof FilePcmRecorder ) {
			stopListening(true);
		}
	}

	@Override
	public String getSessionID() {

		return tts_sid;
	}

	/**
	 * Works on the tts_sid field and returns early when no session is open, so repeated calls do
	 * nothing. Only the Ex path tears down wakeup state in modes "11" and "01" and calls
	 * onEndOfSpeech.
	 */
	private void sessionEnd( String sid ){
		Logs.perf(starttime, "--sessionEnd--");
		if( mtts==null || tts_sid==null || tts_sid.equals("") )
			return;

		if(MtScyllaUtil.getEngineType() == 1)
		{

			mtts.SCYMTSessionEndEx(tts_sid);

			if((ivwType.equals("11") || ivwType.equals("01")) && null != session)
			{
				isWake = false;

				mt_scylla.wIvwDestoryinst(session);
				mt_scylla.wIvwResourcedel(-1, "IVW_MLP");
				mt_scylla.wIvwUninit();
				isLoadRes = false;


			}

			setStatus(MscHandler.Status.exited);
			if( null!=mListener )
				mListener.onEndOfSpeech();
		}else{
			mtts.SCYMTSessionEndEx(tts_sid);
			setStatus(MscHandler.Status.exited);
		}


		tts_sid = "";
		datacount = 0;
		Logs.perf(starttime, "session end... ");
	}


	@Override
	protected String subType()
	{
		String subType = null;
		try
		{
			HashParam param = getParam();
			if (null != param)
			{
				// Either flag selects "iat_sch"; otherwise, or after an exception, the result is
				// null.
				if(param.getBoolean("sch", false) || param.getBoolean("asr_sch", false))
				{
					subType = "iat_sch";
				}
			}
		}
		catch(Exception e)
		{
			Logs.d(TAG,"DC get sub type exception:");
			Logs.e(e);
		}

		return subType;
	}

	/**
	 * The mean square is divided by the byte count, not the sample count. If 320 bytes give 160
	 * samples of 100, then v = 1,600,000, mean = 5000, and 10*log10(5000) is about 36.99, so the
	 * result is 36.
	 */
	private int getVolume(byte[] readBuffer,int readsize){
		long v = 0;
		// 将 buffer 内容取出，进行平方和运算
		short[] buffer = BytesTransUtil.getInstance().Bytes2Shorts(readBuffer);

		for (int i = 0; i < buffer.length; i++) {
			v += buffer[i] * buffer[i];
		}
		// 平方和除以数据总长度，得到音量大小。
		double mean = v / (double) readsize;
		double volume = 10 * Math.log10(mean);
		// For silence the mean is 0 and log10 gives negative infinity, which is mapped to 1;
		// finite negative values are clamped to 0.
		if(Double.isInfinite(volume))
			volume = 1d;

		volume = volume > 0 ? volume : 0;

		return (int)volume;
	}


}
