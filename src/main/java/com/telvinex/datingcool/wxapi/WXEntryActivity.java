/*
 * Receives callbacks from WeChat through the ShareSDK handler base and the WeChat open SDK.
 * onCreate builds an IWXAPI and passes it the launching intent, and the SDK then calls onReq or
 * onResp. A successful authorisation response brings MainActivity forward and hands the
 * authorisation code to the shared WxPayHandler as a message with what set to 2. A message from
 * WeChat either reopens the app or shows its extra text as a toast.
 */
package com.telvinex.datingcool.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.widget.Toast;

import app.pay.WxPayHandler;

import cn.sharesdk.wechat.utils.WXAppExtendObject;
import cn.sharesdk.wechat.utils.WXMediaMessage;
import cn.sharesdk.wechat.utils.WechatHandlerActivity;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.telvinex.datingcool.MainActivity;
import com.telvinex.datingcool.R;

public class WXEntryActivity extends WechatHandlerActivity implements IWXAPIEventHandler
{
	public IWXAPI api;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wxapppay_result);

		// 通过WXAPIFactory工厂获取IWXAPI的实例
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		// handleIntent reads the extras WeChat put on the launching intent and dispatches them to
		// this activity's callbacks.
		api.handleIntent(getIntent(), this);
	}

	@Override
	public void onReq(BaseReq req)
	{

	}

	@Override
	public void onGetMessageFromWXReq(WXMediaMessage msg)
	{
		if (msg != null)
		{
			// Uses the package's own launcher intent, so the app opens at its normal entry point.
			Intent iLaunchMyself = getPackageManager().getLaunchIntentForPackage(getPackageName());
			startActivity(iLaunchMyself);
		}
	}

	@Override
	public void onShowMessageFromWXReq(WXMediaMessage msg)
	{
		if (msg != null && msg.mediaObject != null
				&& (msg.mediaObject instanceof WXAppExtendObject))
		{
			WXAppExtendObject appdata = (WXAppExtendObject) msg.mediaObject;
			String extInfo = appdata.extInfo;
			Toast.makeText(this, extInfo, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onResp(BaseResp resp)
	{
		// Only a SendAuth response with errCode 0 is handled. Any other type or error code is
		// dropped without feedback.
		if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH && resp.errCode == 0)
		{
			final SendAuth.Resp authResp = (SendAuth.Resp) resp;
			final String code = authResp.code;

			Intent intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);

			// 将授权码交给处理器
			WxPayHandler payHandler = WxPayHandler.getInstance();
			Message message = new Message();
			// The code travels as the message object, so the handler must treat what 2 as an
			// authorisation code and cast obj to String.
			message.what = 2;
			message.obj = code;
			payHandler.handler.sendMessage(message);
		}
	}
}
