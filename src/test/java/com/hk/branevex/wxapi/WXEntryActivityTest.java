/*
 * Starts WXEntryActivity the way WeChat would, through the WeChat helpers, and checks the
 * broadcast it sends back to the app. A receiver registered before each test collects every
 * broadcast with the share action. received idles the main looper so the broadcast is delivered,
 * then requires that the activity is finishing and that exactly one broadcast came, limited to the
 * app's package and carrying the expected error code and type. The last test covers a mini program
 * opening the app, which reaches a static UzWx callback instead of a broadcast.
 */
package com.hk.branevex.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzmodules.uzWx.UzWx;

import host.WeChat;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Jobs 15 and 16: WeChat's replies and a mini program's request, as WeChat starts the activity. */
@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
	final List<Intent> shared = new ArrayList<Intent>();

	@Before
	public void listen() {
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				shared.add(intent);
			}
		}, new IntentFilter("com.hk.branevex.weixinshare"));
	}

	Intent deliver(BaseResp resp) {
		return received(WeChat.reply(resp), resp.errCode, resp.getType());
	}

	/**
	 * errCode defaults to 99, so a missing extra fails unless 99 is expected; a missing type reads
	 * as 0.
	 */
	Intent received(WXEntryActivity activity, int errCode, int type) {
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		assertEquals(1, shared.size());
		Intent intent = shared.remove(0);
		assertEquals("com.hk.branevex", intent.getPackage());
		assertEquals(errCode, intent.getIntExtra("errCode", 99));
		assertEquals(type, intent.getIntExtra("type", 0));
		return intent;
	}

	@Test
	public void loginReplyIsBroadcast() {
		SendAuth.Resp login = new SendAuth.Resp();
		login.code = "081aBc";
		login.errStr = "ok";
		Intent intent = deliver(login);
		assertEquals("081aBc", intent.getStringExtra("code"));
		assertEquals("ok", intent.getStringExtra("msg"));

		// A cancelled login still broadcasts, and only its error code and type are checked.
		SendAuth.Resp cancelled = new SendAuth.Resp();
		cancelled.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
		deliver(cancelled);
	}

	@Test
	public void miniProgramAndSubscribeRepliesCarryTheirFields() {
		WXLaunchMiniProgram.Resp mini = new WXLaunchMiniProgram.Resp();
		mini.extMsg = "{\"order\":7}";
		assertEquals("{\"order\":7}", deliver(mini).getStringExtra("extMsg"));

		// The subscribe reply's query string is split into extras: scene comes back as the int
		// 1000, and the broadcast carries errCode 0.
		Intent intent = received(WeChat.subscribeReply("ret=0&openid=oXyz&template_id=tpl-1&scene=1000&action=confirm&reserved=r1"),
				0, ConstantsAPI.COMMAND_SUBSCRIBE_MESSAGE);
		assertEquals("tpl-1 confirm oXyz r1 1000", intent.getStringExtra("templateId") + " " + intent.getStringExtra("action") + " "
				+ intent.getStringExtra("openId") + " " + intent.getStringExtra("reserved") + " " + intent.getIntExtra("scene", 0));
	}

	@Test
	public void miniProgramRequestReachesTheListeningScript() {
		// With no listening script, the activity still finishes.
		assertTrue(WeChat.openApp("{\"page\":\"pay\"}").isFinishing());
		final List<String> replies = new ArrayList<String>();
		UzWx.miniToApp = new UZModuleContext(RuntimeEnvironment.getApplication(), new JSONObject(), new UZModuleContext.Callback() {
			@Override
			public void onReply(boolean success, String json, boolean end) {
				replies.add(json);
			}
		});
		// The request's JSON is passed on as a string under app_params, hence the escaped quotes.
		WeChat.openApp("{\"page\":\"pay\"}");
		// Cleared so that a later test cannot reach this callback.
		UzWx.miniToApp = null;
		assertEquals("[{\"app_params\":\"{\\\"page\\\":\\\"pay\\\"}\"}]", replies.toString());
	}
}
