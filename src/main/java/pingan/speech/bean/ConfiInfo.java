/*
 * Carries the five settings that LoginSDK deserializes with Gson from the config endpoint's JSON
 * reply and then copies into Param's static fields. Gson matches JSON keys to these exact field
 * names by default, so renaming a field leaves it null after parsing. Gson writes the fields
 * directly, so the setters play no part in that path.
 */
package pingan.speech.bean;

public class ConfiInfo {
    private String ENV;
    private String USER_CHECK_URL;
    private String LOG_RECORD_URL;
    private String RECOGNIZE_OPTIMIZE_URL;
    private String ANALYSIS_URL;
    public void setENV(String ENV) {
        this.ENV = ENV;
    }
    public void setUSER_CHECK_URL(String USER_CHECK_URL) {
        this.USER_CHECK_URL = USER_CHECK_URL;
    }
    public void setANALYSIS_URL(String ANALYSIS_URL) {
        this.ANALYSIS_URL = ANALYSIS_URL;
    }
    public void setLOG_RECORD_URL(String LOG_RECORD_URL) {
        this.LOG_RECORD_URL = LOG_RECORD_URL;
    }
    public void setRECOGNIZE_OPTIMIZE_URL(String RECOGNIZE_OPTIMIZE_URL) {this.RECOGNIZE_OPTIMIZE_URL = RECOGNIZE_OPTIMIZE_URL;}
    public String getENV() {
        return ENV;
    }
    public String getANALYSIS_URL() {
        return ANALYSIS_URL;
    }
    public String getLOG_RECORD_URL() {
        return LOG_RECORD_URL;
    }
    public String getRECOGNIZE_OPTIMIZE_URL() {
        return RECOGNIZE_OPTIMIZE_URL;
    }
    public String getUSER_CHECK_URL() {
        return USER_CHECK_URL;
    }
}
