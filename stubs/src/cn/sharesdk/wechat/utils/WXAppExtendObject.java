// Stand-in for ShareSDK/MobSDK's WXAppExtendObject (not the vendor's code): app-defined info carried by a WeChat message.
package cn.sharesdk.wechat.utils;

public class WXAppExtendObject {
    public String extInfo;

    public WXAppExtendObject(String extInfo) {
        this.extInfo = extInfo;
    }
}
