/*
 * Follows every activity through lifecycle callbacks registered in onCreate, and publishes itself
 * in the static instance so code without a Context can reach that state. The activities list keeps
 * creation order. currentActivity moves to whichever activity was last created or resumed, and
 * falls back to the newest live one when the current one is destroyed. MainActivity fills context
 * and initialized; the bridge's login and autologin set currentUser, as PageCallsTest shows.
 */
package com.telvinex.datingcool;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import app.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The application: keeps the main screen, the resumed screen, every live screen and the signed-in user.
 */
public class MainApplication extends Application {
    /**
     * Null until Application.onCreate runs; it is set there before any activity can be created.
     */
    public static MainApplication instance;
    public Context context;
    public Activity currentActivity;
    /**
     * Creation order matters: the last element becomes current when the current activity is
     * destroyed.
     */
    public List<Activity> activities = new ArrayList<Activity>();
    public boolean initialized = false;
    public UserInfo currentUser;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                activities.add(activity);
                currentActivity = activity;
            }

            public void onActivityResumed(Activity activity) {
                currentActivity = activity;
            }

            public void onActivityDestroyed(Activity activity) {
                // For example, with A then B created and B current, destroying B makes A current;
                // destroying the last one leaves null.
                activities.remove(activity);
                if (currentActivity == activity) {
                    currentActivity = activities.isEmpty() ? null : activities.get(activities.size() - 1);
                }
            }

            public void onActivityStarted(Activity activity) {
            }

            public void onActivityPaused(Activity activity) {
            }

            public void onActivityStopped(Activity activity) {
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        });
    }

    /**
     * Returns the manifest label as text; MainActivity passes it as the service's filePath extra
     * and to ImageSaver.
     */
    public static String getAppName(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        return String.valueOf(context.getPackageManager().getApplicationLabel(info));
    }
}
