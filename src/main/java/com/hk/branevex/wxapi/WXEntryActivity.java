/*
 * Receives callbacks from the WeChat Open SDK, passes them on, and finishes itself after each one.
 * Both onCreate and onNewIntent hand the launching intent to IWXAPI.handleIntent. That call
 * invokes onReq for requests coming from WeChat and onResp for responses to requests this app
 * sent. For requests that carry an app-extend message, the extInfo is sent to UzWx.miniToApp as
 * app_params. Each response is copied into a broadcast limited to this package, with action
 * "<package>.weixinshare". Extra fields are added for auth, mini program launch and subscribe
 * message results.
 */
package com.hk.branevex.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.uzmap.pkg.uzmodules.uzWx.UzWx;
import com.uzmap.pkg.uzmodules.uzWx.utils.Util;

import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler{
	private static final String TAG = "WXEntryActivity";

	private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e("Dev","=========onCreate============");
		// The app id comes from Util.getAppId; the false argument turns off signature checking.
		api = WXAPIFactory.createWXAPI(this, Util.getAppId(getApplicationContext()), false);
		api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.e("Dev", "=========onNewIntent============");
		// setIntent keeps getIntent() in step with the newest callback intent.
		setIntent(intent);
        api.handleIntent(intent, this);
	}

	// 微信发送请求到第三方应用时，会回调到该方法
	@Override
	public void onReq(BaseReq baseReq) {
		Log.e("Dev", "=========onReq============");
		if(baseReq!=null){
			try {
				// A request that is not a ShowMessageFromWX.Req, or whose media object is not a
				// WXAppExtendObject, throws ClassCastException, which is swallowed.
				ShowMessageFromWX.Req req = (ShowMessageFromWX.Req) baseReq;
				if(req!=null){
					WXMediaMessage wxMsg = req.message;
					WXAppExtendObject obj = (WXAppExtendObject)wxMsg.mediaObject;
					String extInfo = obj.extInfo;
					JSONObject result =new JSONObject();
					result.put("app_params",extInfo);
					// The result is delivered only if UzWx.miniToApp is set; otherwise extInfo is
					// dropped.
					if(UzWx.miniToApp!=null) {
						UzWx.miniToApp.success(result, false);
					}
				}
			}catch (Exception e){

			}

		}
		// Finishes whether or not the request could be handled, so the activity leaves nothing on
		// screen.
		finish();
	}

	// 第三方应用发送到微信的请求处理后的响应结果，会回调到该方法
	@Override
	public void onResp(BaseResp baseResp) {
		Log.e("Dev","=========onResp============");
		Intent intent = new Intent();
		// errCode, type and msg go out for every response; the extras below are added only for the
		// matching command.
		intent.putExtra("errCode", baseResp.errCode);
		intent.putExtra("type", baseResp.getType());  //授权登录：1 小程序回调：19 订阅消息：18
		intent.putExtra("msg",baseResp.errStr);
		if(baseResp.getType() == ConstantsAPI.COMMAND_SENDAUTH)
		{
			// For a login authorization, the code from the SendAuth response is included.
			intent.putExtra("code", ((SendAuth.Resp)baseResp).code);
		}else if(baseResp.getType() ==ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM) {
			/***
			 * 小程序返回页面
			 */
			WXLaunchMiniProgram.Resp launchMiniProResp = (WXLaunchMiniProgram.Resp) baseResp;
			intent.putExtra("extMsg", launchMiniProResp.extMsg);
		}else if (baseResp.getType() == ConstantsAPI.COMMAND_SUBSCRIBE_MESSAGE) {
			SubscribeMessage.Resp subscribeMsgResp = (SubscribeMessage.Resp) baseResp;
			intent.putExtra("templateId", subscribeMsgResp.templateID);
			intent.putExtra("action", subscribeMsgResp.action);
			intent.putExtra("openId", subscribeMsgResp.openId);
			intent.putExtra("reserved", subscribeMsgResp.reserved);
			intent.putExtra("scene", subscribeMsgResp.scene);
		}
		// 通过广播将回调结果发出
		intent.setAction(this.getPackageName() + ".weixinshare");
		intent.setPackage(this.getPackageName());
		sendBroadcast(intent);

		// Only logs the result; the broadcast has already been sent.
		switch (baseResp.errCode) {
			case BaseResp.ErrCode.ERR_OK:
				Log.v(TAG, "发送成功");
				break;
			case BaseResp.ErrCode.ERR_USER_CANCEL:
				Log.v(TAG, "发送取消");
				break;
			case BaseResp.ErrCode.ERR_AUTH_DENIED:
				Log.v(TAG, "发送被拒绝");
				break;
			default:
				Log.v(TAG, "发送返回");
				break;
		}
		finish();
	}
}
