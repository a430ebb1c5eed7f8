/*
 * Starts the SDK: initialSDK turns on file logging and creates the speech utility. If no config is
 * loaded yet and a network is up, it spawns a thread that POSTs for configuration, copies the
 * returned URLs into Param and then starts a second thread that checks the user ID. Each worker
 * reports back through a Handler built inside initialSDK, so the method must run on a thread with
 * a Looper. The statics getconfigsuccess and over persist across calls, and the user check's
 * outcome is exposed only through loginsuccess.
 */
package pingan.speech.login;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.google.gson.Gson;
import com.iflytek.aipsdk.common.SpeechUtility;
import com.iflytek.aipsdk.util.SpeechError;
import com.iflytek.mt_scylla.mt_scylla;
import com.iflytek.util.Logs;

import pingan.speech.bean.ConfiInfo;
import pingan.speech.util.HttpUtil;
import pingan.speech.util.PALogUtil;

public final class LoginSDK {
	/**
	 * Read by PAUnderstander.createUnderstander, so initialSDK should run before an understander
	 * is created.
	 */
	public static String user_Id = "";
	private static final String TAG = "PALoginSDK*";
	private static boolean getconfigsuccess = false;
	private static int over = 0;
	private static ConfiInfo confiInfo;
	/**
	 * Starts true and becomes false only when the user check replies with "error".
	 */
	public static boolean loginsuccess = true;
	/**
	 * initial SDK
	 * 
	 * @param context
	 */
	public static void initialSDK(final Context context,final String url,final String appId,final String userId) {
		Logs.setSaveFlag(true, Param.BASE_PATH);
		Logs.setPerfFlag(false);
		Logs.setPrintFlag(PALogUtil.getPrintLog());
		user_Id = userId;                  //获取userId
		// 初始化讯飞语音组件
		SpeechUtility.createUtility(context, null);
	     // 用户校验loginPostHandler
        Handler loginPostHandler = new Handler() {
		mt_scylla mt = new mt_scylla();
			// Runs on the Looper of the thread that called initialSDK, since the Handler was built
			// without an explicit Looper.
			@Override
            public void handleMessage(Message msg) {
              super.handleMessage(msg);
              //取出Bundle
              Bundle data =msg.getData();
              String resultLogin =data.getString("value");
              //登录请求结果 log
              PALogUtil.d(TAG,"loginPostHandler-----userId用户校验请求结果-->"+resultLogin);
              // Only a reply equal to "error" counts as a failed check; any other string,
              // including an empty one, marks the login successful.
              if (resultLogin.equals("error")) {
                    loginsuccess = false;
                    mt.SCYMTUninitialize();
					// The SpeechError is thrown and caught on the spot, so it only yields a stack
					// trace and a log line; callers see the failure only through loginsuccess.
					try {
						throw new SpeechError(10111);
					} catch (Exception e) {
						e.printStackTrace();
						PALogUtil.d(TAG, "loginPostHandler-----userId错误");
					}
              } else {
					loginsuccess = true;
                	PALogUtil.d(TAG,"loginPostHandler-----userId登陆成功");
              }
            }
		};
		Runnable loginPostThread = new Runnable() {
			@Override
			public void run() {
						String url = Param.USER_CHECK_URL;
						String resultAnalysis = "";
						String para = "userId="+ HttpUtil.encode(userId);
						PALogUtil.d(TAG,"loginPostThread-----url="+url);
						PALogUtil.d(TAG,"loginPostThread-----para="+para);
						resultAnalysis = HttpUtil.sendPost(url, para);
						Message msg = new Message();
						Bundle data = new Bundle();
						data.putString("value", resultAnalysis);
						msg.setData(data);
						loginPostHandler.sendMessage(msg);	
					} 
		};
		Handler getConfigPostHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Bundle data = msg.getData();
				getconfigsuccess = data.getBoolean("value");
				PALogUtil.d(TAG,"getConfigPostHandler-----getconfig_success="+getconfigsuccess);
			}
      	};
		Runnable getConfigPostThread = new Runnable() {
			@Override
			public void run() {
				// 最多尝试5次获取配置
				while (!getconfigsuccess && over < 5) {
					String getConfigUrl = "";
					String para = "";
					String configInfoData ="";
					// Exactly CS_URL selects the staging config endpoint; any other url selects
					// production.
					if(url.equals(Param.CS_URL)){
						getConfigUrl = Param.GETCONFIG_STG_URL;
					}else{
						getConfigUrl = Param.GETCONFIG_PRD_URL;
					}
		            para = "url="+ url+"&"+"appId="+ appId;
					PALogUtil.d(TAG,"getConfigPostThread-----url="+getConfigUrl);
					PALogUtil.d(TAG,"getConfigPostThread-----para="+para);
		            over++;
		            if(getConfigUrl !=null && !getConfigUrl.equals("")){
		            	configInfoData = HttpUtil.sendPost(getConfigUrl, para);
		            	PALogUtil.d(TAG,"getConfigPostThread-----config="+configInfoData);
		            	// getconfigsuccess is set before parsing; if Gson or a getter throws, a
		            	// null ConfiInfo included, the catch resets it and the loop tries again.
		            	if (configInfoData != null && !configInfoData.equals("") && !configInfoData.equals("error")) {
		            		getconfigsuccess = true;
		                    try {
		                    	Gson gson = new Gson();
								confiInfo = gson.fromJson(configInfoData, ConfiInfo.class);	
								Param.ANALYSIS_URL = confiInfo.getANALYSIS_URL();
								Param.RECOGNIZE_OPTIMIZE_URL = confiInfo.getRECOGNIZE_OPTIMIZE_URL();
								Param.LOG_RECORD_URL = confiInfo.getLOG_RECORD_URL();
								Param.USER_CHECK_URL = confiInfo.getUSER_CHECK_URL();
								Param.ENV = confiInfo.getENV();
							} catch (Exception e) {
								e.printStackTrace();
								getconfigsuccess = false;
							}
		                    // Starts the user check only when Param now holds a non-empty
		                    // USER_CHECK_URL.
		                    if(Param.USER_CHECK_URL !=null && !Param.USER_CHECK_URL.equals("")){
		                    	new Thread(loginPostThread).start();
		        				PALogUtil.d(TAG,"-----start--loginPostThread--1");
		        			}
		            } else {
		            	  getconfigsuccess = false;
						}  
		            }
		            Message msg = new Message();
					Bundle data = new Bundle();
					data.putBoolean("value", getconfigsuccess);
					msg.setData(data);
					getConfigPostHandler.sendMessage(msg);
				}
			}
		};
		// Skips all network work once a config fetch has stored a non-empty ENV, so repeated calls
		// do not refetch.
		if (Param.ENV == null || Param.ENV.equals("")) {
			if (isNetWorkConnected(context)) {
				PALogUtil.d(TAG, "获取配置信息-----");
	        	new Thread(getConfigPostThread).start();
	        } else {
	        	PALogUtil.d(TAG, "网络不可用-----");
	        	Toast.makeText(context, "初始化失败，请检查网络", Toast.LENGTH_SHORT).show();
	        }
			PALogUtil.d(TAG,"LoginSDK-----appId="+appId+"--getconfig_success:"+ getconfigsuccess);
			// Evaluated right after starting the config thread, not after it finishes, so it sees
			// USER_CHECK_URL as it stands at that moment.
			if(Param.USER_CHECK_URL !=null && !Param.USER_CHECK_URL.equals("")){
            	new Thread(loginPostThread).start();
				PALogUtil.d(TAG,"-----start--loginPostThread--2");
			}
        }	
	}
	//检查网络是否连接
	public static boolean isNetWorkConnected(Context context) {
		ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
		if (mNetworkInfo != null) {
			return mNetworkInfo.isAvailable();
		}
		return false;
	}
	
}
