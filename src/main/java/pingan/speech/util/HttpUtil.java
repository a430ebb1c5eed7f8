/*
 * Small HTTP form client over HttpURLConnection. encode prepares field values, and sendPost posts
 * a prepared body and returns the response text. Any failure comes back as the string "error" and
 * is logged through PALogUtil.
 */
package pingan.speech.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class HttpUtil {
	private static final String TAG = "HttpUtil";
	/**
	 * Applied separately to connecting and to reading, 5 seconds each.
	 */
	private static final int TIMEOUT = 5000;

	/**
	 * 表单字段值按 UTF-8 百分号编码；null 与字符串拼接时一样写作 "null"。
	 */
	public static String encode(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform supports UTF-8, so this branch cannot be reached.
			throw new AssertionError(e);
		}
	}

	/**
	 * 以表单 POST 发送 param（按原样、UTF-8），返回响应内容；任何失败都返回 "error"。
	 */
	public static String sendPost(String url, String param) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			// The body is sent exactly as given, so callers must pass each field value through
			// encode first.
			out.write(param.getBytes("UTF-8"));
			out.close();
			// Any status other than 200 counts as a failure without reading a body.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				PALogUtil.d(TAG, "sendPost-----code=" + conn.getResponseCode());
				return "error";
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				body.write(buffer, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
		} catch (Exception e) {
			PALogUtil.d(TAG, "sendPost-----" + e);
			return "error";
		} finally {
			if (conn != null) {
				// The connection is released on every path, including the early error returns.
				conn.disconnect();
			}
		}
	}
}
