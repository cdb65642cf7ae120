/*
 * Connects to a paired Bluetooth barcode scanner over an RFCOMM socket and reports scanned codes
 * and online/offline changes to one listener. startListen checks that the device is bonded and
 * connects; on success it starts runForReceive on its own thread, which reads bytes, joins chunks
 * that arrive within 100 ms and delivers codes. Connect failures and read errors go through
 * setStatus, which, with auto-reconnect on, schedules another startListen after 2 seconds.
 * m_Socket is shared by the caller, the receive thread and close(), and its becoming null is the
 * signal to stop reading.
 */
package com.bririvo.Modules.posScanner;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.InputStream;
import java.util.UUID;

//蓝牙扫码枪
public class Scanner_Bluetooth implements IScanner {
	static String TAG = "BluetoothScanner";
	
	/**
	 * Scanner_Usb also reports through this interface, so both scanner kinds share one callback
	 * shape.
	 */
	public static interface OnScannerListener {
		public abstract void OnReceiveCode(Object sender,String code);
		public abstract void OnStatusChanged(Object sender,BluetoothScannerStatus status,String err);
	}
	//蓝牙设备地址
	String m_BluetoothAddr;
	
	public Scanner_Bluetooth(String bluetoothAddr,String pin,boolean autoReConnect) {
		m_BluetoothAddr = bluetoothAddr;
		m_Pin = pin;
		mAutoReConnect = autoReConnect;
	}
	
	
	BluetoothDevice m_Device;
	private UUID SerialPortServiceClass_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	BluetoothSocket m_Socket;
    String m_Pin;
    boolean mAutoReConnect;
    
    OnScannerListener m_listener;
    
    String mLastResult = "";
    
    public enum BluetoothScannerStatus {
    	none,
    	online,
    	offline
    }
    
    /**
     * Starts as none, so the first online or offline report always reaches the listener.
     */
    BluetoothScannerStatus mStatus = BluetoothScannerStatus.none;
    
