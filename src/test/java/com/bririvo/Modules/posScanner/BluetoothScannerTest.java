/*
 * Drives the posScanner module's Bluetooth calls through Engine, with SppPeers playing the adapter
 * and the remote devices, and checks each call's replies as "success|error <json>[ final]" lines.
 * setUp resets the peers and clears PosScannerModule.staticConnectedScanners, a static map that
 * would otherwise carry connections from one test into the next. It then turns the adapter on and
 * makes three devices. Each test starts a call, makes the peers act, then awaits a given number of
 * replies; a reply without " final" means the callback stays open for more.
 */
package com.bririvo.Modules.posScanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;

import host.Engine;
import host.SppPeers;
import host.UsbPeers;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Jobs 3, 5 to 10 on Bluetooth scanners, through PosScannerModule as the engine calls it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SppPeers.class, UsbPeers.class})
public class BluetoothScannerTest {
	// Every call ends with this reply when the adapter is off: a final error with the same text
	// that getEnabledAdapter records.
	static final String OFF = "error {\"msg\":\"该设备不支持蓝牙或者未启用蓝牙功能，请先打开蓝牙功能\"} final";
	Engine engine;
	BluetoothDevice scanner1, scanner2, stranger;

	@Before
	public void setUp() {
		SppPeers.reset();
		PosScannerModule.staticConnectedScanners.clear();
		shadowOf(SppPeers.adapter()).setEnabled(true);
		engine = new Engine();
		// The first two devices are the ones the bonded listing returns; stranger is left out of
		// it.
		scanner1 = SppPeers.device("00:11:22:33:44:01", "Scanner 1", true, false);
		scanner2 = SppPeers.device("00:11:22:33:44:02", "Scanner 2", true, false);
		stranger = SppPeers.device("00:11:22:33:44:03", "Stranger", false, false);
	}

	// Cuts "success " and " final" off a finished reply, turns each device into name=address and
	// sorts them so arrival order does not matter; for example, B then A gives "[A=..., B=...]".
	// An error reply would be cut wrongly and fail to parse.
	static String names(String json) throws Exception {
		JSONArray arr = new JSONArray(json.substring("success ".length(), json.length() - " final".length()));
		String[] names = new String[arr.length()];
		for (int i = 0; i < names.length; i++) names[i] = arr.getJSONObject(i).getString("name") + "=" + arr.getJSONObject(i).getString("address");
		Arrays.sort(names);
		return Arrays.toString(names);
	}

	@Test
	public void listsPairedDevicesAndDiscoveredOnes() throws Exception {
		List<String> bonded = engine.call("posScanner", "getBluetoothScanners", "{\"status\":\"bonded\"}").await(1, 1000);
		assertEquals("[Scanner 1=00:11:22:33:44:01, Scanner 2=00:11:22:33:44:02]", names(bonded.get(0)));

		// With status all the module runs a discovery: nothing is replied until the finish
		// broadcast, and scanner1 is bonded but never reported, so it is not in the result.
		Engine.Replies found = engine.call("posScanner", "getBluetoothScanners", "{\"status\":\"all\"}");
		SppPeers.found(stranger);
		SppPeers.found(scanner2);
		assertEquals(0, found.list.size());
		SppPeers.discoveryFinished();
		assertEquals("[Scanner 2=00:11:22:33:44:02, Stranger=00:11:22:33:44:03]", names(found.await(1, 1000).get(0)));

		shadowOf(SppPeers.adapter()).setEnabled(false);
		assertEquals(Arrays.asList(OFF), engine.call("posScanner", "getBluetoothScanners", "{\"status\":\"all\"}").await(1, 1000));
	}

	@Test
	public void bondsWithPinAndWaitsForTheBondState() throws Exception {
		Engine.Replies bond = engine.call("posScanner", "createBondToScanner", "{\"address\":\"00:11:22:33:44:03\",\"pin\":\"1234\"}");
		// The PIN is set on the device as soon as the call is made, before any bond-state change.
		assertArrayEquals("1234".getBytes(), shadowOf(stranger).getPin());
		// Neither bonding in progress nor a state change on another device ends the call; only
		// stranger reaching bonded does.
		SppPeers.bond(stranger, BluetoothDevice.BOND_BONDING);
		SppPeers.bond(scanner1, BluetoothDevice.BOND_NONE);
		assertEquals(0, bond.list.size());
		SppPeers.bond(stranger, BluetoothDevice.BOND_BONDED);
		assertEquals(Arrays.asList("success {\"result\":\"ok\"} final"), bond.await(1, 1000));

		// setBondState changes the state without a broadcast, so the next call starts from no
		// bond; the none broadcast that follows is what makes it fail.
		SppPeers.setBondState(stranger, BluetoothDevice.BOND_NONE);
		Engine.Replies refused = engine.call("posScanner", "createBondToScanner", "{\"address\":\"00:11:22:33:44:03\"}");
		SppPeers.bond(stranger, BluetoothDevice.BOND_NONE);
		assertEquals(Arrays.asList("error {\"msg\":\"绑定失败\"} final"), refused.await(1, 1000));

		// Scanner 2 gets ok without any bond broadcast being sent, while an empty parameter object
		// gives an error.
		assertEquals(Arrays.asList("success {\"result\":\"ok\"} final"),
				engine.call("posScanner", "createBondToScanner", "{\"address\":\"00:11:22:33:44:02\"}").await(1, 1000));
		assertTrue(engine.call("posScanner", "createBondToScanner", "{}").await(1, 1000).get(0).startsWith("error"));
		shadowOf(SppPeers.adapter()).setEnabled(false);
		assertEquals(Arrays.asList(OFF), engine.call("posScanner", "createBondToScanner", "{\"address\":\"00:11:22:33:44:01\"}").await(1, 1000));
	}

