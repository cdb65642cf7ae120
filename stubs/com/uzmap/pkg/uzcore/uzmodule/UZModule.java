/*
 * Stand-in for the APICloud engine's module base class. The engine is a host that is not rebuilt
 * here; only the members that the modules call are written.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.uzmap.pkg.uzcore.UZWebView;

public class UZModule {
	/** The app's activity, which shows the web view. */
	protected Context mContext;
	private final UZWebView mWebView;

	public UZModule(UZWebView webView) {
		mWebView = webView;
		mContext = webView.getContext();
	}

	public Context getContext() {
		return mContext;
	}

	/** Puts a view into the window that shows the web view, beside it, so that it can take focus. */
	public void insertViewToCurWindow(View view, RelativeLayout.LayoutParams params) {
		((ViewGroup) mWebView.getParent()).addView(view, params);
	}

	public void removeViewFromCurWindow(View view) {
		ViewGroup parent = (ViewGroup) view.getParent();
		if (parent != null) {
			parent.removeView(view);
		}
	}

	/** Called by the engine when the page that uses the module goes away. */
	protected void onClean() {
	}
}
