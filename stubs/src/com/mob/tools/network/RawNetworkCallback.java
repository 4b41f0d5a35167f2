// Stand-in for ShareSDK/MobSDK's RawNetworkCallback (not the vendor's code): reads a raw POST's response.
package com.mob.tools.network;

import java.io.InputStream;

public interface RawNetworkCallback {
    void onResponse(InputStream is) throws Throwable;
}
