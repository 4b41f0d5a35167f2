// Stand-in for ShareSDK/MobSDK's ShareSDK (not the vendor's code): records API events ("type:code").
package cn.sharesdk.framework;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ShareSDK {
    public static final List<String> apiEvents = new ArrayList<>();

    public static synchronized void logApiEvent(String eventType, int errCode) {
        apiEvents.add(eventType + ":" + errCode);
        Log.i("ShareSDK", "api event " + eventType + ":" + errCode);
    }
}
