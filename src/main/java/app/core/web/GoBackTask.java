/*
 * Works out how to go back in the shared MainActivity web view. It first reads the history entry
 * before the current one and shows the back button only if that entry is a real page. It then
 * checks the current URL. For a normal page it calls goBack; for a blank or local file page it
 * asks the page's own script to handle back instead.
 */
package app.core.web;

import android.util.Log;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;

import com.telvinex.datingcool.MainActivity;

public final class GoBackTask implements Runnable {

	@Override
	public void run() {
		String surl = "about:blank";
		try {
			WebView mWebView = MainActivity.webView;
			WebBackForwardList mWebBackForwardList = mWebView.copyBackForwardList();
			if (mWebBackForwardList != null && mWebBackForwardList.getSize() != 0) {
				WebHistoryItem mWebHistoryItem = mWebBackForwardList.getItemAtIndex((mWebBackForwardList.getCurrentIndex() - 1));
				if (mWebHistoryItem != null) {
					surl = mWebHistoryItem.getUrl();
				}
			}
		} catch (Exception ex) {
			Log.e("getLastUrl", "获取Webview后退网址出错", ex);
		}

		// The back button stays hidden when the previous entry is null, blank, a local file, or
		// could not be read, because surl then keeps its "about:blank" default.
		if (surl != null && !surl.toLowerCase().startsWith("about:blank") && !surl.toLowerCase().startsWith("file:///")) {
			MainActivity.setBackVisible(true);
		} else {
			MainActivity.setBackVisible(false);
		}

		//判断当前网址及后退网址去处理后退
		String currentUrl = MainActivity.webView.getUrl();
		if (currentUrl != null && !currentUrl.toLowerCase().startsWith("about:blank") && !currentUrl.toLowerCase().startsWith("file:///")) {
			MainActivity.webView.goBack();
		} else {
			MainActivity.loadUrl(MainActivity.webView, "javascript:window.JsInterace.vue_back()");
		}
	}
}
