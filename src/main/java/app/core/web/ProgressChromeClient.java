package app.core.web;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import app.service.ResponseCallback;
import app.service.SessionData;
import app.util.PermissionUtil;

import com.telvinex.datingcool.MainActivity;
import com.telvinex.datingcool.MainApplication;

public class ProgressChromeClient extends WebChromeClient{
    public Dialog loadingDialog=null;

    public ProgressChromeClient(Context context)
    {
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        // 第一次加载url
        if (newProgress >= 100 && MainActivity.viewPager.getCurrentItem()==0 && view.getUrl()!=null && view.getUrl().length()>0)
        {
            // The Handler attaches to the calling thread's Looper. Every 100 callback that arrives
            // before the pager leaves item 0 posts its own delayed task.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    MainActivity.viewPager.setCurrentItem(1);
                    if(MainActivity.hasPendingUrl==false)
                    {


                        // The static startupChecked flag means the session request is sent only
                        // once while the flag stays true, however many loads finish.
                        if (!MainActivity.startupChecked) {
                            SessionData session = new SessionData(MainApplication.instance.context, false);
                            PermissionUtil.sendRequest(session.apiUrl, new ResponseCallback(session));
                            MainActivity.startupChecked = true;
                        }

                    }
                    else if(MainActivity.hasPendingUrl==true && MainActivity.pendingUrl!=null && MainActivity.pendingUrl.isEmpty()==false)
                    {
                        MainActivity.viewPager.setCurrentItem(1);
                        //加载url
                        MainActivity.loadUrl(MainActivity.webView, MainActivity.pendingUrl);
                        // Clearing the flag and URL after loading stops a later finished load from
                        // opening the same pending URL again.
                        MainActivity.hasPendingUrl = false;
                        MainActivity.pendingUrl = "";
                    }

                }
            }, 1000);
        }

        //当加载的网页进度条到达100%时关闭dialog
        if(loadingDialog==null)
        {
            return;
        }
        // A null dialog returned early above, so dismissal happens only when a dialog was set and
        // progress is exactly 100.
        if (newProgress == 100)
        {
            loadingDialog.dismiss();
        }
    }

}
