/*
 * Reads a calls file line by line and plays it against Engine. A line whose first word has a dot
 * after its first character goes to engine.call as module.method with JSON parameters; any other
 * line is a host verb that host acts out. Replies print through engine.echo as they come, and a
 * receiver prints each share broadcast. Lines run in file order, and each host action is followed
 * by 10 ms of main-thread work, so a file must create a device, service or listener before the
 * lines that use it.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.sunmi.scanner.ScanServiceStandIn;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzmodules.uzWx.UzWx;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The example host: plays the APICloud engine and the devices around it, on a calls file given as
 * -Dcalls=FILE (mvn -q test -Dtest=ExampleHost -Dcalls=example/calls.txt). Each line is either a
 * script's call, "module.method {json}", whose replies are printed as they come, or what a device,
 * the Bluetooth stack or WeChat does, "verb arg, arg..." with JSON values; see example/calls.txt.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SppPeers.class, UsbPeers.class})
public class ExampleHost {
	Engine engine;
	ScanServiceStandIn scanService;

	@Test
	public void run() throws Exception {
		engine = new Engine();
		engine.echo = System.out;
		final Context app = RuntimeEnvironment.getApplication();
		// Prints the action, then each extra as key=value in sorted key order, so the output is
		// the same from run to run.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Bundle extras = intent.getExtras();
				StringBuilder line = new StringBuilder(intent.getAction());
				for (String key : new TreeSet<String>(extras.keySet())) line.append(' ').append(key).append('=').append(extras.get(key));
				System.out.println(line);
			}
		}, new IntentFilter(app.getPackageName() + ".weixinshare"));
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			System.out.println("> " + line);
			// Only the first space splits the line, so the JSON may contain spaces:
			// posScanner.getScannerStatus {"address":"u:8211:none"} calls getScannerStatus with
			// that object, and a method with nothing after it gets {}.
			String[] parts = line.split(" ", 2);
			String rest = parts.length > 1 ? parts[1] : "";
			int dot = parts[0].indexOf('.');
			if (dot > 0) {
				engine.call(parts[0].substring(0, dot), parts[0].substring(dot + 1), rest.isEmpty() ? "{}" : rest);
			} else {
				// The arguments are wrapped in brackets and parsed as one JSON array, so btReach
				// "00:11:22:33:44:02", false gives the address, then false.
				host(parts[0], new JSONArray("[" + rest + "]"));
			}
		}
		// A final 100 ms lets replies still queued on the main thread print.
		Engine.run(100);
	}

	void host(String verb, JSONArray a) throws Exception {
		switch (verb) {
			case "wait": Engine.run(a.getLong(0)); break;
			case "bluetooth": shadowOf(SppPeers.adapter()).setEnabled(a.getBoolean(0)); break;
			case "btDevice": SppPeers.device(a.getString(0), a.getString(1), a.getBoolean(2), a.getBoolean(3)); break;
			case "btReach": SppPeers.reach(a.getString(0), a.getBoolean(1)); break;
			case "btSend": SppPeers.send(a.getString(0), a.getString(1)); break;
			case "btDrop": SppPeers.drop(a.getString(0)); break;
			case "btFound": SppPeers.found(SppPeers.adapter().getRemoteDevice(a.getString(0))); break;
			case "btDiscoveryFinished": SppPeers.discoveryFinished(); break;
			case "btBond":
				// Relies on the three bond constants being consecutive from BOND_NONE, so bonding
				// gives BOND_NONE + 1; an unknown word gives index -1, one below BOND_NONE.
				int state = Arrays.asList("none", "bonding", "bonded").indexOf(a.getString(1)) + BluetoothDevice.BOND_NONE;
				SppPeers.bond(SppPeers.adapter().getRemoteDevice(a.getString(0)), state);
				break;
			case "usbPlug": UsbPeers.plug(a.getInt(0), a.getInt(1), a.getBoolean(2)); break;
			case "usbUnplug": UsbPeers.unplug(a.getInt(0)); break;
			case "usbSend": UsbPeers.send(a.getInt(0), a.getString(1)); break;
			case "usbFail": UsbPeers.fail(a.getInt(0)); break;
			case "keys": engine.type(a.getString(0)); break;
			case "sunmiService":
				scanService = new ScanServiceStandIn(RuntimeEnvironment.getApplication(), a.getInt(0));
				Engine.installScanService(scanService);
				break;
			// Needs an earlier sunmiService line, since scanService is null until then.
			case "sunmiPlace": scanService.place(a.getString(0)); break;
			case "sunmiDisconnect": Engine.disconnectScanService(); break;
			case "wxLogin":
				SendAuth.Resp login = new SendAuth.Resp();
				login.errCode = a.getInt(0);
				// The code is optional and stays null when no second argument is given.
				login.code = a.optString(1, null);
				WeChat.reply(login);
				break;
			case "wxMiniProgram":
				WXLaunchMiniProgram.Resp mini = new WXLaunchMiniProgram.Resp();
				mini.extMsg = a.getString(0);
				WeChat.reply(mini);
				break;
			case "wxSubscribe": WeChat.subscribeReply(a.getString(0)); break;
			case "wxListen":
				// Sets the static callback that mini-program requests reach; its replies print
				// under the name miniToApp.
				UzWx.miniToApp = new UZModuleContext(engine.activity, new JSONObject(), engine.new Replies("miniToApp"));
				break;
			case "wxRequest": WeChat.openApp(a.getString(0)); break;
			// An unknown verb ends the whole run with an exception.
			default: throw new IllegalArgumentException("unknown line: " + verb);
		}
		Engine.run(10);
	}
}
