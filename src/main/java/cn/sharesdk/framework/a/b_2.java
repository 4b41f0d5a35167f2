/*
 * A shared network helper built on NetworkHelper. Each request method first logs an API event,
 * then hands off to the matching base call: httpGet, httpPost, jsonPost or rawPost. The shorter
 * overloads fill in null for the headers, files or timeout they leave out, and pass the call down
 * to the full form.
 */
package cn.sharesdk.framework.a;

import android.text.TextUtils;

import cn.sharesdk.framework.ShareSDK;

import com.mob.tools.network.HTTPPart;
import com.mob.tools.network.KVPair;
import com.mob.tools.network.NetworkHelper;
import com.mob.tools.network.RawNetworkCallback;

import java.util.ArrayList;

public class b_2 extends NetworkHelper {
	public static b_2 a;

	public b_2() {
		super();
	}

	/**
	 * The instance is created on the first call, stored in the static field a, and returned on
	 * every later call.
	 */
	public static b_2 a() {
		if (a == null) {
			a = new b_2();
		}
		return a;
	}

	/** 执行网络请求 */
	public String b(String url, ArrayList<KVPair<String>> params,
			ArrayList<KVPair<String>> heads,
			NetworkTimeOut timeout, String eventType, int errCode) {
		a(eventType, errCode);
		return super.jsonPost(url, params, heads, timeout);
	}

	/** 执行网络请求 */
	public String b(String url, ArrayList<KVPair<String>> params,
			String eventType, int errCode) {
		// The null here binds to the files overload, so this runs httpPost with no file, headers
		// or timeout. It is not the jsonPost used by the six-argument b.
		return a(url, params, null, eventType, errCode);
	}

	/** 执行网络请求 */
	public String a(String url, ArrayList<KVPair<String>> params,
			ArrayList<KVPair<String>> heads,
			NetworkTimeOut timeout, String eventType, int errCode) {
		a(eventType, errCode);
		return super.httpGet(url, params, heads, timeout);
	}
	
	/** 执行网络请求 */
	public String a(String url, ArrayList<KVPair<String>> params,
			String eventType, int errCode) {
		// The casts are required. With bare nulls, this call would also fit the files-and-headers
		// POST overload. The casts pick the httpGet one.
		return a(url, params, (ArrayList<KVPair<String>>) null, (NetworkTimeOut) null, eventType, errCode);
	}

	/** 执行网络请求 */
	public String a(String url, ArrayList<KVPair<String>> params,
			KVPair<String> files, String eventType, int errCode) {
		return a(url, params, files, null, eventType, errCode);
	}

	/** 执行网络请求 */
	public String a(String url, ArrayList<KVPair<String>> params,
			KVPair<String> files, ArrayList<KVPair<String>> heads, String eventType,
			int errCode) {
		return a(url, params, files, heads, null, eventType, errCode);
	}

	/** 执行网络请求 */
	public String a(String url, ArrayList<KVPair<String>> params,
			KVPair<String> files, ArrayList<KVPair<String>> heads, NetworkTimeOut timeout, String eventType,
			int errCode) {
		a(eventType, errCode);
		return super.httpPost(url, params, files, heads, timeout);
	}

	public void a(String url, ArrayList<KVPair<String>> params,
			HTTPPart part, RawNetworkCallback callback, String eventType,
			int errCode) {
		a(eventType, errCode);
		super.rawPost(url, params, part, callback, null);
	}

	/** log sdk api event */
	private void a(String eventType, int errcode) {
		// No event is logged for a null or empty event type, or for an error code of zero or less.
		// For example, ("share", 0) sends nothing.
		if (!TextUtils.isEmpty(eventType) && errcode>0) {
			ShareSDK.logApiEvent(eventType, errcode);
		}
	}
}
