/*
 * Drives the moduleScanCode calls through Engine with a ScanServiceStandIn installed as the binder
 * for the scan service's intent. The calls cover binding, reading the model, registering for
 * codes, triggering and stopping scans, and losing the service. Each code is placed on the service
 * first and comes back on the registerReceiver callback once a scan is started.
 */
package com.dorrobex.moduleScanCode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.sunmi.scanner.ScanServiceStandIn;

import host.Engine;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 11 to 14 through ScanCodeDemo as the engine calls it, against the scan service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ScanCodeDemoTest {
	static final String TRUE = "success {\"status\":true}";
	Engine engine;
	ScanServiceStandIn service;

	@Before
	public void setUp() {
		engine = new Engine();
		// The 2 comes back as the type in the ScannerType reply.
		service = new ScanServiceStandIn(RuntimeEnvironment.getApplication(), 2);
	}

	@Test
	public void bindsReportsTheModelAndScans() throws Exception {
		Engine.installScanService(service);
		Engine.Replies bind = engine.call("moduleScanCode", "bindScannerService", "{}");
		assertEquals(Arrays.asList(TRUE), bind.await(1, 1000));
		// A second bind is answered at once, with no waiting on the main thread.
		Engine.Replies again = engine.call("moduleScanCode", "bindScannerService", "{}");
		assertEquals(Arrays.asList(TRUE), again.list);
		assertEquals(Arrays.asList("success {\"status\":true,\"type\":\"2\"} final"),
				engine.call("moduleScanCode", "ScannerType", "{}").await(1, 1000));

		Engine.Replies codes = engine.call("moduleScanCode", "registerReceiver", "{}");
		service.place("6901234567890");
		engine.call("moduleScanCode", "startScanner", "{}");
		assertTrue(service.scanning);
		// An empty code after a start gives no reply, so the three starts give two values after
		// the first TRUE.
		service.place("");
		engine.call("moduleScanCode", "startScanner", "{}");
		service.place("ABC-42");
		engine.call("moduleScanCode", "startScanner", "{}");
		assertEquals(Arrays.asList(TRUE, "success {\"status\":true,\"value\":\"6901234567890\"}", "success {\"status\":true,\"value\":\"ABC-42\"}"),
				codes.await(3, 1000));

		// Stop after a start triggers and stops the head; without a start it does nothing.
		service.place("X1");
		engine.call("moduleScanCode", "stopScanner", "{}");
		assertFalse(service.scanning);
		service.place("X2");
		engine.call("moduleScanCode", "stopScanner", "{}");
		assertEquals("success {\"status\":true,\"value\":\"X1\"}", codes.await(4, 1000).get(3));
		Engine.run(50);
		assertEquals(4, codes.list.size());

		// Losing the service is reported, as status false, only to the latest bind callback; the
		// first bind keeps its single reply.
		Engine.disconnectScanService();
		assertEquals(Arrays.asList(TRUE, "success {\"status\":false}"), again.list);
		assertEquals(Arrays.asList(TRUE), bind.list);
	}

	@Test
	public void aServiceThatDoesNotConnectIn500msFails() throws Exception {
		engine.call("moduleScanCode", "startScanner", "{}"); // no service: nothing to trigger
		// With the service action made unbindable, no reply comes within 300 ms, and status false
		// arrives within the next second.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.sunmi.scanner.IScanInterface");
		Engine.Replies bind = engine.call("moduleScanCode", "bindScannerService", "{}");
		assertEquals(0, bind.await(1, 300).size());
		assertEquals(Arrays.asList("success {\"status\":false}"), bind.await(1, 1000));
	}
}
