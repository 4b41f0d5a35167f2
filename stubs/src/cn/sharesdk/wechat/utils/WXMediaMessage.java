// Stand-in for ShareSDK/MobSDK's WXMediaMessage (not the vendor's code): a WeChat message's title, description and content.
package cn.sharesdk.wechat.utils;

public class WXMediaMessage {
    public String title;
    public String description;
    public Object mediaObject;
}
