/*
 * Drives the posScanner module's USB scanner, scale and keyboard calls through Engine, with
 * UsbPeers playing the USB devices and SppPeers the scale's Bluetooth link. setUp resets both and
 * clears the static connected-scanner map so no link outlives its test. It also turns the adapter
 * on. USB scanners are addressed as u:<first plug argument>:<word>, and their connect, listen and
 * disconnect calls are checked with the same reply patterns as the Bluetooth ones.
 */
package com.bririvo.Modules.posScanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import host.Engine;
import host.SppPeers;
import host.UsbPeers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Jobs 1, 2, 4, and 7 to 10 on USB scanners, through PosScannerModule as the engine calls it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SppPeers.class, UsbPeers.class})
public class UsbScaleKeyboardTest {
	Engine engine;

	@Before
	public void setUp() {
		SppPeers.reset();
		UsbPeers.reset();
		PosScannerModule.staticConnectedScanners.clear();
		shadowOf(SppPeers.adapter()).setEnabled(true);
		engine = new Engine();
	}

	@Test
	public void listsUsbScannersByInterfaceZero() throws Exception {
		// Of the three plugged devices, the reply lists the first two, each with its own word
		// after the number, and leaves out the one plugged with false as its last argument.
		UsbPeers.plug(8211, 3, true);
		UsbPeers.plug(8212, 7, true);
		UsbPeers.plug(8213, 3, false);
		String reply = engine.call("posScanner", "getUsbScanners", "{}").await(1, 1000).get(0);
		assertTrue(reply, reply.contains("\"address\":\"u:8211:none\""));
		assertTrue(reply, reply.contains("\"address\":\"u:8212:Printer\""));
		assertFalse(reply, reply.contains("8213"));
	}

	@Test
	public void connectsToUsbScannerReadsPacketsAndDisconnects() throws Exception {
		UsbPeers.plug(8211, 3, true);
		UsbPeers.plug(8212, 7, true);
		// Each packet becomes one data reply with CR LF dropped; ABC has no line end and still
		// arrives as its own code.
		Engine.Replies connect = engine.call("posScanner", "connectScanner", "{\"address\":\"u:8212:Printer\"}");
		assertEquals("success {\"result\":\"ok\"}", connect.await(1, 2000).get(0));
		UsbPeers.send(8212, "6901234567890\r\n");
		UsbPeers.send(8212, "ABC");
		assertEquals(Arrays.asList("success {\"result\":\"ok\"}", "success {\"data\":\"6901234567890\"}", "success {\"data\":\"ABC\"}"),
				connect.await(3, 1000));
		assertEquals("success {\"connected\":\"yes\"} final", engine.call("posScanner", "getScannerStatus", "{\"address\":\"u:8212:Printer\"}").await(1, 1000).get(0));
		assertEquals("success {\"result\":\"ok\"} final", engine.call("posScanner", "disconnectScanner", "{\"address\":\"u:8212:Printer\"}").await(1, 1000).get(0));
		assertEquals("success {\"connected\":\"no\"} final", engine.call("posScanner", "getScannerStatus", "{\"address\":\"u:8212:Printer\"}").await(1, 1000).get(0));
		// After the disconnect, another 100 ms brings no reply to the connect callback.
		Engine.run(100);
		assertEquals(3, connect.list.size());
	}

	@Test
	public void usbConnectErrorsAndListenReconnects() throws Exception {
		// Connecting before the device is plugged fails at once, with the address followed by the
		// not-connected text.
		assertEquals(Arrays.asList("error {\"msg\":\"u:8211:none未连接\"} final"),
				engine.call("posScanner", "connectScanner", "{\"address\":\"u:8211:none\"}").await(1, 2000));
		UsbPeers.plug(8211, 3, true);
		Engine.Replies connect = engine.call("posScanner", "connectScanner", "{\"address\":\"u:8211:none\"}");
		connect.await(1, 2000);
		// A read failure after connecting ends connect with a final error, as a drop does for
		// Bluetooth.
		UsbPeers.fail(8211);
		assertEquals("error {\"msg\":\"读取失败\"} final", connect.await(2, 2000).get(1));

		// On the same address, listen reports the unplug and read failure as offline with the
		// read-error text, then keeps retrying until the device is plugged again.
		Engine.Replies listen = engine.call("posScanner", "listenScanner", "{\"address\":\"u:8211:none\"}");
		listen.await(1, 2000);
		UsbPeers.unplug(8211);
		UsbPeers.fail(8211);
		assertEquals("success {\"status\":\"offline\",\"msg\":\"读取失败\"}", listen.await(2, 2000).get(1));
		Thread.sleep(500);
		UsbPeers.plug(8211, 3, true);
		assertEquals("success {\"status\":\"online\"}", listen.await(3, 3000).get(2));
		// X1 has no line end and still arrives as a code.
		UsbPeers.send(8211, "X1");
		assertEquals("success {\"data\":\"X1\"}", listen.await(4, 1000).get(3));
		// Disconnecting while unplugged ends the reconnection.
		UsbPeers.unplug(8211);
		UsbPeers.fail(8211);
		// The five replies are online, offline, online, X1 and the second offline; none follows
		// the disconnect, even with the device plugged back.
		listen.await(5, 2000);
		engine.call("posScanner", "disconnectScanner", "{\"address\":\"u:8211:none\"}");
		UsbPeers.plug(8211, 3, true);
		Engine.run(2300);
		assertEquals(5, listen.list.size());
	}

