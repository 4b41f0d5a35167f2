// Stand-in for ShareSDK/MobSDK's Platform (not the vendor's code): a share target by name.
package cn.sharesdk.framework;

public class Platform {
    public final String name;

    public Platform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
