/*
 * Receives WeChat payment results. onCreate and onNewIntent both pass the incoming intent to the
 * SDK, which then calls onResp. For a pay response the activity returns to MainActivity with a
 * WxPayResult extra. It then reports success to the shared WxPayHandler, or on failure runs a
 * JavaScript callback in the web view with a message naming the order.
 */
package com.telvinex.datingcool.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import app.pay.WxPayHandler;
import app.pay.WxPayResult;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.telvinex.datingcool.MainActivity;
import com.telvinex.datingcool.R;

import java.util.ArrayList;
import java.util.List;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler
{
	public IWXAPI api;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wxapppay_result);

		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		api.handleIntent(getIntent(), this);
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// setIntent keeps getIntent current when the running activity is reused for a later
		// payment result.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req)
	{
	}

	@Override
	public void onResp(BaseResp resp)
	{
		Log.d(".WXPayEntryActivity", "onPayFinish, errCode = " + resp.errCode);

		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX)
		{
			Bundle bundle = new Bundle();
			WxPayResult payResult = new WxPayResult();

			int resultCode = 0;
			// errCode 0 maps to resultCode 1, and every other errCode maps to 0.
			if (resp.errCode == 0)
			{
				//支付成功
				resultCode = 1;
			}
			else
			{
				//支付失败
				resultCode = 0;
			}
			bundle.putSerializable("wxpayr", payResult);

			Intent intent = new Intent(WXPayEntryActivity.this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtras(bundle);
			startActivity(intent);

			if (resultCode == 1)
			{
				//支付成功
				WxPayHandler.getInstance().onPayResult(0);
			}
			else
			{
				//支付失败
				List<String> params = new ArrayList<String>();
				params.add("false");
				params.add("订单[" + WxPayHandler.getInstance().orderNo + "]未支付成功，请联系客服确认");
				// With callback payDone and order 123, the script is
				// javascript:window.payDone('["false","订单[123]未支付成功，请联系客服确认"]'). The JSON array
				// sits inside single quotes.
				String script = "javascript:window." + WxPayHandler.getInstance().callback + "('" + JSON.toJSONString(params) + "')";
				MainActivity.loadUrlOnUiThread(MainActivity.webView, script);
			}
		}
	}
}
