/*
 * Starts MainActivity under Robolectric and checks its first state: the splash page, the WebView
 * settings, bridge and clients, the home URL, and the application object bound to the activity,
 * then that a missing network opens NoNetworkActivity.
 */
package com.telvinex.datingcool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import app.core.web.ProgressChromeClient;
import app.core.web.UrlWebViewClient;
import app.jsbridge.JsBridge;

import com.telvinex.network.NoNetworkActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Test
    public void startsOnSplashWithBridgeAndHomePage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = MainActivity.webView;
        ShadowWebView shadow = shadowOf(webView);
        // Page index 0 of the view pager is the splash the app starts on.
        assertEquals(0, MainActivity.viewPager.getCurrentItem());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertTrue(shadow.getJavascriptInterface("JsBridge") instanceof JsBridge);
        assertTrue(shadow.getWebViewClient() instanceof UrlWebViewClient);
        assertTrue(shadow.getWebChromeClient() instanceof ProgressChromeClient);
        assertEquals(activity.getString(R.string.home_url), shadow.getLastLoadedUrl());
        // The application instance keeps the activity as its context and marks itself initialized
        // once setup has run.
        assertEquals(activity, MainApplication.instance.context);
        assertTrue(MainApplication.instance.initialized);
    }

    @Test
    public void opensNoNetworkScreenWithoutNetwork() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, starting the activity immediately starts NoNetworkActivity.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(NoNetworkActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