	@Test
	public void removesTheBond() throws Exception {
		assertEquals(Arrays.asList("success {\"result\":\"ok\"} final"),
				engine.call("posScanner", "removeBondToScanner", "{\"address\":\"00:11:22:33:44:01\"}").await(1, 1000));
		assertEquals(BluetoothDevice.BOND_NONE, scanner1.getBondState());
		// A missing address reaches the platform's address check, and that exception's text comes
		// back as the message.
		assertEquals(Arrays.asList("error {\"msg\":\"null is not a valid Bluetooth address\"} final"),
				engine.call("posScanner", "removeBondToScanner", "{}").await(1, 1000));
	}

	@Test
	public void connectsReadsCodesAndDisconnects() throws Exception {
		Engine.Replies connect = engine.call("posScanner", "connectScanner", "{\"address\":\"00:11:22:33:44:01\"}");
		// The first reply to connectScanner is not final, because the same callback later carries
		// each code read.
		assertEquals("success {\"result\":\"ok\"}", connect.await(1, 2000).get(0));
		Engine.run(50); // the scanner is listed once startListen has returned
		assertEquals(Arrays.asList("success {\"connected\":\"yes\"} final"),
				engine.call("posScanner", "getScannerStatus", "{\"address\":\"00:11:22:33:44:01\"}").await(1, 1000));
		// A code ending in CR comes at once; pieces within 100 ms of each other are one code.
		SppPeers.send("00:11:22:33:44:01", "6901234567890\r\n");
		// The trailing CR LF is dropped from the code.
		assertEquals("success {\"data\":\"6901234567890\"}", connect.await(2, 1000).get(1));
		// The 150 ms pause is past the 100 ms gap, so the next piece starts a new code; the 30 ms
		// pause after it keeps ABC and 123 together.
		Thread.sleep(150);
		SppPeers.send("00:11:22:33:44:01", "ABC");
		Thread.sleep(30);
		SppPeers.send("00:11:22:33:44:01", "123");
		assertEquals("success {\"data\":\"ABC123\"}", connect.await(3, 1000).get(2));

		// Disconnecting sends no further reply on the connect callback, which stays at three, and
		// a second disconnect gets the not-connected error.
		assertEquals(Arrays.asList("success {\"result\":\"ok\"} final"),
				engine.call("posScanner", "disconnectScanner", "{\"address\":\"00:11:22:33:44:01\"}").await(1, 1000));
		assertEquals(Arrays.asList("success {\"connected\":\"no\"} final"),
				engine.call("posScanner", "getScannerStatus", "{\"address\":\"00:11:22:33:44:01\"}").await(1, 1000));
		assertEquals(Arrays.asList("error {\"msg\":\"此蓝牙扫描枪未连接\"} final"),
				engine.call("posScanner", "disconnectScanner", "{\"address\":\"00:11:22:33:44:01\"}").await(1, 1000));
		assertEquals(3, connect.list.size());
	}

	@Test
	public void aFailedConnectionEndsConnect() throws Exception {
		// An unreachable scanner makes connect end with a final error that carries the device's
		// name.
		SppPeers.reach("00:11:22:33:44:02", false);
		assertEquals(Arrays.asList("error {\"msg\":\"无法连接蓝牙扫描Scanner 2\"} final"),
				engine.call("posScanner", "connectScanner", "{\"address\":\"00:11:22:33:44:02\"}").await(1, 2000));
		SppPeers.reach("00:11:22:33:44:02", true);
		Engine.Replies connect = engine.call("posScanner", "connectScanner", "{\"address\":\"00:11:22:33:44:02\"}");
		connect.await(1, 2000);
		// A drop after a good connect ends the still-open connect callback with a final error.
		SppPeers.drop("00:11:22:33:44:02");
		assertEquals("error {\"msg\":\"蓝牙扫描枪已断线，可能扫描枪已关闭或者发生其它异常！\"} final", connect.await(2, 2000).get(1));
	}

	@Test
	public void listenGoesOfflineAndReconnects() throws Exception {
		// Unlike connectScanner, listenScanner survives a drop: it reports offline as a success
		// that is not final and keeps retrying.
		Engine.Replies listen = engine.call("posScanner", "listenScanner", "{\"address\":\"00:11:22:33:44:02\"}");
		assertEquals("success {\"status\":\"online\"}", listen.await(1, 2000).get(0));
		SppPeers.reach("00:11:22:33:44:02", false);
		SppPeers.drop("00:11:22:33:44:02");
		assertEquals("success {\"status\":\"offline\",\"msg\":\"蓝牙扫描枪已断线，可能扫描枪已关闭或者发生其它异常！\"}", listen.await(2, 2000).get(1));
		// The scanner stays unreachable for 2.2 s of retries; once it is reachable again, online
		// comes within 3 s and reading resumes, with a lone CR ending the code.
		Thread.sleep(2200);
		SppPeers.reach("00:11:22:33:44:02", true);
		assertEquals("success {\"status\":\"online\"}", listen.await(3, 3000).get(2));
		SppPeers.send("00:11:22:33:44:02", "X1\r");
		assertEquals("success {\"data\":\"X1\"}", listen.await(4, 1000).get(3));
		// Disconnecting while offline ends the reconnection.
		SppPeers.reach("00:11:22:33:44:02", false);
		SppPeers.drop("00:11:22:33:44:02");
		// The fifth reply is the second offline; after the disconnect, and with the scanner
		// reachable again, 2.3 s pass without a sixth.
		listen.await(5, 2000);
		engine.call("posScanner", "disconnectScanner", "{\"address\":\"00:11:22:33:44:02\"}");
		SppPeers.reach("00:11:22:33:44:02", true);
		Engine.run(2300);
		assertEquals(5, listen.list.size());
	}
}
