/*
 * Builds and sends HTTP POST requests for an OAuth 1.0 / xAuth style service, signing parameters
 * with HMAC-SHA1 where a signed call is made. For a login, getAccessTokenParams fills a parameter
 * map, and getAccessToken clears the stored token, signs the map, splits it into
 * Authorization-header fields and body fields, and posts it through the four-argument doHttpPost.
 * sendMessage instead posts the form fields "c", "m" and "p", plus an optional Base64 image,
 * through the three-argument doHttpPost, which sends no OAuth header. Both post paths return the
 * response text on status 200. A non-200 reply carrying an "oautherrormessage" header becomes an
 * XAuthException, and any other failure becomes HTTPConnectionFailedException.
 */
package com.oblarix.dcar.auth;

import android.util.Log;

import com.oblarix.dcar.util.Base64;
import com.oblarix.dcar.util.Constants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;

public class SimpleXAuth {
	
	/**
	 * Forms the part before '&' in the HMAC key built by sign(String, MethodType).
	 */
	public static final String OAUTH_CONSUMER_SECRET = Constants.OAUTH_CONSUMER_SECRET;
	
	private static final String MAC_NAME = "HmacSHA1";
	/**
	 * Header of one multipart file part; the file's raw bytes are written straight after it by
	 * sendBody.
	 */
	private static final String POST_FILE_SECTION_TEMPLATE = "\r\n--%s\r\nContent-Disposition: form-data; name=\"%s\"; filename=\"%s\"\r\nContent-Type: %s\r\n\r\n";
	/**
	 * One multipart text part, with the value placed directly after the blank line.
	 */
	private static final String POST_VALUE_SECTION_TEMPLATE = "\r\n--%s\r\nContent-Disposition: form-data; name=\"%s\"\r\nContent-Type:text/plain\r\n\r\n%s";
	private static final String ENCODING = "UTF-8";
	private static final String QUERY_METHOD = "POST";

	/**
	 * Decides whether a call carries oauth_token and whether the token secret joins the signing
	 * key (see needAuthToken).
	 */
	public static enum MethodType {
		auth, noAuth, noMatter
	}
	
	/**
	 * Thrown by the three-argument doHttpPost when the parameters have no non-empty "m" entry.
	 */
	public static class MException extends IOException {
		private static final long serialVersionUID = -5303100984939184048L;
		public MException() {
			
		}
		public MException(String msg) {
			super(msg);
		}
	}
	
	/**
	 * Thrown by both doHttpPost overloads whenever no 200 response or parsed server error was
	 * produced.
	 */
	public static class HTTPConnectionFailedException extends IOException {
		private static final long serialVersionUID = 2320496347047770093L;
		public HTTPConnectionFailedException() {
		}
		public HTTPConnectionFailedException(String msg) {
			super(msg);
		}
	}

	/**
	 * Carries the parts of a server error header; code stays -1 when the header's first part is
	 * missing.
	 */
	public static class XAuthException extends IOException {
		private static final long serialVersionUID = 5621860039113654740L;
		private int code = 0;
		private String errorMessage;
		public XAuthException(int code, String errorMessage, String msg) {
			super(msg);
			this.code = code;
			this.errorMessage = errorMessage != null ? errorMessage.trim()
					: null;
		}

		public int getCode() {
			return code;
		}

		public String getErrorMessage() {
			return errorMessage;
		}
	}

	public static final String OAUTH_CONSUMER_KEY = Constants.OAUTH_CONSUMER_KEY;

	/**
	 * Keys that departHeaderAndBodyKeys routes into the Authorization header; every other key goes
	 * into the request body. For example, x_auth_type is not listed, so it travels in the body.
	 */
	public static final String[] HEADER_PARAMS = { "oauth_nonce",
		"oauth_signature_method", "oauth_timestamp", "oauth_consumer_key",
		"oauth_token", "oauth_signature", "oauth_version", "x_auth_username",
		"x_auth_password", "x_auth_passtype", "x_auth_mode" };

