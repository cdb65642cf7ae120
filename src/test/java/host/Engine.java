package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.bririvo.Modules.posScanner.PosScannerModule;
import com.dorrobex.moduleScanCode.ScanCodeDemo;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the APICloud engine for the example host and the tests: the app's window (a RelativeLayout
 * holding the web view), the modules created on that web view, and the scripts' calls with their
 * replies.
 */
public class Engine {
	static final ComponentName SCAN_SERVICE = new ComponentName("com.sunmi.scanner", "com.sunmi.scanner.ScannerService");
	public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	public final PosScannerModule posScanner;
	public final ScanCodeDemo moduleScanCode;
	/** Where each reply is printed as it comes, or null. */
	public PrintStream echo;

	public Engine() {
		RelativeLayout window = new RelativeLayout(activity);
		UZWebView webView = new UZWebView(activity);
		window.addView(webView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		activity.setContentView(window);
		posScanner = new PosScannerModule(webView);
		moduleScanCode = new ScanCodeDemo(webView);
	}

	/** A script's call, api.require(module).method(params, callback): runs jsmethod_<method>. */
	public Replies call(String module, String method, String params) throws Exception {
		Object target = "posScanner".equals(module) ? posScanner : "moduleScanCode".equals(module) ? moduleScanCode : null;
		if (target == null) throw new IllegalArgumentException("no module " + module);
		Replies replies = new Replies(method);
		target.getClass().getMethod("jsmethod_" + method, UZModuleContext.class)
				.invoke(target, new UZModuleContext(activity, new JSONObject(params), replies));
		shadowOf(Looper.getMainLooper()).idle();
		return replies;
	}

	/** The replies to one call, as "success|error <json>[ final]". */
	public class Replies implements UZModuleContext.Callback {
		final String method;
		public final List<String> list = Collections.synchronizedList(new ArrayList<String>());

		public Replies(String method) {
			this.method = method;
		}

		@Override
		public void onReply(boolean success, String json, boolean end) {
			String line = (success ? "success " : "error ") + json + (end ? " final" : "");
			list.add(line);
			if (echo != null) echo.println(method + " " + line);
		}

		/** Runs the main thread until n replies have come or ms have passed; returns a copy of them. */
		public List<String> await(int n, long ms) throws InterruptedException {
			long end = System.currentTimeMillis() + ms;
			while (list.size() < n && System.currentTimeMillis() < end) run(10);
			synchronized (list) {
				return new ArrayList<String>(list);
			}
		}
	}

	/** Keys typed into the window, then Enter, as a keyboard-wedge scanner types them. */
	public void type(String text) {
		for (KeyEvent event : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray()))
			activity.dispatchKeyEvent(event);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
	}

	/** Installs the Sunmi scan service on the device: binding its intent reaches the given binder. */
	public static void installScanService(IBinder service) {
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent().setPackage("com.sunmi.scanner").setAction("com.sunmi.scanner.IScanInterface"), SCAN_SERVICE, service);
	}

	/** The scan service goes away: the system tells the connection bound to it. */
	public static void disconnectScanService() {
		shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().get(0).onServiceDisconnected(SCAN_SERVICE);
	}

	/** Runs the main thread's messages for ms milliseconds while other threads work. */
	public static void run(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		} while (System.currentTimeMillis() < end);
	}
}
