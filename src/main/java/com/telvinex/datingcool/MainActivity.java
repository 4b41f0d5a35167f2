/*
 * Hosts a two-page ViewPager: a launcher-icon splash at position 0 and a JavaScript-enabled
 * WebView at position 1 that page scripts reach through the JsBridge object. Static fields hold
 * the WebView, the pager, the back button and a pending-URL slot, so the bridge, the web clients
 * and the tests can use them without an activity reference. loadUrlOnUiThread parks an address in
 * that slot while no WebView exists, and otherwise posts the load to the main thread.
 * onActivityResult sends scan, camera and gallery results back to page callbacks named in
 * WebConfig, and hands screen-capture grants to MediaProjectionService. The back key and the
 * on-screen back button both run GoBackTask.
 */
package com.telvinex.datingcool;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.telvinex.network.NoNetworkActivity;
import com.telvinex.service.MediaProjectionService;

import app.core.web.GoBackTask;
import app.core.web.ProgressChromeClient;
import app.core.web.UrlWebViewClient;
import app.device.ImageUtil;
import app.device.Permissions;
import app.jsbridge.JsBridge;
import app.jsbridge.WebConfig;
import app.service.ImageSaver;
import app.util.PermissionUtil;

/**
 * The start: a pager with the splash page (0) and the WebView (1) whose page calls JsBridge.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Static so other classes reach the one live WebView; each onCreate replaces it with a new
     * instance.
     */
    public static WebView webView;
    public static ViewPager viewPager;
    public static View backButton;
    /**
     * Set by loadUrlOnUiThread when it gets a null WebView; NavigationTest shows the parked
     * address loading, and both fields resetting, once the first page reaches full progress.
     */
    public static boolean hasPendingUrl = false;
    public static String pendingUrl = "";
    /**
     * NavigationTest shows this turning true after the first page switches the pager to the
     * WebView, and staying false when a pending URL was loaded instead.
     */
    public static boolean startupChecked = false;
    public static Intent fileChooserIntent;
    public JsBridge jsBridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Publishes this activity as the app-wide context, so code that holds only
        // MainApplication.instance can reach a UI context.
        MainApplication.instance.context = this;
        MainApplication.instance.initialized = true;
        // The no-network screen opens on top, but setup still runs below, so webView and the other
        // static fields are never left null.
        if (!PermissionUtil.isNetworkConnected(this)) {
            startActivity(new Intent(this, NoNetworkActivity.class));
        }

        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Shares GoBackTask with the hardware back key in onKeyDown, so both follow the
                // same history and back-button rules.
                new GoBackTask().run();
            }
        });

        final ImageView splash = new ImageView(this);
        splash.setImageResource(R.mipmap.ic_launcher);
        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // The bridge is kept as a field so onDestroy can stop its shake listener; the same object
        // is exposed to the page as JsBridge.
        jsBridge = new JsBridge(this);
        webView.addJavascriptInterface(jsBridge, "JsBridge");
        webView.setWebViewClient(new UrlWebViewClient());
        webView.setWebChromeClient(new ProgressChromeClient(this));

        // Fixed order: index 0 is the splash and index 1 the WebView, so moving the pager to item
        // 1 reveals the web content.
        final View[] pages = {splash, webView};
        viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(new PagerAdapter() {
            public int getCount() {
                return pages.length;
            }

            // Each page object is the View itself, as returned by instantiateItem, so an identity
            // check is enough.
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            public Object instantiateItem(ViewGroup container, int position) {
                // The same view instance is added each time, which is why destroyItem must remove
                // it first, or re-adding it would fail because it already has a parent.
                container.addView(pages[position]);
                return pages[position];
            }

            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // Loading starts while the splash is showing; the pager only moves to the WebView after
        // the page reports progress, as NavigationTest checks.
        webView.loadUrl(getString(R.string.home_url));
    }

    @Override
    protected void onDestroy() {
        // Unregisters the shake sensor listener before the activity goes away; DeviceJobsTest
        // checks that no listener is left after destroy.
        jsBridge.stopShakeForCP();
        super.onDestroy();
    }

    public static void setBackVisible(boolean visible) {
        // Guard for calls made before onCreate has found the button.
        if (backButton != null) {
            backButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /** Runs a javascript: URL as script, else loads the address. */
    public static void loadUrl(WebView view, String url) {
        // The prefix is stripped and the rest run as script with no result callback, e.g.
        // "javascript:cb('x')" evaluates "cb('x')".
        if (url.startsWith("javascript:")) {
            view.evaluateJavascript(url.substring("javascript:".length()), null);
        } else {
            view.loadUrl(url);
        }
    }

    /** Same as loadUrl on the UI thread; with no WebView yet the address waits as the pending one. */
    public static void loadUrlOnUiThread(final WebView view, final String url) {
        // Only one address is parked; a second call made before the WebView exists overwrites the
        // first.
        if (view == null) {
            hasPendingUrl = true;
            pendingUrl = url;
            return;
        }
        // WebView must be driven on the main thread, and bridge methods are called by WebView on a
        // background thread, so the load is posted rather than run in place.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                loadUrl(view, url);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed here, so the activity is never finished by the default
        // back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            new GoBackTask().run();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // ZXing returns a non-null result only for its own request code, so scans are recognised
        // before the numeric codes 0 to 3 below are tested.
        IntentResult scan = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (scan != null) {
            // A cancelled scan has null contents and sends the empty buildParams answer instead of
            // a success result.
            String answer = scan.getContents() == null ? Permissions.buildParams("") : jsBridge.successResult(scan.getContents());
            loadUrlOnUiThread(webView, "javascript:" + WebConfig.scanCallback + "('" + answer + "')");
        } else if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            jsBridge.sendFile(ImageUtil.capturePath, "Image", WebConfig.photoCallback);
        } else if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null) {
            // Code 1 is a gallery pick: the content URI is resolved to a file path through the
            // DATA column, giving an empty path when the cursor has no rows and sending nothing
            // when the query returns null.
            String[] column = {MediaStore.Images.Media.DATA};
            Cursor cursor = getContentResolver().query(data.getData(), column, null, null, null);
            if (cursor != null) {
                String path = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex(column[0])) : "";
                cursor.close();
                jsBridge.sendFile(path, "Image", WebConfig.photoCallback);
            }
        } else if ((requestCode == 2 || requestCode == 3) && resultCode == Activity.RESULT_OK) {
            Intent service = new Intent(this, MediaProjectionService.class);
            service.putExtra("requestCode", requestCode);
            service.putExtra("resultCode", resultCode);
            service.putExtra("data", data);
            service.putExtra("filePath", MainApplication.getAppName(this));
            startService(service);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request 7 saves the image waiting in WebConfig.pendingImageUrl once the first requested
        // permission is granted, passing the app label and the current time in milliseconds as a
        // string.
        if (requestCode == 7 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            ImageSaver.save(this, WebConfig.pendingImageUrl, MainApplication.getAppName(this), String.valueOf(System.currentTimeMillis()));
        }
    }
}