	public static final String[] NO_AUTH_METHODS = { "user.register", "mobile.client.upgrade" };
	
	/**
	 * Matched by exact, case-sensitive string equality in contains, so a name must appear here
	 * character for character.
	 */
	public static final String[] AUTH_METHODS = { "user.info.get",
		"user.info.update", "user.prizes.get", "user.privacy.get",
		"user.prizes.gift", "user.prizes.detail", "user.message.feedback",
		"user.merchant.get", "activity.attend", "activity.follow",
		"activity.comment.submit", "activity.comment.delete",
		"activities.fresh.count", "activity.game.launch",
		"activity.win.confirm", "activity.iunfollow",
		"activity.rank.confirm", "activity.ranklist", "home.info.get",
		"notifications.unread.count", "notifications.get",
		"notifications.delete", "product.follow",
		"product.comment.submit", "user.orders.get", "user.order.detail",
		"-product.buy", "unread.expired.count", "product.pay","product.iCanBuyNum" };
	
	public static final String[] NO_MATTER_AUTH_METHODS = {
		"activities.recommend.get", "activity.category.get",
		"activties.get", "activity.detail.get", "activities.search",
		"activity.comments.get", "activities.nearby.count",
		"activity.winners.get", "activity.shops.get",
		"products.recommend.get", "product.category.get",
		"products.get", "product.detail.get", "product.comments.get",
		"merchants.nearby.get", "merchant.category.get" };
	
	/**
	 * Null means no token. Both getters turn null into "", so the signing key and header values
	 * never hold the text "null".
	 */
	private String mOAuthToken = null;
	private String mOAuthTokenSecret = null;

	public String getOAuthToken() {
		return (mOAuthToken == null) ? "" : mOAuthToken;
	}

	public void setOAuthToken(String token) {
		if(Constants.DEBUG) System.out.println("oauth token set");
		this.mOAuthToken = token;
	}

	public String getOAuthTokenSecret() {
		return (mOAuthTokenSecret == null) ? "" : mOAuthTokenSecret;
	}

	public void setOAuthTokenSecret(String tokenSecret) {
		this.mOAuthTokenSecret = tokenSecret;
	}
	
	private boolean isAuthMethod(String name){
		return contains(name, AUTH_METHODS);
	}

	private boolean isNoAuthMethod(String name){
		return contains(name, NO_AUTH_METHODS);
	}

	private boolean isNoMatterAuthMethod(String name){
		return contains(name, NO_MATTER_AUTH_METHODS);
	}
	
	/**
	 * Checks the auth list first, then the no-auth list. For example, "user.info.get" gives auth,
	 * "user.register" gives noAuth, and "products.get", any unlisted name or null all give
	 * noMatter.
	 */
	private MethodType getMethodType(String name){
		return isAuthMethod(name) ? MethodType.auth : isNoAuthMethod(name) ? MethodType.noAuth : MethodType.noMatter;
	}
	
	/**
	 * Linear scan with equals. A null name returns false without scanning.
	 */
	private boolean contains(String name, String[] array){
		boolean contains = false;
		if(name != null) {
			for (String unAuthMethod : array) {
				if (unAuthMethod.equals(name)) {
					contains = true;
					break;
				}
			}
		}
		return contains;
	}
	
	/**
	 * Returns null without any network call when the request or its URI is null. Otherwise the
	 * result comes from the static three-argument doHttpPost, which needs "m" and "p" in params.
	 */
	public String sendMessage(HttpPost request, Map<String, String> params, Map<String, FileItem> files) 
	throws HTTPConnectionFailedException, XAuthException, MException, JSONException{
		String responseMsg = null;
		if (request != null && request.getURI() != null) {		
			responseMsg = doHttpPost(request, params, files);
		}
		return responseMsg;
	}
	
	public String sendMessage(HttpPost request, HashMap<String, String> params) 
	throws HTTPConnectionFailedException, XAuthException, MException, JSONException{
		return sendMessage(request, params, null);
	}
	
