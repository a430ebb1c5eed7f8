/*
 * Pulls single fields out of a JSON object string: the "result" text and the "pgs" integer.
 */
package pingan.speech.util;

import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonParser {
	
	public static String parseIatResult(String json) {
		String ret = "";
		try {
			// Empty input returns "" directly; malformed JSON, a missing key or null input throws
			// inside the try, is printed and also yields "".
			if(!json.equals("")) {
				JSONTokener tokener = new JSONTokener(json);
				JSONObject joResult = new JSONObject(tokener);
				ret = joResult.getString("result");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public static int parseIatPgs(String json) {
		int ret = 0;
		try {
			// Returns 0 for empty, null, malformed or key-less input.
			if(!json.equals("")) {
				JSONTokener tokener = new JSONTokener(json);
				JSONObject joResult = new JSONObject(tokener);
				ret = joResult.getInt("pgs");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

}
