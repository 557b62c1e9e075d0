/*
 * Sends the app's HTTP requests: GETs whose body is parsed as JSON, text/xml POSTs whose reply is
 * parsed as JSON, multipart file uploads with progress callbacks, and file downloads handed to a
 * DownloadThread. GETs and uploads carry a SecurityFlag header, plus an ac header when an access
 * code is non-empty. The public request methods are thin wrappers that funnel into getJson or
 * postXml. Each upload records its body size in the static totalBytes, which all uploads share.
 */
package com.lanlevio.http;

import com.lanlevio.config.UserConfig;
import com.lanlevio.listenerInterface.MessageListener;
import com.lanlevio.listenerInterface.UploadProgressListener;
import com.lanlevio.tools.SecurityUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public final class HttpUtil {
	static HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
	/**
	 * This is reset to 0 when each upload starts, then set to the full multipart length before
	 * sending. Concurrent uploads overwrite one another's value.
	 */
	public static long totalBytes = 0;

	public static DownloadThread download(final String url, final String savePath, final String fileName, final MessageListener listener) {
		final DownloadThread thread = new DownloadThread(url, savePath, fileName, listener);
		thread.startDownload();
		return thread;
	}

	/**
	 * Copies the stream in 1024-byte chunks until read returns -1, then closes it and decodes the
	 * bytes with the platform default charset. Because the method is static synchronized, only one
	 * stream is read at a time across all callers.
	 */
	private static synchronized String readStream(InputStream istream) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len;
		while (true) {
			len = istream.read(buffer);
			if (len != -1) {
				baos.write(buffer, 0, len);
			} else {
				break;
			}
		}
		baos.flush();
		baos.close();
		istream.close();
		return baos.toString();
	}

	/**
	 * paramFileList maps each form field name to an ArrayList of File, and each file becomes its
	 * own part under that name. Returns the response body, or null after a parse, protocol or I/O
	 * error; the connection manager is shut down either way.
	 */
	public static String uploadFiles(String url, HashMap paramFileList, UploadProgressListener listener) {
		String result = null;
		DefaultHttpClient client = new DefaultHttpClient();
		BasicHttpContext localContext = new BasicHttpContext();
		HttpPost httpPost = new HttpPost(url);
		try {
			httpPost.setHeader("SecurityFlag", SecurityUtil.getSecurityFlag());
			// getAccessCode must not return null here, because a NullPointerException is not among
			// the caught types and escapes the method.
			if (UserConfig.getAccessCode().length() > 0) {
				httpPost.setHeader("ac", UserConfig.getAccessCode());
			}
			totalBytes = 0;
			MultipartBody multipartBody = new MultipartBody(new ProgressCallbackWrapper(listener));
			for (String key : (Set<String>) paramFileList.keySet()) {
				for (int i = 0; i < ((ArrayList) paramFileList.get(key)).size(); i++) {
					multipartBody.addPart(key, new FileBody((File) ((ArrayList) paramFileList.get(key)).get(i)));
				}
			}
			// This is read after every part is added, so it counts all the files.
			totalBytes = multipartBody.getContentLength();
			httpPost.setEntity(multipartBody);
			HttpResponse httpResponse = client.execute(httpPost, localContext);
			HttpEntity resEntity = httpResponse.getEntity();
			result = EntityUtils.toString(resEntity);
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}
		return result;
	}

	public static JSONObject requestJson(String url, String accessCode) throws IOException, JSONException {
		return getJson(url, accessCode);
	}

	/**
	 * Both StringBuffer variants pass no access code, so only SecurityFlag is sent.
	 */
	public static JSONObject requestJsonFromUrl(StringBuffer url) throws IOException, JSONException {
		return getJson(url.toString(), null);
	}

	/**
	 * The text goes out as text/xml in UTF-8, and the reply must be JSON.
	 */
	public static JSONObject postText(String url, String text) {
		return postXml(url, text);
	}

	public static JSONObject requestJsonFromBuffer(StringBuffer sb) throws IOException, JSONException {
		return getJson(sb.toString(), null);
	}

	/**
	 * A network failure leaves sb empty, and an empty string fails to parse, so both failures and
	 * non-JSON replies return null.
	 */
	private static JSONObject postXml(String url, String xml) {
		BufferedReader reader = null;
		StringBuffer sb = new StringBuffer();
		try {
			URL xmlurl = new URL(url);
			URLConnection connection = xmlurl.openConnection();
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setUseCaches(false);
			connection.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");
			// These are fifty-second timeouts, five times the 10-second ones in getJson.
			connection.setConnectTimeout(50000);
			connection.setReadTimeout(50000);
			connection.connect();
			OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
			writer.write(new String(xml.getBytes("UTF-8")));
			writer.flush();
			writer.close();
			reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
			String tmp;
			while ((tmp = reader.readLine()) != null) {
				sb.append(tmp).append("\r\n");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		JSONObject json;
		try {
			json = new JSONObject(sb.toString());
		} catch (JSONException e) {
			e.printStackTrace();
			json = null;
		}

		return json;
	}

	/**
	 * Any status other than 200 yields null without throwing; connection errors and malformed JSON
	 * are thrown to the caller.
	 */
	private static JSONObject getJson(String url, String accessCode) throws IOException, JSONException {
		URL mURL = new URL(url);
		HttpURLConnection conn;
		if (mURL.getProtocol().toLowerCase().equals("https")) {
			// default certificate and host name checks apply
			conn = (HttpsURLConnection) mURL.openConnection();
		} else {
			conn = (HttpURLConnection) mURL.openConnection();
		}
		conn.setConnectTimeout(10000);// 10S
		conn.setReadTimeout(10000);// 10S
		conn.setRequestMethod("GET");
		conn.setDoInput(true);
		conn.setRequestProperty("Accept-Charset", "utf-8");
		// Connection: close asks the server to drop the socket after the reply, in line with the
		// disconnect below.
		conn.setRequestProperty("Connection", "close");
		conn.setRequestProperty("SecurityFlag", SecurityUtil.getSecurityFlag());
		if (accessCode != null && accessCode.length() > 0) {
			conn.setRequestProperty("ac", accessCode);
		}
		InputStream inputStream = null;
		String result = null;
		String cookieValues = "";
		if (conn.getResponseCode() == 200) {
			// getHeaderField returns null when there is no set-cookie header, hence the null check
			// before the value is copied.
			cookieValues = conn.getHeaderField("set-cookie");
			inputStream = conn.getInputStream();
			result = HttpUtil.readStream(inputStream);
		}
		if (inputStream != null) {
			inputStream.close();
		}
		if (conn != null) {
			conn.disconnect();
		}
		JSONObject json = null;
		if (result != null) {
			json = new JSONObject(result);
			// The cookie is stored in the JSON under the key cookie, so callers read it from the
			// result.
			if (cookieValues != null && cookieValues.length() > 0) {
				json.put("cookie", cookieValues);
			}
		}
		return json;
	}
}