	@Test
	public void scaleSendsEachNewWeight() throws Exception {
		SppPeers.device("00:11:22:33:44:09", "Scale", true, false);
		// The scale is started by its Bluetooth address under addr, and each weight comes back on
		// this callback.
		Engine.Replies scale = engine.call("posScanner", "startListenKunHongScale", "{\"addr\":\"00:11:22:33:44:09\"}");
		// Weight text 0012.50 reversed, twice, then 0013.00 reversed in pieces.
		SppPeers.send("00:11:22:33:44:09", "=05.2100");
		// The repeated 12.5 frame brings no reply, and a frame split across two sends is joined,
		// so exactly two weights arrive.
		SppPeers.send("00:11:22:33:44:09", "=05.2100=00.");
		SppPeers.send("00:11:22:33:44:09", "3100");
		assertEquals(Arrays.asList("success {\"weight\":\"12.5\"}", "success {\"weight\":\"13.0\"}"), scale.await(2, 2000));
		Engine.run(100);
		// The stop call gets its own reply and also ends the start callback with the same success
		// null final, as that callback's third entry.
		assertEquals(Arrays.asList("success null final"), engine.call("posScanner", "stopListenKunHongScale", "{}").await(1, 1000));
		assertEquals("success null final", scale.list.get(2));
		assertEquals(3, scale.list.size());

		// Opened again, the scale reads on its new connection.
		KunHongScale direct = new KunHongScale("00:11:22:33:44:09");
		final List<String> weights = Collections.synchronizedList(new ArrayList<String>());
		direct.SetWeightListener(new KunHongScale.OnScaleListener() {
			public void OnReceiveWeight(Object sender, double weight) {
				weights.add(weight + "");
			}
		});
		direct.Open();
		Thread.sleep(50);
		// Opening twice and then sending one frame gives a single weight, so the second Open does
		// not make a frame reported twice.
		direct.Open();
		Thread.sleep(100);
		SppPeers.send("00:11:22:33:44:09", "=05.2100");
		Thread.sleep(200);
		direct.close();
		assertEquals(Arrays.asList("12.5"), weights);
	}

	@Test
	public void scaleErrors() throws Exception {
		// An address the platform rejects comes back with that exception's text.
		assertEquals(Arrays.asList("error {\"msg\":\"12:34 is not a valid Bluetooth address\"} final"),
				engine.call("posScanner", "startListenKunHongScale", "{\"addr\":\"12:34\"}").await(1, 1000));
		// A device made with true as its last argument makes the start fail with the read-failure
		// text, ending the call.
		SppPeers.device("00:11:22:33:44:09", "Scale", true, true);
		assertEquals(Arrays.asList("error {\"msg\":\"read failed, socket might closed or timeout, read ret: -1\"} final"),
				engine.call("posScanner", "startListenKunHongScale", "{\"addr\":\"00:11:22:33:44:09\"}").await(1, 2000));

		// A start while another scale is still connecting takes over; that one's failure is not the new caller's.
		SppPeers.device("00:11:22:33:44:08", "Scale 2", true, false);
		// Connecting now takes 300 ms, so the start for the second scale comes 50 ms after the
		// first one, while that one is still connecting.
		SppPeers.connectMs = 300;
		Engine.Replies first = engine.call("posScanner", "startListenKunHongScale", "{\"addr\":\"00:11:22:33:44:09\"}");
		Thread.sleep(50);
		Engine.Replies second = engine.call("posScanner", "startListenKunHongScale", "{\"addr\":\"00:11:22:33:44:08\"}");
		SppPeers.send("00:11:22:33:44:08", "=05.2100");
		assertEquals(Arrays.asList("success {\"weight\":\"12.5\"}"), second.await(1, 2000));
		// The first caller is ended as a stop would end it, with success null final and no error.
		assertEquals(Arrays.asList("success null final"), first.list);
		// Stops the second scale so its link does not keep running after the test.
		engine.call("posScanner", "stopListenKunHongScale", "{}");
	}

	@Test
	public void keyboardScanFromAFocusedViewInTheWindow() throws Exception {
		// A second start replaces the first, and the first is ended with error null final.
		Engine.Replies first = engine.call("posScanner", "startListenKeyboardScan", "{}");
		Engine.Replies keys = engine.call("posScanner", "startListenKeyboardScan", "{}");
		assertEquals(Arrays.asList("error null final"), first.list);
		KeyListenView view = engine.posScanner._keyboardView;
		assertEquals(1, view.getLayoutParams().width);
		assertTrue(view.hasFocus());
		engine.type("6901234567890");
		// Enter alone gives no reply; each non-empty run of keys ended by Enter gives one result.
		engine.type("");
		engine.type("abc-1");
		assertEquals(Arrays.asList("success {\"result\":\"6901234567890\"}", "success {\"result\":\"abc-1\"}"), keys.list);

		// Another view in the same layout asks for focus but does not take it from the listening
		// view.
		EditText other = new EditText(engine.activity);
		((android.view.ViewGroup) view.getParent()).addView(other);
		other.requestFocus();
		assertTrue(view.hasFocus());
		assertSame(view.getParent(), other.getParent());

		// Stop removes the view from the window and ends the callback with error null final as its
		// third entry.
		engine.call("posScanner", "stopListenKeyboardScan", "{}");
		assertNull(view.getParent());
		assertEquals("error null final", keys.list.get(2));
	}
}
