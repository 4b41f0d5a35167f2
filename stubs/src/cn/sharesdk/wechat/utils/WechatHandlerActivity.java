// Stand-in for ShareSDK/MobSDK's WechatHandlerActivity (not the vendor's code): hands WeChat's get/show-message requests to two hooks.
package cn.sharesdk.wechat.utils;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.GetMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WechatHandlerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXAPIFactory.createWXAPI(this, null).handleIntent(getIntent(), new IWXAPIEventHandler() {
            @Override
            public void onReq(BaseReq req) {
                // WeChat asks for a message: the hook gets an empty one to fill.
                if (req instanceof GetMessageFromWX.Req) onGetMessageFromWXReq(new WXMediaMessage());
                else if (req instanceof ShowMessageFromWX.Req) onShowMessageFromWXReq(convert(((ShowMessageFromWX.Req) req).message));
            }

            @Override
            public void onResp(BaseResp resp) {
                // responses go to the subclass's own handleIntent
            }
        });
    }

    private static WXMediaMessage convert(com.tencent.mm.opensdk.modelmsg.WXMediaMessage m) {
        if (m == null) return null;
        WXMediaMessage msg = new WXMediaMessage();
        msg.title = m.title;
        msg.description = m.description;
        if (m.mediaObject instanceof com.tencent.mm.opensdk.modelmsg.WXAppExtendObject) {
            msg.mediaObject = new WXAppExtendObject(((com.tencent.mm.opensdk.modelmsg.WXAppExtendObject) m.mediaObject).extInfo);
        }
        return msg;
    }

    public void onGetMessageFromWXReq(WXMediaMessage msg) {
    }

    public void onShowMessageFromWXReq(WXMediaMessage msg) {
    }
}
