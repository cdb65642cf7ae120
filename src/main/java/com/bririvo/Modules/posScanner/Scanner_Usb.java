/*
 * Reads barcodes from a USB scanner found by an address string. initDevice locates the device
 * through UsbDeviceManager, waits for permission, takes the interrupt endpoints of interface 0,
 * opens and claims it, and wraps the IN endpoint in UsbInputStream. startListen runs initDevice
 * and then readData_thread, which turns each transfer into one trimmed code for the listener.
 * mInputStream is both the connected flag and the stop signal: close() nulls it, and after a read
 * failure the thread closes, reports offline and, with auto-reconnect on, retries startListen
 * every 2 seconds.
 */
package com.bririvo.Modules.posScanner;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.io.InputStream;

/*USB扫描枪*/
public class Scanner_Usb implements IScanner {
	
	Scanner_Bluetooth.OnScannerListener mOnScannerListener;
	/* USB device address like u:productId:Printer or u:productId:none */
	String mAddr;
	boolean mAutoReConnect;
	
	public Scanner_Usb(String addr,boolean autoReConnect){
		mAddr = addr;
		mAutoReConnect = autoReConnect;
	}
	
	UsbDevice mDevice;
	UsbInterface mUsbInterface;
	UsbEndpoint mEndpointIn;
	UsbEndpoint mEndpointOut;
	UsbDeviceConnection mConnect;
	UsbDeviceManager mUsbDevManager;
	InputStream mInputStream;
	
	void initDevice() throws Exception {
		// PosScannerModule.staticContext must be set before startListen is called.
		mUsbDevManager = new UsbDeviceManager(PosScannerModule.staticContext);
		
		mDevice = mUsbDevManager.getUsbDevice(mAddr);
		
		if(mDevice == null) throw new Exception(mAddr+"未连接");
		
		
		// Asks for permission once a second, up to 30 times (about 30 s). If permission is still
		// missing, the code falls through, and the check after openDevice reports the permission
		// error.
		int tryCount = 0;
		while (!mUsbDevManager.hasPermission(mDevice)) {
			if (tryCount >= 30) break;
			mUsbDevManager.requestPermission(mDevice);
			Thread.sleep(1000);
			tryCount ++;
		}
		
		// Only interface 0 is used, and only interrupt endpoints are taken.
		mUsbInterface = mDevice.getInterface(0);
		for (int j = 0; j < mUsbInterface.getEndpointCount(); j++) {
			UsbEndpoint ep = mUsbInterface.getEndpoint(j);
			switch (ep.getType()) {
			case UsbConstants.USB_ENDPOINT_XFER_INT:
				if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
					mEndpointOut = ep;
				} else if (UsbConstants.USB_DIR_IN == ep.getDirection()) {
					mEndpointIn = ep;
				}
				break;
			}
		}
		
		mConnect = mUsbDevManager.openDevice(mDevice);
		
		// A null connection is reported as a permission problem if permission is still missing,
		// and as a connection failure otherwise.
		if (mConnect == null){
			if(!mUsbDevManager.hasPermission(mDevice)){
				throw new Exception("没有权限连接"+mAddr);
			}else{
				throw new Exception("不能连接到设备"+mAddr);
			}
		}
		
		if(!mConnect.claimInterface(mUsbInterface, true)){
			mConnect.close();
			mConnect = null;
			throw new Exception("无法打开连接通道。"+mAddr);
		}
		// Created last because UsbInputStream reads mEndpointIn's packet size when it is
		// constructed.
		mInputStream = new UsbInputStream();
	}
	
	
	@Override
	public void setOnReceiveListener(Scanner_Bluetooth.OnScannerListener listener) {
		mOnScannerListener = listener;
	}

	@Override
	public void close() {
		// Cleared first, so the read thread treats the following failure as deliberate and stops.
		// A close while not connected also ends the reconnect loop; the read thread's own close
		// comes while connected and keeps it.
		if (mInputStream == null)
			mAutoReConnect = false;
		mInputStream = null;
		try {
			// Any exception from closing is ignored, including when no connection was ever opened.
			mConnect.close();
		} catch (Exception e) {
		}
		
	}
	
	class UsbInputStream extends InputStream {
		public int BufferSize = mEndpointIn.getMaxPacketSize();

		@Override
		public int read() throws IOException {
			byte[] buffer = new byte[1];
			this.read(buffer);
			return buffer[0];
		}

		@Override
		public void close() throws IOException {
			
		}

		@Override
		public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
			// Fills the whole buffer from index 0, whatever the offset and count. A timeout of 0
			// waits until data arrives, and a negative length becomes an IOException, which the
			// read thread treats as a disconnect.
			int length = mConnect.bulkTransfer(mEndpointIn, buffer, buffer.length, 0);
			if(length < 0) throw new IOException("读取失败");
			return length;
		}

		@Override
		public int read(byte[] buffer) throws IOException {
			return this.read(buffer,0,buffer.length);
		}
	}
	
	@Override
	public void startListen() throws Exception  {
		initDevice();
		
		// True whenever initDevice returned normally, since the stream is assigned only as its
		// last step.
		if(isConnected()){
			new Thread(readData_thread).start();
			if(mOnScannerListener != null)
				mOnScannerListener.OnStatusChanged(this, Scanner_Bluetooth.BluetoothScannerStatus.online, null);
		}
	}
	
	Runnable readData_thread = new Runnable() {
		@Override
		public void run() {
			// One packet-sized buffer is used, and each transfer yields one code; nothing is
			// joined across packets.
			byte[] buffer = new byte[((UsbInputStream)mInputStream).BufferSize];
			while(mInputStream!=null){
				try {
					int len = mInputStream.read(buffer);
					
					// Checking mInputStream again drops data that was read after close().
					if(len > 0&&mInputStream != null){
						byte[] bytes = new byte[len];
						System.arraycopy(buffer, 0, bytes, 0, len);
						String code = new String(bytes ,"UTF-8").trim();
						if(mOnScannerListener != null)
							mOnScannerListener.OnReceiveCode(Scanner_Usb.this, code);
					}
				} catch (Exception e) {
					// A null stream means close() caused the failure, so the thread just exits.
					if(mInputStream != null){
						close();
						if(mOnScannerListener != null)
							mOnScannerListener.OnStatusChanged(this, Scanner_Bluetooth.BluetoothScannerStatus.offline, e.getMessage());
						if(mAutoReConnect){
							// 每2秒重试连接，直到成功或已关闭
							while(mAutoReConnect){
								try {
									startListen();
									break;
								} catch (Exception ex) {
									try {
										Thread.sleep(2000);
									} catch (InterruptedException e1) {
									}
								}
							}
						}
					}
					
					break;
				}
			}
		}
	};

	@Override
	public boolean isConnected() {
		return mInputStream != null;
	}
	
}
