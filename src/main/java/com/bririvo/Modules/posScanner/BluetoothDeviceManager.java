/*
 * Wraps the default Bluetooth adapter to list bonded devices, run a discovery whose results reach
 * a Handler, turn device lists into JSON and call the pairing methods by reflection. Each instance
 * method first calls getEnabledAdapter, which records the reason in mErrorMsg whenever it returns
 * null. A caller therefore reads mErrorMsg after an empty list, or after a discovery that never
 * reports.
 */
package com.bririvo.Modules.posScanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//蓝牙设备辅助
public class BluetoothDeviceManager {
	/**
	 * Copies the name and address once, at construction, so later changes on the device are not
	 * seen; the name can be null when the platform does not know it.
	 */
	public static class BTDevice {
		public String name;
		public String address;

		public BTDevice(BluetoothDevice device) {
			name = device.getName();
			address = device.getAddress();
		}
	}

	/** Set when there is no adapter, it is off, or a discovery can't start. */
	public String mErrorMsg;

	/**
	 * Returns null for both a missing adapter and a disabled one, with one shared message; nothing
	 * here clears mErrorMsg after a success.
	 */
	BluetoothAdapter getEnabledAdapter() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null || !adapter.isEnabled()) {
			mErrorMsg = "该设备不支持蓝牙或者未启用蓝牙功能，请先打开蓝牙功能";
			return null;
		}
		return adapter;
	}

	/**
	 * Never returns null: with no usable adapter the list is empty, and only mErrorMsg tells that
	 * apart from having no bonded devices.
	 */
	public List<BTDevice> GetBondedDevices() {
		List<BTDevice> result = new ArrayList<BTDevice>();
		BluetoothAdapter adapter = getEnabledAdapter();
		if (adapter != null) {
			for (BluetoothDevice device : adapter.getBondedDevices()) {
				result.add(new BTDevice(device));
			}
		}
		return result;
	}

	/** A JSON array of {"name","address"}, the shape that getUsbScanners gives. */
	public static String GetJsonOfDeviceList(List<BTDevice> devices) throws JSONException {
		JSONArray arr = new JSONArray();
		for (BTDevice device : devices) {
			JSONObject jo = new JSONObject();
			jo.put("name", device.name);
			jo.put("address", device.address);
			arr.put(jo);
		}
		return arr.toString();
	}

	/**
	 * Starts a discovery. When it finishes, the devices found are sent to the handler as message 4
	 * with the list as its obj.
	 */
	public void ScanBluetoothDevices(final Context context, final Handler handler) {
		BluetoothAdapter adapter = getEnabledAdapter();
		if (adapter == null) return;
		// A running discovery is cancelled first, so its results cannot reach the new list.
		if (adapter.isDiscovering()) adapter.cancelDiscovery();
		final List<BTDevice> found = new ArrayList<BTDevice>();
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				// The filter admits only two actions, so anything that is not a found device is
				// the finish broadcast, which unregisters this receiver and hands the list over; a
				// device reported twice is added twice.
				if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
					BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					found.add(new BTDevice(device));
				} else {
					context.unregisterReceiver(this);
					handler.obtainMessage(4, found).sendToTarget();
				}
			}
		};
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		context.registerReceiver(receiver, filter);
		// On failure the receiver is removed at once and message 4 is never sent, so the caller
		// must check mErrorMsg.
		if (!adapter.startDiscovery()) {
			context.unregisterReceiver(receiver);
			mErrorMsg = "无法开始搜索蓝牙设备";
		}
	}

	/**
	 * Calls the hidden setPin(byte[]) with the PIN's bytes in the platform's default charset; a
	 * missing method or a failure inside it surfaces as an exception, and a null result would fail
	 * on unboxing.
	 */
	public static boolean SetPin(Class<?> btClass, BluetoothDevice device, String pin) throws Exception {
		return (Boolean) btClass.getMethod("setPin", byte[].class).invoke(device, pin.getBytes());
	}

	/**
	 * Uses the same reflection pattern as SetPin, on the no-argument createBond.
	 */
	public static boolean createBond(Class<?> btClass, BluetoothDevice device) throws Exception {
		return (Boolean) btClass.getMethod("createBond").invoke(device);
	}

	/** removeBond is hidden API, reached by reflection. */
	public static boolean removeBond(Class<?> btClass, BluetoothDevice device) throws Exception {
		return (Boolean) btClass.getMethod("removeBond").invoke(device);
	}
}
