/*
 * Stand-in for APICloud's WeChat module, outside code that is not served: only the member that the
 * app calls. Whoever plays the script sets miniToApp when it listens for a mini program opening the app.
 */
package com.uzmap.pkg.uzmodules.uzWx;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

public class UzWx {
	/** The context of the script that listens for a mini program opening the app, or null. */
	public static UZModuleContext miniToApp;
}
