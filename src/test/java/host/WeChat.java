package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

import com.hk.branevex.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the WeChat app, a host: it sends the app's entry activity a reply or a request the way
 * WeChat does, through the SDK's own channel, and starts the activity with the intent that it sent.
 */
public class WeChat {
	public static WXEntryActivity reply(BaseResp resp) {
		Bundle bundle = new Bundle();
		resp.toBundle(bundle);
		return send(bundle);
	}

	/** A mini program asks to open the app, with its extInfo. */
	public static WXEntryActivity openApp(String extInfo) {
		ShowMessageFromWX.Req req = new ShowMessageFromWX.Req();
		req.message = new WXMediaMessage(new WXAppExtendObject(extInfo, (String) null));
		return request(req);
	}

	static WXEntryActivity request(BaseReq req) {
		Bundle bundle = new Bundle();
		req.toBundle(bundle);
		return send(bundle);
	}

	/**
	 * A subscribe message reply, which WeChat sends as a message whose messageExt carries the reply's
	 * fields as query parameters (ret, openid, template_id, scene, action, reserved).
	 */
	public static WXEntryActivity subscribeReply(String query) {
		ShowMessageFromWX.Req req = new ShowMessageFromWX.Req();
		req.message = new WXMediaMessage();
		req.message.messageExt = "weixin://subscribe?wx_internal_resptype=subscribemessage&" + query;
		return request(req);
	}

	static WXEntryActivity send(Bundle bundle) {
		final Application app = RuntimeEnvironment.getApplication();
		bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
		MMessageActV2.Args args = new MMessageActV2.Args();
		args.targetPkgName = app.getPackageName();
		args.targetClassName = WXEntryActivity.class.getName();
		args.bundle = bundle;
		MMessageActV2.send(new ContextWrapper(app) {
			@Override
			public String getPackageName() {
				return "com.tencent.mm";
			}
		}, args);
		Intent intent = shadowOf(app).getNextStartedActivity();
		return Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
	}
}
