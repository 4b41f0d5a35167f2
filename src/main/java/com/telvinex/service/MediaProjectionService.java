/*
 * A foreground service that turns a screen-capture permission result into a screenshot or a screen
 * recording. The caller supplies requestCode, resultCode, the permission data intent and a target
 * filePath. requestCode 2 takes a screenshot through PermissionUtil, and 3 starts ScreenRecorder.
 * Each first goes to the foreground with a notification whose click and dismissal broadcasts go to
 * NotificationBroadcastReceiver. Binding is not supported.
 */
package com.telvinex.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.IBinder;
import android.util.Log;

import app.device.PushNotifyUtil;
import app.device.ScreenRecorder;
import app.util.PermissionUtil;

import com.telvinex.network.NotificationBroadcastReceiver;

import java.util.Random;

public class MediaProjectionService extends Service
{
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent carries no capture request, so the service returns without doing anything
		// and asks not to be restarted.
		if (intent == null) return START_NOT_STICKY;
		int requestCode = intent.getIntExtra("requestCode", -1);
		int resultCode = intent.getIntExtra("resultCode", -1);
		Intent data = intent.getParcelableExtra("data");
		String filePath = intent.getStringExtra("filePath");

		MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);

		// showNotification runs first because it calls startForeground. Newer Android versions
		// require the service to be in the foreground before getMediaProjection is called.
		if (requestCode == 2)
		{
			showNotification(this, "截屏通知", "应用正在完成截屏");
			try
			{
				// Any exception from getting the projection or capturing is only logged. The
				// service stays in the foreground without a capture.
				MediaProjection mediaProjection = mediaProjectionManager.getMediaProjection(resultCode, data);
				PermissionUtil.takeScreenshot(this, mediaProjection, filePath);
			}
			catch (Exception e)
			{
				Log.e("媒体服务", "截屏失败", e);
			}
		}
		else if (requestCode == 3)
		{
			showNotification(this, "录屏通知", "应用正在录屏");
			try
			{
				MediaProjection mediaProjection = mediaProjectionManager.getMediaProjection(resultCode, data);
				ScreenRecorder.getInstance().startRecording(this, mediaProjection, filePath);
			}
			catch (Exception e)
			{
				Log.e("媒体服务", "录屏失败", e);
			}
		}

		// Any other requestCode, including the default -1 when the extra is absent, captures
		// nothing and still returns the default start mode.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		throw new UnsupportedOperationException("Not yet implemented");
	}

	public final void showNotification(Context context, String title, String message)
	{
		Intent fIntent = new Intent(context, NotificationBroadcastReceiver.class);
		fIntent.setAction("notification_clicked");
		String url = null;
		// The click intent carries a null TARGETURL, so the receiver only decrements its counter
		// and loads no page.
		fIntent.putExtra("TARGETURL", url);
		PendingIntent pending = PendingIntent.getBroadcast(context, 0, fIntent, PendingIntent.FLAG_ONE_SHOT);

		Intent cIntent = new Intent(context, NotificationBroadcastReceiver.class);
		cIntent.setAction("notification_cancelled");
		// Both PendingIntents use request code 0 but have different actions, so they stay
		// distinct. FLAG_ONE_SHOT lets each one fire only once.
		PendingIntent cPending = PendingIntent.getBroadcast(context, 0, cIntent, PendingIntent.FLAG_ONE_SHOT);

		Notification.Builder builder = PushNotifyUtil.createNotificationBuilder(title, message, context);
		builder.setContentIntent(pending)
				.setDeleteIntent(cPending)
				.setNumber(1)
				.setTicker(title + ":" + message)
				.setWhen(System.currentTimeMillis())
				.setDefaults(Notification.DEFAULT_ALL);

		Notification myNotification = builder.build();
		myNotification.flags |= Notification.FLAG_AUTO_CANCEL;

		// id是用来定位NOTIFICATION的啊
		int notifyIndex = new Random().nextInt(50000);
		startForeground(notifyIndex, myNotification);
	}
}
