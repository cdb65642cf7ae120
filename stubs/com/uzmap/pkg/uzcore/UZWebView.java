/*
 * Stand-in for the APICloud engine's web view. The engine is a host that is not rebuilt here: this is
 * the view that shows the app's pages and that the engine hands each module it creates.
 */
package com.uzmap.pkg.uzcore;

import android.content.Context;
import android.webkit.WebView;

public class UZWebView extends WebView {
	public UZWebView(Context context) {
		super(context);
	}
}
