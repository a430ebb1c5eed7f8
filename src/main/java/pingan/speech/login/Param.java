/*
 * Shared settings for the SDK: the log path, recognizer defaults, the address that selects the
 * staging config endpoint, the two config endpoints, and five blank fields that LoginSDK fills
 * from the fetched config and PAUnderstander reads at request time.
 */
package pingan.speech.login;

public final  class Param {
	public static final String BASE_PATH = "/sdcard/PASpeech/";
	public final static String CS_URL = "203.0.113.22:3000";
	
	public static String GETCONFIG_STG_URL = "http://203.0.113.5:43754/ISPS-CORE-WLS-APP-ADMIN/GetConfig";//测试地址
	public static String GETCONFIG_PRD_URL = "http://203.0.113.243/ISPS-CORE-WLS-APP-ADMIN/GetConfig";//生产地址
	//录音时间
	public static final String EOS_TIME = "30000";
	// 语音识别参数
	public static final String IAT_PARA = "iat_time_out=300,res=1,";
	//  由配置接口获取的地址
	public static  String USER_CHECK_URL = "";
	public static  String LOG_RECORD_URL = "";
	public static  String RECOGNIZE_OPTIMIZE_URL = "";
	public static  String ANALYSIS_URL = "";
	public static  String ENV ="";
}
