package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Device stand-ins: USB devices (HID scanners, a printer) plugged into the machine, as a shadow of
 * UsbDeviceConnection. A read on an IN endpoint gives the next packet that its device sends, and
 * fails (-1) when the device fails a read or the connection is closed.
 */
@Implements(UsbDeviceConnection.class)
public class UsbPeers {
	static final Object FAIL = new Object();
	static final Map<Integer, UsbDevice> devices = new ConcurrentHashMap<Integer, UsbDevice>();
	static final Map<UsbEndpoint, LinkedBlockingQueue<Object>> packets = new ConcurrentHashMap<UsbEndpoint, LinkedBlockingQueue<Object>>();

	volatile boolean closed;

	static UsbManager manager() {
		return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
	}

	/**
	 * Plugs in a device whose interface 0 has the given class and, if interruptIn, an interrupt IN
	 * endpoint first, else a bulk one.
	 */
	public static UsbDevice plug(int productId, int interfaceClass, boolean interruptIn) {
		UsbEndpoint in = new UsbEndpoint(0x81, interruptIn ? UsbConstants.USB_ENDPOINT_XFER_INT : UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 1);
		UsbInterface usbInterface = new UsbInterface(0, 0, "scanner", interfaceClass, 0, 0);
		usbInterface.setEndpoints(new UsbEndpoint[] {in});
		UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 50);
		configuration.setInterfaces(new UsbInterface[] {usbInterface});
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/" + productId, 0x1eab, productId, 0, 0, 0,
				"maker", "device " + productId, "1.0", new UsbConfiguration[] {configuration}, "sn" + productId,
				false, false, false, false, false).build(new IUsbSerialReader.Default());
		packets.put(in, new LinkedBlockingQueue<Object>());
		devices.put(productId, device);
		shadowOf(manager()).addOrUpdateUsbDevice(device, true);
		return device;
	}

	public static void unplug(int productId) {
		shadowOf(manager()).removeUsbDevice(devices.get(productId));
	}

	/** A packet that the device sends on its IN endpoint. */
	public static void send(int productId, String text) throws Exception {
		queue(productId).put(text.getBytes("UTF-8"));
	}

	/** The device fails the next read. */
	public static void fail(int productId) throws Exception {
		queue(productId).put(FAIL);
	}

	static LinkedBlockingQueue<Object> queue(int productId) {
		return packets.get(devices.get(productId).getInterface(0).getEndpoint(0));
	}

	public static void reset() {
		devices.clear();
		packets.clear();
	}

	@Implementation
	protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
		return true;
	}

	@Implementation
	protected void close() {
		closed = true;
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) throws InterruptedException {
		LinkedBlockingQueue<Object> queue = packets.get(endpoint);
		Object next = null;
		while (next == null && !closed) next = queue.poll(20, TimeUnit.MILLISECONDS);
		if (closed || next == FAIL) return -1;
		byte[] packet = (byte[]) next;
		int n = Math.min(length, packet.length);
		System.arraycopy(packet, 0, buffer, 0, n);
		return n;
	}
}
