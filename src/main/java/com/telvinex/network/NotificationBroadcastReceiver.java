/*
 * Handles clicks and dismissals of the app's notifications. A click with a non-empty TARGETURL
 * loads that URL in MainActivity's web view and, once the application is initialized, brings
 * MainActivity forward. Each click decrements the PushNotifyUtil counter, and a dismissal resets
 * it to zero.
 */
package com.telvinex.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.device.PushNotifyUtil;

import com.telvinex.datingcool.MainActivity;
import com.telvinex.datingcool.MainApplication;

public class NotificationBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if (action.equals("notification_clicked"))
		{
			String url = intent.getStringExtra("TARGETURL");
			if (url != null && url.length() > 0)
			{
				MainActivity.loadUrlOnUiThread(MainActivity.webView, url);

				// 将Activity切换到前端显示
				if (MainApplication.instance.initialized)
				{
					// Launches from the current activity so the start has an activity context.
					// CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity instead of
					// stacking a new one.
					Intent newIntent = new Intent(MainApplication.instance.currentActivity, MainActivity.class);
					newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					MainApplication.instance.currentActivity.startActivity(newIntent);
				}
			}

			PushNotifyUtil.notificationCount--;
		}

		if (action.equals("notification_cancelled"))
		{
			PushNotifyUtil.notificationCount = 0;
		}
	}
}
