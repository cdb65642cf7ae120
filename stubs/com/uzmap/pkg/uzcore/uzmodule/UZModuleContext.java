/*
 * Stand-in for the APICloud engine's context of one script call. The engine is a host that is not
 * rebuilt here: whoever plays it (the example host, the tests) gives the call's JSON parameters and
 * a Callback that receives every reply.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;

import org.json.JSONObject;

public class UZModuleContext {
	/** The script's callback: one reply, success or error, JSON text, and whether it is the last. */
	public interface Callback {
		void onReply(boolean success, String json, boolean end);
	}

	private final Context mContext;
	private final JSONObject mParams;
	private final Callback mCallback;

	public UZModuleContext(Context context, JSONObject params, Callback callback) {
		mContext = context;
		mParams = params;
		mCallback = callback;
	}

	public Context getContext() {
		return mContext;
	}

	public String optString(String name) {
		return mParams.optString(name);
	}

	public String optString(String name, String fallback) {
		return mParams.optString(name, fallback);
	}

	public void success(JSONObject ret, boolean end) {
		mCallback.onReply(true, String.valueOf(ret), end);
	}

	/** A reply given as JSON text. */
	public void success(String json, boolean isJson, boolean end) {
		mCallback.onReply(true, json, end);
	}

	/** The script's callback gets err; ret is null in every error that the modules send. */
	public void error(JSONObject ret, JSONObject err, boolean end) {
		mCallback.onReply(false, String.valueOf(err), end);
	}
}