	/**
	 * Overwrites any existing entries with the same keys. The timestamp is in whole seconds, and
	 * oauth_token is added only when needAuthToken allows it.
	 */
	private void addSystemParameter(Map<String, String> params, MethodType type) {
		params.put("oauth_consumer_key", OAUTH_CONSUMER_KEY);
		if(needAuthToken(type)) {
			params.put("oauth_token", getOAuthToken());
		}
		params.put("oauth_nonce", getNonce());
		params.put("oauth_signature_method", "HMAC-SHA1");
		params.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
		params.put("oauth_version", "1.0");
	}
	
	/**
	 * Current milliseconds followed by the consumer key, so two calls within the same millisecond
	 * yield the same nonce.
	 */
	private String getNonce() {
		return new StringBuilder().append(String.valueOf(System.currentTimeMillis())).append(OAUTH_CONSUMER_KEY).toString();
	}

	/**
	 * Signs the map exactly as it stands. Keys added afterwards are not covered, and an
	 * oauth_signature already present would be included in the base string.
	 */
	private void sign(String queryMethod, String url, Map<String, String> params, MethodType type) {
		String baseString = getBaseString(queryMethod, url, params);
		String sign = sign(baseString, type);
		if(Constants.DEBUG) {
			System.out.println(String.format("base string: [%s]", baseString));
			System.out.println(String.format("sign: [%s]", sign));
		}
		params.put("oauth_signature", sign);
	}
	
	private static String getBaseString(String requestMethod, String url,
			Map<String, String> params) {
		StringBuilder baseString = new StringBuilder();
		baseString.append(requestMethod).append('&').append(
				percentEncode(url)).append('&');
		StringBuilder paramArray = new StringBuilder();
		String[] keys = new String[params.size()];
		String[] sortedKeys = params.keySet().toArray(keys);
		sortString(sortedKeys);
		for (int i = 0; i < sortedKeys.length; i++) {
			paramArray.append(sortedKeys[i]).append('=').append(
					percentEncode(params.get(sortedKeys[i]))).append('&');
		}
		// Drops the trailing '&'. With an empty map, substring(0, -1) throws
		// StringIndexOutOfBoundsException.
		baseString.append(percentEncode(paramArray.toString().substring(0,
						paramArray.length() - 1)));
		return baseString.toString();
	}
	
	public static void sortString(String[] array) {
		sortString(array, SortType.asc);
	}

	/**
	 * In-place exchange sort in O(n²): each position i is swapped with any later element that
	 * compares as out of order. desc inverts the decision, so in desc mode equal strings are
	 * swapped as well.
	 */
	public static void sortString(String[] array, final SortType sort) {
		if (array == null || array.length == 0)
			return;
		for (int i = 0; i < array.length; i++) {
			for (int j = i + 1; j < array.length; j++) {
				boolean needExchange = compare(array[i], array[j]) > 0 ? true
						: false;
				if (sort.equals(SortType.desc)) {
					needExchange = needExchange ? false : true;
				}
				if (needExchange) {
					String temp = array[i];
					array[i] = array[j];
					array[j] = temp;
				}
			}
		}
	}
	
	/**
	 * Nulls sort first: a null source gives Integer.MIN_VALUE and a null destination gives
	 * Integer.MAX_VALUE. Other strings use String.compareTo, so "Z" sorts before "a".
	 */
	public static int compare(String src, String dst) {
		return src == null && dst == null ? 0 : src == null ? Integer.MIN_VALUE
				: dst == null ? Integer.MAX_VALUE : src.toString().compareTo(
						dst.toString());
	}
	
	public static enum SortType {
		asc, desc
	}
	
	/**
	 * auth always needs the token and noAuth never does. noMatter needs it only when a non-empty
	 * token is stored, so the same call is signed differently before and after login.
	 */
	private boolean needAuthToken(MethodType type) {
		boolean need = true;
		switch (type) {
		case auth:
			break;
		case noAuth:
			need = false;
			break;
		case noMatter:
			need = (getOAuthToken() == null || getOAuthToken().length() == 0) ? false : true;
			break;
		}
		return need;
	}
	
