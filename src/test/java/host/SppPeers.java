package host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Device stand-ins: Bluetooth SPP devices (scanners, a KunHong scale) on the far side of the sockets
 * that the code opens, as a shadow of BluetoothSocket. connect() fails while the device is out of
 * reach; reads give the bytes the device sends, an IOException when it drops the connection, and one
 * when the socket is closed, as on a device.
 */
@Implements(BluetoothSocket.class)
public class SppPeers {
	static final Map<String, Boolean> unreachable = new ConcurrentHashMap<String, Boolean>();
	static final Map<String, LinkedBlockingQueue<Object>> sent = new ConcurrentHashMap<String, LinkedBlockingQueue<Object>>();
	static final Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>();
	/** How long a connect() takes, as on a device that pages the peer. */
	public static volatile long connectMs;

	@RealObject
	BluetoothSocket socket;
	volatile boolean closed;

	public static BluetoothAdapter adapter() {
		return BluetoothAdapter.getDefaultAdapter();
	}

	/** A device in range: its name, whether it is paired, whether connections to it fail. */
	public static BluetoothDevice device(String address, String name, boolean paired, boolean failing) {
		BluetoothDevice device = adapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setCreatedBond(true);
		unreachable.put(address, failing);
		setBondState(device, paired ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
		return device;
	}

	/** Sets the bond state that the Bluetooth stack reports, and the adapter's paired devices. */
	public static void setBondState(BluetoothDevice device, int state) {
		shadowOf(device).setBondState(state);
		if (state == BluetoothDevice.BOND_BONDED) bonded.add(device);
		else bonded.remove(device);
		shadowOf(adapter()).setBondedDevices(new HashSet<BluetoothDevice>(bonded));
	}

	/** The Bluetooth stack's bond state changes, and it says so. */
	public static void bond(BluetoothDevice device, int state) {
		setBondState(device, state);
		broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
				.putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
	}

	/** A discovery finds the device. */
	public static void found(BluetoothDevice device) {
		broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
	}

	public static void discoveryFinished() {
		broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
	}

	static void broadcast(Intent intent) {
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void reach(String address, boolean reachable) {
		unreachable.put(address, !reachable);
	}

	/** Bytes that the device sends; they arrive as one read. */
	public static void send(String address, String text) throws Exception {
		queue(address).put(text.getBytes("UTF-8"));
	}

	/** The device drops the connection: the read on it fails. */
	public static void drop(String address) throws Exception {
		queue(address).put(new IOException("bt socket closed, read return: -1"));
	}

	static LinkedBlockingQueue<Object> queue(String address) {
		sent.putIfAbsent(address, new LinkedBlockingQueue<Object>());
		return sent.get(address);
	}

	public static void reset() {
		unreachable.clear();
		sent.clear();
		bonded.clear();
		connectMs = 0;
	}

	@Implementation
	protected void connect() throws Exception {
		Thread.sleep(connectMs);
		if (Boolean.TRUE.equals(unreachable.get(socket.getRemoteDevice().getAddress())))
			throw new IOException("read failed, socket might closed or timeout, read ret: -1");
	}

	@Implementation
	protected boolean isConnected() {
		return !closed;
	}

	@Implementation
	protected void close() {
		closed = true;
	}

	@Implementation
	protected InputStream getInputStream() {
		final LinkedBlockingQueue<Object> queue = queue(socket.getRemoteDevice().getAddress());
		return new InputStream() {
			byte[] chunk = new byte[0];
			int pos;

			@Override
			public int read() throws IOException {
				byte[] b = new byte[1];
				return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				while (pos == chunk.length) {
					Object next;
					try {
						next = closed ? null : queue.poll(20, TimeUnit.MILLISECONDS);
					} catch (InterruptedException e) {
						throw new IOException(e);
					}
					if (closed) throw new IOException("socket closed");
					if (next instanceof IOException) throw (IOException) next;
					if (next != null) {
						chunk = (byte[]) next;
						pos = 0;
					}
				}
				int n = Math.min(len, chunk.length - pos);
				System.arraycopy(chunk, pos, b, off, n);
				pos += n;
				return n;
			}
		};
	}
}