    /**
     * The listener fires only on a real change, but the reconnect check runs on every call. Each
     * offline report, even a repeated one, schedules an attempt 2 seconds later, and a failed
     * attempt reports offline again, which keeps the retry cycle going.
     */
    void setStatus(BluetoothScannerStatus status,String err) {
    	if(mStatus != status){
    		mStatus = status;
    		if(m_listener != null)
    			m_listener.OnStatusChanged(this,status,err);
    	}
    	if(mAutoReConnect && mStatus == BluetoothScannerStatus.offline) {
    		new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
					}
					// Skipped once close() has turned auto-reconnect off.
					if (mAutoReConnect)
						startListen();
				}
			}).start();
		}
    }
    
    
    /*检测扫描枪的状态和是否已配对*/
    void checkDeviceState() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        m_Device = adapter.getRemoteDevice(m_BluetoothAddr);
        if (m_Device == null)
            throw new Exception("无法连接蓝牙扫描枪");
        if (m_Device.getBondState() != BluetoothDevice.BOND_BONDED)
            throw new Exception("请先绑定配对蓝牙扫描枪");
    }

    // 连接设备
    @Override
    public void startListen() {
        // Exceptions from checkDeviceState or socket creation are dropped here without a status
        // change, so they do not schedule a reconnect through setStatus.
        try {
            checkDeviceState();
            connectDevice(m_Device);
        } catch (Exception ex) {
        }
    }
    
    
    @SuppressLint("NewApi")
	private void connectDevice(BluetoothDevice device) throws Exception {
        Log.v(TAG, "start connect device " + device.getName());
        // Uses the insecure RFCOMM variant where the API level offers it and the secure one
        // otherwise; both use the same service UUID.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
            m_Socket = m_Device.createInsecureRfcommSocketToServiceRecord(SerialPortServiceClass_UUID);
        } else {
            m_Socket = m_Device.createRfcommSocketToServiceRecord(SerialPortServiceClass_UUID);
        }
        try {
        	m_Socket.connect();
        	setStatus(BluetoothScannerStatus.online, null);
        } catch (Exception e) {
        	/*连接失败可能有多种问题(未打开扫描枪、扫描枪无电池等) */
        	try {
        		m_Socket.close();
        	} catch (Exception ce) {
        	}
        	// Nulling the socket makes isConnected false before the offline report, which may
        	// schedule a retry.
        	m_Socket = null;
        	setStatus(BluetoothScannerStatus.offline, "无法连接蓝牙扫描" + m_Device.getName());
        	return;
		}
        //连接成功则开启接收数据线程
        new Thread(runForReceive).start();
    }
    
    
    Runnable runForReceive = new Runnable() {
        public void run() {
            InputStream inputStream = null;
            byte[] buffer = new byte[1024];
            byte[] content = new byte[1024];
            int receiveLen = 0;
            long startTime = 0;
            // Ends once close() nulls m_Socket, whether from this thread or from another.
            while (m_Socket != null) {
                try {
                    if (inputStream == null)
                        inputStream = m_Socket.getInputStream();
                    int readlen = inputStream.read(buffer);
                    if (readlen > 0) {
                    	long nowtime = System.currentTimeMillis();
                    	// 100毫秒内连续收到的数据视为同一条码的后续部分
                    	if (nowtime - startTime < 100) {
							// Joined data is capped at the 1024-byte array, so extra bytes are
							// dropped: with 1000 bytes held and 100 arriving, only 24 are copied.
							int copyLen = Math.min(readlen, content.length - receiveLen);
							if (copyLen > 0) {
								System.arraycopy(buffer, 0,content, receiveLen, copyLen);
								receiveLen += copyLen;
							}
							// The listener is not called here; updating mLastResult lets the
							// pending 200 ms callback from the first chunk deliver the joined
							// code.
							String code = new String(content,"UTF-8").trim();
							startTime = nowtime;
							mLastResult = code;
						} else {
							// A gap of 100 ms or more starts a new code in a fresh zero-filled
							// array; the unused zero bytes decode to NUL characters, which trim
							// removes.
							content = new byte[1024];
							receiveLen = readlen;
							System.arraycopy(buffer, 0,content, 0, readlen);
							String code = new String(content,"UTF-8");
							mLastResult = code.trim();
							startTime = nowtime;
							if (m_listener != null){
								// A carriage return in the first chunk means the code is complete,
								// so it is delivered at once. Otherwise delivery waits 200 ms so
								// that chunks within the 100 ms window can be appended: "12345" at
								// 0 ms and "678\r" at 40 ms give one callback at about 200 ms with
								// "12345678".
								if (code.contains("\r")) {
									m_listener.OnReceiveCode(Scanner_Bluetooth.this,mLastResult);
								} else {
									// 未收到结束符时，等待后续数据后再回调
									new Thread(new Runnable() {
										public void run() {
											try {
												Thread.sleep(200);
												m_listener.OnReceiveCode(Scanner_Bluetooth.this,mLastResult);
											} catch (InterruptedException e) {
											}
										}
									}) .start();
								}
							}
						}
						
					}

                } catch (final Exception ex) {
                	// m_Socket is non-null here only for an unexpected failure; after close() from
                	// another thread it is already null and the thread just exits.
                	if (m_Socket != null) {
                		// Runs while the status is still online, so auto-reconnect stays on.
                		close();
                		ex.printStackTrace();
                		// 扫描枪出现异常时，处理方案
                		if (m_listener != null) {
                			String err = ex.getMessage();
                			if (err.contains("socket closed")) {
                				err = "蓝牙扫描枪已断线，可能扫描枪已关闭或者发生其它异常！";
							}
                			// The offline report, and with it any retry, happens only when a
                			// listener is set.
                			setStatus(BluetoothScannerStatus.offline,err);
                		}
					}
					break;
				}
            }
		}
	};
    
    
	@Override
	public void setOnReceiveListener(OnScannerListener listener) {
		m_listener = listener;
	}
	
	@Override
	public void close() {
		// The field is cleared before closing, so the receive thread sees null and treats the
		// exception as deliberate. A close while offline also stops auto-reconnect; the receive
		// thread's own close comes while online and keeps it.
		if (mStatus == BluetoothScannerStatus.offline)
			mAutoReConnect = false;
		try {
			if (m_Socket != null) {
				BluetoothSocket socket = m_Socket;
				m_Socket = null;
				socket.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}


	@Override
	public boolean isConnected() {
		// True from socket creation until a failed connect or close() clears the field.
		return m_Socket != null;
	}
	
}
