/*
 * Wraps the system UsbManager to list attached devices, find one by a short address, request
 * permission and open a connection. Addresses take the form "u:<productId>:Printer" or
 * "u:<productId>:none", depending on the class of the device's interface 0.
 */
package com.bririvo.Modules.posScanner;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

//USB 设备辅助
public class UsbDeviceManager {
	public UsbDeviceManager(Context context){
		mContext = context;
		mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
	}
	Context mContext;
	UsbManager mUsbManager;
	
	public static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
	
	/**
	 * Copies every attached device into a new list, in the map's iteration order.
	 */
	public ArrayList<UsbDevice> getUsbDeviceInfos(){
		ArrayList<UsbDevice> result = new ArrayList<UsbDevice>();
		HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
		Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
		UsbDevice device;
		
		while (deviceIterator.hasNext()) {
			device = deviceIterator.next();
			result.add(device);
		}
		return result;
	}
	
	public UsbDevice getUsbDevice(String address){
		HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
		Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
		UsbDevice device;
		String addr;
		
		while (deviceIterator.hasNext()) {
			device = deviceIterator.next();
			UsbInterface usbInterface = device.getInterface(0);
			String comment="none";
			if(usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER){
				comment = "Printer";
			}
			
			// For example, product ID 4660 with a non-printer interface 0 gives "u:4660:none".
			// Matching ignores case and returns the first hit, so two devices with the same
			// product ID and kind resolve to whichever is iterated first; the method returns null
			// when none matches.
			addr = "u:"+device.getProductId()+":"+comment;
			if(addr.equalsIgnoreCase(address)){
				return device;
			}
		}
		
		return null;
	}
	
	
	public boolean hasPermission(UsbDevice device){
		return mUsbManager.hasPermission(device);
	}
	
	/**
	 * The request is asynchronous and its result goes out as an ACTION_USB_PERMISSION broadcast;
	 * Scanner_Usb polls hasPermission instead of waiting for it.
	 */
	public void requestPermission(UsbDevice device){
		PendingIntent mPendingIntent = PendingIntent.getBroadcast(mContext, 0,
				new Intent(ACTION_USB_PERMISSION), 0);
		mUsbManager.requestPermission(device,mPendingIntent );
	}
	
	public UsbDeviceConnection openDevice(UsbDevice device){
		return mUsbManager.openDevice(device);
	}
	
}
