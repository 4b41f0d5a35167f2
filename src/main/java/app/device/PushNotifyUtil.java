/*
 * Posts a high-importance notification and updates the launcher badge; tapping or dismissing the
 * notification sends a broadcast to NotificationBroadcastReceiver. sendNotification first checks
 * whether the app may post notifications. If it may not, it shows a dialog leading to the settings
 * screen, and it posts the notification either way. Both methods share the static
 * notificationManager, which is fetched lazily from the first context that needs it. On Android 8
 * and later, createNotificationBuilder binds each notification to the channel it registers.
 */
package app.device;

import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationManagerCompat;

import app.util.PermissionUtil;

import com.telvinex.datingcool.R;
import com.telvinex.network.NotificationBroadcastReceiver;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Random;

public class PushNotifyUtil {

    /**
     * On Android 8 and later a notification without a channel is not shown, so channel_id is
     * created and attached on every call. Creating a channel whose id already exists keeps the
     * settings the user chose for it.
     */
    public static Notification.Builder createNotificationBuilder(String title, String message, Context context){
        Notification.Builder builder = new Notification.Builder(context)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(R.mipmap.ic_launcher);

        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.O){
            String channel_id = "channel_id";// The id of the channel.
            CharSequence name = "app_msg";// The user-visible name of the channel.
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(channel_id, name, importance);
            // Configure the notifications channel.

            mChannel.canBypassDnd();//可否绕过，请勿打扰模式
            mChannel.canShowBadge();//桌面launcher消息角标
            mChannel.enableLights(true);//是否允许有灯光,部分手机会闪烁
            mChannel.enableVibration(true);//收到消息是否震动
            mChannel.setBypassDnd(true);//设置可以绕过，请勿打扰模式
            mChannel.setLockscreenVisibility(NotificationManager.VISIBILITY_NO_OVERRIDE);//锁屏可见程度
            mChannel.setLightColor(Color.RED);//设置上面的呼吸灯颜色
            mChannel.getAudioAttributes();//获取系统通知响铃声音配置
            // The durations alternate between off and on, in milliseconds: wait 100, vibrate 200,
            // wait 100.
            mChannel.setVibrationPattern(new long[] {100, 200, 100});
            mChannel.shouldShowLights();//是否会有灯光

            // The manager is fetched here too, because this public method can run before
            // sendNotification has set the shared manager.
            if(notificationManager==null){
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            }

            notificationManager.createNotificationChannel(mChannel);

            builder.setChannelId(channel_id);
        }
        return builder;
    }

    public static NotificationManager notificationManager;
    public static int notificationCount = 0;

    /**
     * context both shows an AlertDialog and posts the notification, so the prompt branch needs a
     * context that can host a dialog, such as an Activity.
     */
    public static void sendNotification(String title, String message, Context context,String targetUrl) {


        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        // Starts as true so that devices below Android 4.4, which skip the whole check, are
        // treated as allowed.
        boolean isOpened = true;
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                if(!manager.areNotificationsEnabled()){
                    isOpened = false;
                }
            }else{
                isOpened = true;

                // Android 4.4 to 6.0 has no public enabled check. The hidden AppOpsManager method
                // checkOpNoThrow is called by reflection with the OP_POST_NOTIFICATION code, the
                // app's uid and the package name, and a result of MODE_ALLOWED counts as enabled.
                AppOpsManager mAppOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                ApplicationInfo appInfo = context.getApplicationInfo();
                String pkg = context.getApplicationContext().getPackageName();
                int uid = appInfo.uid;
                Class appOpsClass = null;
                try {
                    appOpsClass = Class.forName(AppOpsManager.class.getName());
                    Method m = appOpsClass.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE,
                            String.class);
                    Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");

                    // The field is static, so the argument passed to get is ignored.
                    int value = (int)opPostNotificationValue.get(Integer.class);
                    isOpened=((int)m.invoke(mAppOps,value,uid, pkg)==AppOpsManager.MODE_ALLOWED);

                } catch (ClassNotFoundException |
                        NoSuchMethodException |
                        NoSuchFieldException |
                        InvocationTargetException |
                        IllegalAccessException |
                        RuntimeException e) {
                    // 无法检测时视为已打开
                }

            }
            // The prompt only offers a shortcut to settings; the code below still posts the
            // notification whatever the user chooses.
            if(isOpened==false){
                //手机检测到没有打开系统通知权限
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("").setMessage("检测到您没有打开通知权限，是否去打开")
                        .setIcon(R.mipmap.ic_launcher)
                        .setCancelable(false)
                        .setPositiveButton("", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id){
                                dialog.dismiss();
                                Intent localIntent = new Intent();
                                localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                // From Android 5.0 this opens the app's own notification settings.
                                // The extras pass the package and uid under both the platform keys
                                // and the app_package and app_uid keys, and CHANNEL_ID points at
                                // the channel created in createNotificationBuilder. Older versions
                                // open the app details page for this package instead.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    localIntent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                                    localIntent.putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName());
                                    localIntent.putExtra("android.provider.extra.CHANNEL_ID", "channel_id");
                                    localIntent.putExtra("app_package", context.getPackageName());
                                    localIntent.putExtra("app_uid", context.getApplicationInfo().uid);
                                }else {
                                    localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                                    localIntent.setData(Uri.fromParts("package", context.getPackageName(), null));
                                }
                                context.startActivity(localIntent);
                            }})
                        .setNegativeButton("", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id){
                                dialog.dismiss();

                            }})
                        .show();
            }
        }



        notificationCount++;

        // The random id falls in 0 to 49999 and keys the posted notification and both
        // PendingIntents, so a repeated id replaces an earlier notification. The two
        // PendingIntents share this request code but have different actions, so they remain
        // distinct.
        int notificationID = new Random().nextInt(50000);
        Intent notificationIntent = new Intent(context, NotificationBroadcastReceiver.class);
        notificationIntent.setAction("notification_clicked");
        notificationIntent.putExtra("TARGETURL", targetUrl);

        // FLAG_ONE_SHOT lets each broadcast fire at most once; the click intent carries targetUrl
        // under TARGETURL.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationID, notificationIntent, PendingIntent.FLAG_ONE_SHOT);
        Intent cancelIntent = new Intent(context, NotificationBroadcastReceiver.class);
        cancelIntent.setAction("notification_cancelled");
        PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(context, notificationID, cancelIntent, PendingIntent.FLAG_ONE_SHOT);
        if(notificationManager==null){
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        Notification.Builder notificationBuilder = createNotificationBuilder(title,message,context);
        // DEFAULT_ALL requests the default sound, vibration and lights. setNumber(1) gives each
        // notification a count of one, while the badge call below uses the running total.
        notificationBuilder.setContentIntent(pendingIntent)
                .setDeleteIntent(cancelPendingIntent)
                .setNumber(1)
                .setTicker(title+":"+message)
                .setWhen(System.currentTimeMillis())
                .setDefaults(Notification.DEFAULT_ALL);
        Notification notification = notificationBuilder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(notificationID,notification);

        try {

            // Any exception from the badge update is logged and leaves the already posted
            // notification in place.
            PermissionUtil.setBadgeCount(context,notificationCount);
        } catch (Exception e) {
            Log.e("PushNotifyUtil","设置桌面角标失败",e);
        }
    }
}
