// Stand-in for ShareSDK/MobSDK's KVPair (not the vendor's code): a named value (parameter, header or file).
package com.mob.tools.network;

public class KVPair<T> {
    public final String name;
    public final T value;

    public KVPair(String name, T value) {
        this.name = name;
        this.value = value;
    }
}
