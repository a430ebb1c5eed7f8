/*
 * Declares a Java binding to native speech functions. The static initializer loads the native
 * library "mt_scylla" once, when the class is first initialized, and every method declared here is
 * a native stub with no Java body. Many calls take a String named as a session id, and many take
 * int[] or byte[] arguments next to their return value. Java passes int and String by value, so
 * those arrays are the only way the native side can hand extra numbers or bytes back to the
 * caller.
 */
package com.iflytek.mt_scylla;

public class mt_scylla {
	/**
	 * Runs before any native method here can be used; if the library cannot be found,
	 * System.loadLibrary throws UnsatisfiedLinkError and class initialization fails.
	 */
	static
	{
		System.loadLibrary("mt_scylla");
	}

	public native int SCYMTInitialize(String pszConfig, String pszConfPath,
			 int buf_len);
	public native int  SCYMTUninitialize();

	/**
	 * Returns a String and also passes an int through nError; native code gets a reference to the
	 * caller's array, so whatever it writes there is visible after the call returns.
	 */
	public native String  SCYMTSessionBegin(String pszSessionConfig,int[] nError);
	
	public native int  SCYMTSessionEnd(String pszSessionId);
	
	/**
	 * The caller allocates every status and result array before the call, because native code
	 * cannot resize a Java array it receives.
	 */
	public native int  SCYMTAudioWrite(String pszSessionId, byte[] audio_data,
			 int audio_len, int ispeech_state, int[] switchStatus,int[] ivwStatus,int[] code, byte[] result,
			int[] resultLen);
	
	public native String SCYMTGetResult(String pszSessionId,int[] full_len, int[] code);
	
	public native int	SCYMTTTS(String pszSessionConfig,int chs,String pssParams,byte[] pAudioData,int[] pAudioLen);
	
	public native int	SCYMTTextPut(String pszSessionID, String pszText, int TextLen);
	
	public native int	SCYMTAudioGet(String pszSessionId, byte[] pszBuffer, int[] pBufferLen, int[] init_flag, int[] code);
	
	public native int   SCYMTNLP(String pszServer,String pszData,String pszType,int buf_len,String rcv_data,byte[]pszBuffer,int[] pBufferLen);
	
	public native int   SCYMTTranslate(String pszServer,int serv_type,String pszData,byte[]pszBuffer,int[] pBufferLen);
	
	public native int   SCYMTHWU(String pszSessionId,String pszParam);
	public native int	SCYMTAuthLogin(String pszSessionId,byte[] authi_state);
	public native int	SCYMTAuthLogout(String pszSessionId,byte[] authi_state);
	
	public native String SCYTTSGetParam(String szServer,String szSessionID,int [] nFlag);
	
	public native int SCYTTSSetParams(String params,String user_data,int[] len,byte[]param);
	
	//初始化会话
	public native String  SCYMTInitSession(String user_info,String engine_parma,int[]error);
	
	public native int	SCYMTInitializeEx(String conf_path);
	
	//解除语音链接
	public native int  SCYMTUninitializeEx(String szSession);
	
	//语音到文字(会话开始)	
	public native String  SCYMTSessionBeginEx(String session_params,int[] len,byte[] result);
	
	//音频写入
	public native String	SCYMTAudioWriteEx(String szSessionId, byte[] piBuf, int audioLen,int audioStatus,
			int[] switchStatus,int[] ivwStatus,int[] code,byte[] result);
	
	public native String	SCYMTGetResultEx(String szSession_id,int[] state,int run_mode,int[] len,byte[] result);
	
	public native int  SCYMTSessionEndEx(String szSessionId);
	
	//机器翻译
	public native String   SCYMTTranslateEx(String szData, String szConfig,int len, int[] pBufferLen, byte[]result);
	
	
	public native String	SCYMTVadDetect(byte[] pcm, int nLen,int flag,int[] RetLen,byte[] result);
	
	//文本资源录入
	public native int SCYMTTextPutEx(String szSessionId, String szText, int textLen,byte []result);
	
	//语音合成器
	public native int	SCYMTAudioGetEx(String szSessionId, byte[] pBuffer, int[] pBufferLen, int[] init_flag, int[] code,byte[] result);
	
	public native String	SCYMTNLPEx(String pSzConfig,String szData, int nDataLen, int[] retLen,byte[] result);
	

	//登陆接口:参数定义   User_Info_Param;
	public native int	SCYMTPersLogin(String pszSessionConfig,byte[] authi_state);
	
	//上传个人语音数据  User_Info_Param
	public native int	SCYMTUploadData(String pszSessionId,byte[] trans_data, int data_len, byte[] user_info_param);

	//下载个人语音数据  User_Info_Param
	public native byte[]	SCYMTDownloadData(String pszSessionId,int[]data_len,int[]code,byte[]user_info_param);
	
	//会话创建
	public native String   SCYMTAudioCreate(String pszSessionConfig,int []init_flag,byte[] param);
	
	//前端处理
	public native byte[]   SCYMTAudioHandel(String pszSessionId,byte[] AudioData,int nlen,int[]AudioType,int[]code,int[] result);
	
	//会话销毁
	public native int	SCYMTAudioDestory(String pszSessionId);

	//唤醒实例、资源的释放
	public static native int	wIvwDestoryinst(String pszSessionId);
	/**
	 * This and the next method are static like wIvwDestoryinst, so they are called on the class
	 * without creating an instance.
	 */
	public static native int	wIvwResourcedel(int nType, String pszResName);
	public static native int	wIvwUninit();
}