	/**
	 * The key is consumerSecret + "&", plus the token secret when needed. For example, secrets
	 * "cs" and "ts" give "cs&ts", and a noAuth call gives "cs&". On any exception the stack trace
	 * is printed and null is returned, so oauth_signature is stored as null and later sent as "".
	 */
	private String sign(String baseString, MethodType type) {
		try {
			String key = new StringBuilder().append(OAUTH_CONSUMER_SECRET).append('&').toString();
			if(needAuthToken(type))
				key = new StringBuilder().append(key).append(getOAuthTokenSecret()).toString();
			byte[] keyBytes = key.getBytes("UTF-8");
			SecretKey secretKey = new SecretKeySpec(keyBytes, MAC_NAME);
			Mac mac = Mac.getInstance(MAC_NAME);
			mac.init(secretKey);
			byte[] text = baseString.getBytes("UTF-8");
			return Base64.encode(mac.doFinal(text));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Returns [0] header keys and [1] body keys, each in the map's iteration order.
	 */
	private static String[][] departHeaderAndBodyKeys(Map<String, String> params) {
		String[] keys = new String[] {};
		keys = params.keySet().toArray(keys);
		ArrayList<String> header_params = new ArrayList<String>();
		ArrayList<String> body_params = new ArrayList<String>();
		for (String k : keys) {
			boolean is_header_parm = false;
			for (String hk : HEADER_PARAMS) {
				if (k.equals(hk)) {
					is_header_parm = true;
					break;
				}
			}
			if (is_header_parm)
				header_params.add(k);
			else
				body_params.add(k);
		}
		String[][] result = new String[2][];
		result[0] = header_params.toArray(new String[header_params.size()]);
		result[1] = body_params.toArray(new String[body_params.size()]);
		return result;
	}
	
	private static String doHttpSimplePost(HttpPost conn,
			HashMap<String, String> params, String[] headerKeys,
			String[] bodyKeys) throws HTTPConnectionFailedException,
			XAuthException {
		return doHttpPost(conn, params, headerKeys, bodyKeys, null);
	}

	/**
	 * The boundary is the current time in milliseconds and is used only for multipart bodies.
	 */
	private static String doHttpPost(HttpPost post,
			Map<String, String> params, String[] headerKeys, String[] bodyKeys,
			Map<String, FileItem> files) throws XAuthException,
			HTTPConnectionFailedException {
		String boundary = String.valueOf(System.currentTimeMillis());
		StringBuilder headerProperty = new StringBuilder();
		headerProperty.append("OAuth").append(' ');
		// Builds OAuth k1="v1",k2="v2", with each value percent-encoded. The substring below
		// removes the final comma, or the trailing space when headerKeys is empty.
		for (String hk : headerKeys) {
			headerProperty.append(hk).append('=').append('"').append(
					percentEncode(params.get(hk))).append('"').append(',');
		}
		if(Constants.DEBUG) System.out.println(String.format("header property: [%s]", headerProperty.substring(0,
				headerProperty.length() - 1)));
		post.setHeader("Authorization", headerProperty.substring(0,
				headerProperty.length() - 1));

		// Multipart is chosen only for a non-null, non-empty files map; otherwise a URL-encoded
		// body is written.
		boolean doSimplePost = false;
		if (files == null || files.size() <= 0)
			doSimplePost = true;

		if (!doSimplePost) {
			post.setHeader("Content-Type", new StringBuilder().append(
					"multipart/form-data; boundary=").append(boundary)
					.toString());
		} else {
			post.setHeader("Content-Type",
					"application/x-www-form-urlencoded");
		}
		
		// 设置连接的超时时间
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setSoTimeout(httpParameters, Constants.socket_time_out);
		HttpConnectionParams.setConnectionTimeout(httpParameters, Constants.connect_time_out);

		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

		// The whole body is assembled in memory before the request is executed.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		try {

			if (doSimplePost) {
				sendSimpleBody(bos, boundary, params, bodyKeys);
			} else {
				sendBody(bos, boundary, params, bodyKeys, files);
			}

			byte[] data = bos.toByteArray();

			bos.close();

			ByteArrayEntity formEntity = new ByteArrayEntity(data);

			post.setEntity(formEntity);

			HttpResponse httpResponse = httpClient.execute(post);

			StatusLine status = httpResponse.getStatusLine();

			int statusCode = status.getStatusCode();

			Header[] headers = httpResponse.getAllHeaders();

			// 200表示成功
			if (statusCode == 200) {

				return read(httpResponse);

			} else {

				// Expects "code||message||errorMessage". For example, "401||Unauthorized||bad
				// token" gives code 401, msg "Unauthorized" and errorMessage "bad token". A
				// non-numeric first part throws NumberFormatException, which none of the catches
				// below handle.
				for (Header h : headers) {
					if (h.getName().equalsIgnoreCase("oautherrormessage")) {
						String errMsg = h.getValue();
						System.out.println("ErrorMessage:" + errMsg);
						if (errMsg != null && errMsg.length() > 0) {
							String[] messages = errMsg.split("\\|\\|");
							int errorCode = -1;
							String errorMessage = null;
							String msg = null;
							if (messages.length >= 3)
								errorMessage = messages[2];
							if (messages.length >= 2)
								msg = messages[1];
							if (messages.length >= 1)
								errorCode = Integer.valueOf(messages[0]);
							throw new XAuthException(errorCode, errorMessage, msg);
						}
					}
				}
			}

		} catch (HTTPConnectionFailedException e) {

			throw e;

		} catch (ClientProtocolException e) {

			e.printStackTrace();

		} catch (XAuthException e) {

			throw e;

		} catch (IOException e) {

		}

		// Reached after a swallowed exception, or after a non-200 reply with no usable error
		// header.
		throw new HTTPConnectionFailedException();
	}
	
	/**
	 * @param params
	 *            FORM表单提交的参数，含值
	 * 
	 * @param files
	 *            FORM表单上传的文件
	 */
	private static String doHttpPost(HttpPost post,
			Map<String, String> params, Map<String, FileItem> files)
			throws XAuthException, HTTPConnectionFailedException, MException, JSONException {

		// params must also hold "p": a missing "p" fails with NullPointerException at the toString
		// call, before any request is made.
		String method = params.get("m");
		if(method == null || method.length() ==0){
			throw new MException();
		}
		String method_c = params.get("c");
		String p = params.get("p");
		
		String result = p.toString();
		
		if(Constants.DEBUG) {
			Log.e("", "method_c:" + method_c + " method:" + method);
			Log.e("", "bodyKeys:" + result);
		}

		// When files is non-empty it must contain an "img" entry. Only that entry is sent,
		// Base64-encoded into a form field, which is why the content type stays URL-encoded.
		boolean doSimplePost = false;

		if (files == null || files.size() <= 0)
			doSimplePost = true;

		post.setHeader("Content-Type",
				"application/x-www-form-urlencoded");

		// 设置连接的超时时间
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setSoTimeout(httpParameters, Constants.socket_time_out);
		HttpConnectionParams.setConnectionTimeout(httpParameters, Constants.connect_time_out);
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

		try {
			// 添加消息体部分
			ArrayList<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
			// Field order is c, m, p, then the optional image field. It is named by getValuePair,
			// or "img" when that is null or empty.
			pairs.add(new BasicNameValuePair("c", method_c));
			pairs.add(new BasicNameValuePair("m", method));
			pairs.add(new BasicNameValuePair("p", result));

			if (!doSimplePost) {
				FileItem fileitem = files.get("img");
				byte[] data = fileitem.getContent();
				String valuePair = fileitem.getValuePair();
				if(valuePair == null || valuePair.length() == 0)
					valuePair = "img";
				pairs.add(new BasicNameValuePair(valuePair, Base64.encode(data)));
			}
			// Form names and values are encoded as UTF-8 by the library entity.
			UrlEncodedFormEntity p_entity = new UrlEncodedFormEntity(pairs,
							"utf-8");

			post.setEntity(p_entity);

			HttpResponse httpResponse = httpClient.execute(post);

			StatusLine status = httpResponse.getStatusLine();

			int statusCode = status.getStatusCode();

			Header[] headers = httpResponse.getAllHeaders();

			// 200表示成功
			if (statusCode == 200) {
				result = read(httpResponse);
				return result;
			} else {
				// Same error-header parsing as the four-argument overload, with the same
				// NumberFormatException case on a non-numeric code.
				for (Header h : headers) {
					if (h.getName().equalsIgnoreCase("oautherrormessage")) {
						String errMsg = h.getValue();
						System.out.println("ErrorMessage:" + errMsg);
						if (errMsg != null && errMsg.length() > 0) {
							String[] messages = errMsg.split("\\|\\|");
							int errorCode = -1;
							String errorMessage = null;
							String msg = null;
							if (messages.length >= 3)
								errorMessage = messages[2];
							if (messages.length >= 2)
								msg = messages[1];
							if (messages.length >= 1)
								errorCode = Integer.valueOf(messages[0]);
							throw new XAuthException(errorCode, errorMessage, msg);
						}
					}
				}
			}

		} catch (HTTPConnectionFailedException e) {

			throw e;

		} catch (ClientProtocolException e) {

			e.printStackTrace();

		} catch (XAuthException e) {

			throw e;

		} catch (IOException e) {

			e.printStackTrace();

		}

		throw new HTTPConnectionFailedException();

	}
	
	/**
	 * Gunzips the stream when Content-Encoding contains "gzip" in any case. It copies the body in
	 * 512-byte chunks and decodes it with the platform default charset.
	 */
	private static String read(HttpResponse httpResponse) throws IOException {
		HttpEntity entity = httpResponse.getEntity();
		InputStream is = entity.getContent();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");
		if (contentEncoding != null
				&& contentEncoding.getValue().toLowerCase().indexOf("gzip") > -1) {
			is = new GZIPInputStream(is);
		}

		byte[] sBuffer = new byte[512];
		int readBytes = 0;
		while ((readBytes = is.read(sBuffer)) != -1) {
			baos.write(sBuffer, 0, readBytes);
		}
		return new String(baos.toByteArray());
	}
	
	/**
	 * Writes only the body keys that have non-blank values, as a UTF-8 query string. A write
	 * failure becomes HTTPConnectionFailedException.
	 */
	static void sendSimpleBody(OutputStream os, String boundary,
			Map<String, String> params, String[] bodyKeys)
			throws HTTPConnectionFailedException {
		String simpleQuery = getSimpleQuery(params, bodyKeys, ENCODING);
		if(Constants.DEBUG) System.out.println(String.format("simple query: [%s]", simpleQuery));
		try {
			os.write(simpleQuery.getBytes(ENCODING));
		} catch (Exception e) {
			throw new HTTPConnectionFailedException();
		}
	}
	
	/**
	 * Writes value parts, then file parts, then the closing "--boundary--". Every part starts with
	 * CRLF. For example, key "a"="1" with boundary "123" begins "\r\n--123\r\nContent-Disposition:
	 * form-data; name=\"a\"".
	 */
	static void sendBody(OutputStream os, String boundary,
			Map<String, String> params, String[] bodyKeys,
			Map<String, FileItem> files) throws HTTPConnectionFailedException {
		try {
			for (String k : bodyKeys) {
				os.write(String.format(POST_VALUE_SECTION_TEMPLATE, boundary,
						k, params.get(k)).getBytes(
						ENCODING));
			}
			// Each files key becomes the part's field name, and its FileItem supplies the
			// filename, MIME type and raw bytes.
			for (String key : files.keySet()) {
				FileItem item = files.get(key);
				os.write(String.format(POST_FILE_SECTION_TEMPLATE, boundary,
						key, item.getFileName(), item.getMimeType()).getBytes(
						ENCODING));
				os.write(item.getContent());
			}
			os.write(String.format("\r\n--%s--", boundary).getBytes(
					ENCODING));
		} catch (Exception e) {
			e.printStackTrace();
			throw new HTTPConnectionFailedException();
		}
	}
	
	/**
	 * Converts URLEncoder's form encoding to RFC 3986 style. For example, "a b*~" becomes
	 * "a+b*%7E" from URLEncoder and then "a%20b%2A~". null becomes "". UTF-8 support is required
	 * of every Java platform, so the catch is not expected to run.
	 */
	public static String percentEncode(String s){
		try {
			return s == null ? "" : URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
		} catch (UnsupportedEncodingException wow) {
			throw new RuntimeException(wow.getMessage(), wow);
		}
	}
	
	/**
	 * Skips keys whose values are null or only whitespace. For example, a="1", b="  " and c="x y"
	 * give "a=1&c=x%20y". A key missing from the map throws inside the try; the exception is
	 * logged and the key is skipped.
	 */
	private static String getSimpleQuery(Map<String, String> requestMsg, Object[] keys, String charset){
		StringBuilder query = new StringBuilder();
		boolean hasParam = false;
		for (Object key : keys) {
			String value = null;
			try {
				value = requestMsg.get(key).toString();
			} catch (Exception e) {
				e.printStackTrace();
				try {
					Log.e("SimpleXAuth.getSimpleQuery()", "requestMsg keys: "+requestMsg.keySet());
					Log.e("SimpleXAuth.getSimpleQuery()", "key: "+key);
					Log.e("SimpleXAuth.getSimpleQuery()", "requestMsg.get(key): "+requestMsg.get(key));
				} catch (Exception e2) {
				}
			}
			if (areNotEmpty(value)) {
				if (hasParam) {
					query.append("&");
				} else {
					hasParam = true;
				}
				query.append(key).append("=").append(percentEncode(value));
			}
		}
		return query.toString();
	}
	
	/**
	 * True only when there is at least one value and every value has a non-whitespace character;
	 * calling it with no values gives false.
	 */
	private static boolean areNotEmpty(String... values) {
		boolean result = true;
		if (values == null || values.length == 0) {
			result = false;
		} else {
			for (String value : values) {
				result &= !isEmpty(value);
			}
		}
		return result;
	}
	
	/**
	 * null, "" and whitespace-only strings all count as empty.
	 */
	private static boolean isEmpty(String value) {
		boolean empty = true;

		if (value != null) {
			int strLen = value.length();
			if (strLen == 0) {
				return empty;
			}

			for (int i = 0; i < strLen; i++) {
				if (!Character.isWhitespace(value.charAt(i))) {
					return false;
				}
			}
		}

		return empty;
	}
	
	/**
	 * Clears the stored token and secret first, so the signature uses the key consumerSecret +
	 * "&". The map should come from getAccessTokenParams. The response body is returned unparsed;
	 * storing any token from it is left to the caller through setOAuthToken and
	 * setOAuthTokenSecret.
	 */
	public String getAccessToken(HttpPost conn, HashMap<String, String> params)
	throws XAuthException, HTTPConnectionFailedException {
		setOAuthToken(null);
		setOAuthTokenSecret(null);
		sign(QUERY_METHOD, conn.getURI().toString(), params, MethodType.noAuth);
		String[][] keys = departHeaderAndBodyKeys(params);
		return doHttpSimplePost(conn, params, keys[0], keys[1]);
	}
	
	/**
	 * Builds the unsigned login map without oauth_token. The timestamp is in seconds, and
	 * x_auth_passtype and x_auth_mode are fixed values.
	 */
	public HashMap<String, String> getAccessTokenParams(String loginType, String userName, String password){
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("x_auth_type", loginType);
		params.put("x_auth_mode", "client_auth");
		params.put("x_auth_username", userName);
		params.put("x_auth_password", password);
		params.put("x_auth_passtype", "1");
		params.put("oauth_consumer_key", OAUTH_CONSUMER_KEY);
		params.put("oauth_nonce", getNonce());
		params.put("oauth_signature_method", "HMAC-SHA1");
		params.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
		params.put("oauth_version", "1.0");
		return params;
	}
}
