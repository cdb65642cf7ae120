/*
 * Connects point-of-sale input hardware to script callbacks in the host web view: a weighing
 * scale, keystrokes from a keyboard-style scanner, and USB or Bluetooth scanners. Each jsmethod_
 * entry point reads its arguments from a UZModuleContext and answers on it. The last flag is false
 * for streamed events such as weights, codes and status changes, and true for a final answer.
 * Scale and keyboard listening each keep one active context in instance fields, and starting again
 * ends the previous one. USB and Bluetooth scanners live in a static concurrent map keyed by
 * address, where a "u:" prefix marks USB. Connect and listen fill that map on worker threads;
 * disconnect and status read it.
 */
package com.bririvo.Modules.posScanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PosScannerModule extends UZModule{
	/**
	 * Static and overwritten by every constructor, so the most recently built module's context is
	 * the one used to create the keyboard view and the USB manager.
	 */
	public static Context staticContext;
	public static Handler staticHandler;
	 /**
	  * Static so that open connections outlive a single module instance. It is concurrent because
	  * connect and listen write it from worker threads while disconnect and status read it on the
	  * caller's thread.
	  */
	 static Map<String,IScanner> staticConnectedScanners = new ConcurrentHashMap<String, IScanner> ();
	UZWebView _webView;
	Handler _handler;
	KeyListenView _keyboardView;
	UZModuleContext _keyboardModuleContext;
	/**
	 * The script callback kept open for weight readings; only one is held at a time.
	 */
	UZModuleContext _KunHongContext;
	KunHongScale _KunHongScale;
	public PosScannerModule(UZWebView webView) {
		super(webView);
		staticHandler = new Handler();
		staticContext = webView.getContext();
		_webView = webView;
		_handler = new Handler();
	}
	/**
	 * Starting again first finishes the earlier listener with a final success and closes its
	 * scale, so at most one scale is open.
	 */
	@SuppressWarnings("deprecation")
	public void jsmethod_startListenKunHongScale(final UZModuleContext moduleContext) {
		if (_KunHongContext != null){
			_KunHongContext.success(null, true);
			_KunHongContext = null;
			_KunHongScale.close();
		}
		_KunHongContext = moduleContext;
		try{
		    // If the constructor or listener setup throws, the outer catch sends a final error and
		    // clears both scale fields, so a later stop call sees nothing running.
		    _KunHongScale = new KunHongScale(moduleContext.optString("addr"));
			_KunHongScale.SetWeightListener(new KunHongScale.OnScaleListener(){
				@Override
				public void OnReceiveWeight(Object sender, double weight) {
					JSONObject result =new JSONObject();
					try {
						// The weight is sent as a string built by concatenation, so a reading of
						// 12.5 arrives as "12.5".
						result.put("weight", weight+"");
					} catch (JSONException e) {
					}
					// False keeps the callback alive, so every reading arrives on the same context
					// until stop or a restart ends it.
					_KunHongContext.success(result,false);
				}
			});
		 // Open() runs on a worker thread. If it fails, the error is sent from that thread and
		 // both scale fields are cleared, unless a later start or a stop has replaced this scale.
		 final KunHongScale scale = _KunHongScale;
		 new Thread(new Runnable(){
	        	@Override
				public void run() {
	        		try{
	        			scale.Open();
	        		}catch(Exception ex){
	        			if (_KunHongScale != scale) return;
	        			_KunHongScale = null;
	        			JSONObject err = new JSONObject();
	    				try {
	    					err.put("msg",ex.getMessage());
	    				} catch (JSONException e) {
	    				}
	    				_KunHongContext.error(null,err,true);
	    				_KunHongContext = null;
	        		}
	        	}
	     }).start();
		}catch(Exception ex){
			_KunHongScale = null;
			JSONObject err = new JSONObject();
			try {
				err.put("msg",ex.getMessage());
			} catch (JSONException e) {
			}
			_KunHongContext.error(null,err,true);
			_KunHongContext = null;
		}
	}
	/**
	 * The stop call's own context always gets a final success, even when no scale was running. An
	 * active listener is also ended with a final success after its scale is closed.
	 */
	public void jsmethod_stopListenKunHongScale(UZModuleContext moduleContext) {
		if (_KunHongScale!= null){
			_KunHongScale.close();
			_KunHongScale = null;
			_KunHongContext.success(null, true);
			_KunHongContext =null;
		}
		moduleContext.success(null,true);
	}
	
	/**
	 * If a view already exists and the caller's context differs, the old context gets a final
	 * error with no payload to end it. When the focus handler below calls this with the same
	 * context, no error is sent. In both cases the view is removed and inserted again, which
	 * regains focus.
	 */
	public void jsmethod_startListenKeyboardScan(final UZModuleContext moduleContext){
		if (_keyboardView != null){
			if (_keyboardModuleContext!= moduleContext){
				_keyboardModuleContext.error(null,null,true);
			}
				// The focus listener is detached before removal, so a focus loss during removal
				// cannot call back into this method.
				_keyboardView.setOnFocusChangeListener(null);
	            removeViewFromCurWindow(_keyboardView);
		}else{
			_keyboardView = new KeyListenView(staticContext);
		}
		
		_keyboardModuleContext = moduleContext;
		//透明的1x1视图，获取焦点以接收扫描枪的键盘输入
		_keyboardView.setAlpha(0);
		insertViewToCurWindow(_keyboardView,new RelativeLayout.LayoutParams(1, 1));
		_keyboardView.requestFocus();
		_keyboardView.requestFocusFromTouch();
		// On losing focus the method runs again with the stored context, which re-inserts and
		// refocuses the view so scanning continues without a new script call.
		_keyboardView.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			@Override
			public void onFocusChange(View arg0, boolean hasFocus) {
				if (!hasFocus){
					Log.e("键盘监听","lost focus");
					_keyboardView.setOnFocusChangeListener(null);
					jsmethod_startListenKeyboardScan(_keyboardModuleContext);
				}
			}
        });
		_keyboardView.setOnScanListener(new KeyListenView.OnScanListener() {
			@Override
			public void OnScan(KeyListenView sender, String code) {
				JSONObject result =new JSONObject();
				try {
					result.put("result", code);
				} catch (JSONException e) {
				}
				// Each scanned code is streamed with false, so one start call receives every code.
				_keyboardModuleContext.success(result,false);
			}
        });
		Log.e("键盘监听","start");
	}
	/**
	 * Stopping ends the listening script callback with a final error carrying no payload. Nothing
	 * is sent on the stop call's own context, and nothing happens when no view exists.
	 */
	public void jsmethod_stopListenKeyboardScan(UZModuleContext moduleContext){
		if (_keyboardView != null){
			Log.e("键盘监听","stop");
			_keyboardView.setOnFocusChangeListener(null);
			
			removeViewFromCurWindow(_keyboardView);
			// Clearing the view makes the next start build a fresh one instead of reusing this
			// instance.
			_keyboardView = null;
			_keyboardModuleContext.error(null,null,true);
			_keyboardModuleContext = null;
			
		}
		
	}
	/**
	 * A status of "bonded" answers at once with the paired devices. Any other status starts a
	 * discovery whose result arrives later as message 4 on the handler below.
	 */
	public void jsmethod_getBluetoothScanners(final UZModuleContext moduleContext){
		try {
			String status = moduleContext.optString("status");
			BluetoothDeviceManager deviceManager = new BluetoothDeviceManager();
			if ("bonded".equals(status)){
				List<BluetoothDeviceManager.BTDevice> bondedbtDevices = deviceManager.GetBondedDevices();
				// With no bonded devices this branch sends nothing, and only the error check
				// further down can answer.
				if (bondedbtDevices.size()>0){
					String strJson = BluetoothDeviceManager.GetJsonOfDeviceList(bondedbtDevices);
					moduleContext.success(strJson,true,true);
					return;
				}
			}else{
				// The handler runs its messages on the calling thread's looper. A null payload in
				// message 4 is treated as an empty device list, not as an error.
				Handler scanHandler = new Handler(){
					@Override
					public void handleMessage(Message msg) {
					  switch(msg.what){
					  	case 4:
					  		try {
				        		List<BluetoothDeviceManager.BTDevice> btDevices;
				        		if (msg.obj == null){
				        			btDevices = new ArrayList<BluetoothDeviceManager.BTDevice>();
				        		}else{
				        			@SuppressWarnings("unchecked")
				        			List<BluetoothDeviceManager.BTDevice> devices = (List<BluetoothDeviceManager.BTDevice>) msg.obj;
				        			btDevices = devices;
				        		}
				        		String strJson = BluetoothDeviceManager.GetJsonOfDeviceList(btDevices);
				        		moduleContext.success(strJson,true,true);
				        	} catch (Exception e) {
								String err = e.getMessage();
								if (err == null)err = "";
								JSONObject errObj = new JSONObject();
								try {
									errObj.put("msg",err);
								} catch (JSONException e1) {
								}
								moduleContext.error(null,errObj,true);
							}
					  		break;
				    	}
				        // Every message, including ones other than 4, is still passed to the base
				        // handler.
				        super.handleMessage(msg);
					}
				};
				deviceManager.ScanBluetoothDevices(mContext,scanHandler);
			}
			// This check runs after either branch. In scan mode it runs right after discovery
			// starts, so it reports errors raised while starting, not later ones.
			if (deviceManager.mErrorMsg != null && deviceManager.mErrorMsg.length() > 0){
				JSONObject errObj = new JSONObject();
				try {
					errObj.put("msg",deviceManager.mErrorMsg);
				} catch (JSONException e) {
				}
				moduleContext.error(null,errObj,true);
			}
		}catch(Exception ex){
			JSONObject errObj = new JSONObject();
			try {
				errObj.put("msg",ex.getMessage());
			} catch (JSONException e) {
			}
			moduleContext.error(null,errObj,true);
		}
	}
	/**
	 * Lists attached USB devices that look like scanners, as a JSON array of name and address
	 * objects.
	 */
	public void jsmethod_getUsbScanners(final UZModuleContext moduleContext){
		try{
			UsbDeviceManager manager = new UsbDeviceManager(staticContext);
	   		ArrayList<UsbDevice> devices = manager.getUsbDeviceInfos();
	   		JSONArray jsonArr = new JSONArray();
	   		for(UsbDevice device : devices){
	   			JSONObject jo = new JSONObject();
	   			try{
	   				// Only the first interface is examined. A device is skipped when that
	   				// interface has no endpoints or its first endpoint is not an interrupt
	   				// endpoint.
	   				UsbInterface usbInterface = device.getInterface(0);
				    if (usbInterface.getEndpointCount() == 0 || usbInterface.getEndpoint(0).getType() != UsbConstants.USB_ENDPOINT_XFER_INT)
				    	continue;
				    String comment = "none";
				    if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER){
				    	comment = "Printer";
				    }
				    // For example, product id 1234 gives "u:1234:none", or "u:1234:Printer" for
				    // the printer class. The "u:" prefix is what makes connect and listen choose
				    // the USB scanner type.
				    String addr = "u:" + device.getProductId() + ":" + comment;
				    Log.i("usb device",addr);
		   			jo.put("name", device.getDeviceName());
					jo.put("address", addr);
					jsonArr.put(jo);
	   			}catch(JSONException e){}
	   		}
	   		moduleContext.success(jsonArr.toString(), true,true);
		}catch(Exception ex){
			JSONObject errObj = new JSONObject();
			try {
				errObj.put("msg",ex.getMessage());
			} catch (JSONException e) {
			}
			moduleContext.error(null,errObj,true);
		}
	}
	/**
	 * The address defaults to "null" and the pin to "0000" when the caller omits them.
	 */
	public void jsmethod_createBondToScanner(final UZModuleContext moduleContext){
		final String deviceAddr = moduleContext.optString("address","null");
		final String strPin = moduleContext.optString("pin","0000");
		//获取蓝牙适配器  
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		
		if (adapter == null || !adapter.isEnabled()){//不支持蓝牙或者没打开蓝牙功能  
			JSONObject errObj = new JSONObject();
			try {
				errObj.put("msg","该设备不支持蓝牙或者未启用蓝牙功能，请先打开蓝牙功能");
			} catch (JSONException e) {
			}
			moduleContext.error(null,errObj,true);
			return;
		}
		//如果正在扫描则取消扫描  
	    if (adapter.isDiscovering())adapter.cancelDiscovery();
	    try{
	    	// getRemoteDevice throws for a malformed address, and that exception's message becomes
	    	// the error sent below.
	    	BluetoothDevice device = adapter.getRemoteDevice(deviceAddr);
	    	if (device ==null)throw new Exception("未找到指定的蓝牙设备");
	    	// The receiver is registered before bonding starts so the bond-state broadcast cannot
	    	// be missed; the answer then comes asynchronously from the receiver.
	    	if (device.getBondState() != BluetoothDevice.BOND_BONDED){
				BroadcastReceiver broadcast =new BroadcastReceiver(){
					@Override
					public void onReceive(Context context, Intent intent) {
						String action = intent.getAction();
						BluetoothDevice actioningDevice =intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
						// Only broadcasts for the requested address count. The receiver
						// unregisters itself on both the bonded and the failed outcome, so it
						// answers at most once. Pairing requests are matched but ignored.
						if(actioningDevice.getAddress().equals(deviceAddr) && BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)){  
					    	int state = actioningDevice.getBondState();  
						    if (state == BluetoothDevice.BOND_BONDED){  
						    	context.unregisterReceiver(this);
						    	JSONObject ret = new JSONObject();
						    	try {
									ret.put("result","ok");
								} catch (JSONException e) {
								}
						    	moduleContext.success(ret,true);
						    }else if (state == BluetoothDevice.BOND_NONE){  
						    	context.unregisterReceiver(this);
						    	JSONObject errObj = new JSONObject();
								try {
									errObj.put("msg","绑定失败");
								} catch (JSONException e) {
								}
								moduleContext.error(null,errObj,true);
						    }  
					    }else if (actioningDevice.getAddress().equals(deviceAddr) && BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)){
					    }
						
					}
				};
				IntentFilter filter = new IntentFilter();  
		        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);  
		        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);  
		        moduleContext.getContext().registerReceiver(broadcast, filter);  
	    	
		    	// The pin is applied to the device before the bond is created.
		    	BluetoothDeviceManager.SetPin(device.getClass(), device, strPin);
		    	
				BluetoothDeviceManager.createBond(device.getClass(), device);   
	    	}else{
	    		// A device that is already bonded is reported as success immediately, without
	    		// registering a receiver.
	    		JSONObject ret = new JSONObject();
	    		ret.put("result","ok");
	    		moduleContext.success(ret,true);
	    	}
	    }catch(Exception ex){
	    	JSONObject errObj = new JSONObject();
			try {
				errObj.put("msg",ex.getMessage());
			} catch (JSONException e) {
			}
			moduleContext.error(null,errObj,true);
	    } 
	}
	/**
	 * The bond is removed only when the device is bonded, but success is sent either way, so
	 * unbinding an unpaired device also counts as success.
	 */
	public void jsmethod_removeBondToScanner(final UZModuleContext moduleContext){
		final String deviceAddr = moduleContext.optString("address","null");
		//获取蓝牙适配器  
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		
		if (adapter == null || !adapter.isEnabled()){//不支持蓝牙或者没打开蓝牙功能  
			JSONObject errObj = new JSONObject();
			try {
				errObj.put("msg","该设备不支持蓝牙或者未启用蓝牙功能，请先打开蓝牙功能");
			} catch (JSONException e) {
			}
			moduleContext.error(null,errObj,true);
			return;
		}
		//如果正在扫描则取消扫描  
	    if (adapter.isDiscovering())adapter.cancelDiscovery();
	    
	    try{
			BluetoothDevice device = adapter.getRemoteDevice(deviceAddr);
	    	if (device.getBondState() == BluetoothDevice.BOND_BONDED){
	    		BluetoothDeviceManager.removeBond(device.getClass(), device);
	    	}
	    	JSONObject ret = new JSONObject();
	    	ret.put("result","ok");
	   		moduleContext.success(ret,true);
	    }catch(Exception ex){
	    	JSONObject errObj = new JSONObject();
			try {
				errObj.put("msg",ex.getMessage());
			} catch (JSONException e) {
			}
			moduleContext.error(null,errObj,true);
	    } 

	}
	/**
	 * All work runs on a new thread, so this call returns before the connection attempt finishes.
	 */
	public void jsmethod_connectScanner(final UZModuleContext moduleContext){
		Thread thread = new Thread(new Runnable(){
			@Override
			public void run() {
				String addr = moduleContext.optString("address");
				String pin = moduleContext.optString("pin","0000");
				
				
				// Any existing scanner at this address is closed and removed first, so the map
				// never holds two connections for one address.
				IScanner scanner = staticConnectedScanners.get(addr);
				if (scanner != null){
					scanner.close();
					staticConnectedScanners.remove(addr);
				}
				IScanner newScanner;
				// A "u:" address as built by getUsbScanners selects the USB scanner; any other
				// address is treated as Bluetooth and uses the pin. The final false here is the
				// only difference from listenScanner's constructors.
				if (addr.startsWith("u:")){
					newScanner = new Scanner_Usb(addr,false);
				}else{
					newScanner = new Scanner_Bluetooth(addr,pin,false);
				}
				// The listener type declared on Scanner_Bluetooth is shared by the USB scanner as
				// well.
				newScanner.setOnReceiveListener(new Scanner_Bluetooth.OnScannerListener(){
					@Override
					public void OnReceiveCode(Object sender, String code) {
						try{
							JSONObject ret = new JSONObject();
							ret.put("data", code);
							moduleContext.success(ret,false);
						}catch(Exception ex){}
					}
					@Override
					public void OnStatusChanged(Object sender,
							Scanner_Bluetooth.BluetoothScannerStatus status, String errMessage) {
						// Going offline ends the script callback with a final error; coming online
						// is streamed as a non-final "ok".
						if (status == Scanner_Bluetooth.BluetoothScannerStatus.offline){
							JSONObject errObj = new JSONObject();
							try {
								errObj.put("msg",errMessage);
							} catch (JSONException e) {
							}
							moduleContext.error(null,errObj,true);
						}else if (status == Scanner_Bluetooth.BluetoothScannerStatus.online){
				    		JSONObject ret = new JSONObject();
			    			try {
								ret.put("result", "ok");
							} catch (JSONException e) {
							}
			    			moduleContext.success(ret,false);
						}
					}
					
				});
				try{
					newScanner.startListen();
					// The scanner is stored only after startListen returns. A failed start leaves
					// the address absent, so disconnect then reports it as not connected.
					staticConnectedScanners.put(addr, newScanner);
				}catch(Exception ex){
					JSONObject errObj = new JSONObject();
					try {
						errObj.put("msg",ex.getMessage());
					} catch (JSONException e) {
					}
					moduleContext.error(null,errObj,true);
				}
			}
		});
		thread.start();
	}
	/**
	 * Works like connectScanner but passes true to the scanner constructors. Offline is streamed
	 * as a non-final success carrying status and message, so one callback stays open across
	 * disconnects and reconnects.
	 */
	@SuppressWarnings("deprecation")
	public void jsmethod_listenScanner(final UZModuleContext moduleContext){
		Thread thread = new Thread(new Runnable(){
			@Override
			public void run() {
				String addr = moduleContext.optString("address");
				String pin = moduleContext.optString("pin","0000");
				
				IScanner scanner = staticConnectedScanners.get(addr);
				if (scanner != null){
					scanner.close();
					staticConnectedScanners.remove(addr);
				}
				IScanner newScanner;
				if (addr.startsWith("u:")){
					newScanner = new Scanner_Usb(addr,true);
				}else{
					newScanner = new Scanner_Bluetooth(addr,pin,true);
				}
				newScanner.setOnReceiveListener(new Scanner_Bluetooth.OnScannerListener(){
					@Override
					public void OnReceiveCode(Object sender, String code) {
						try{
							JSONObject ret = new JSONObject();
							ret.put("data", code);
							moduleContext.success(ret,false);
						}catch(Exception ex){}
					}
					@Override
					public void OnStatusChanged(Object sender,
							Scanner_Bluetooth.BluetoothScannerStatus status, String errMessage) {
						if (status == Scanner_Bluetooth.BluetoothScannerStatus.offline){
				    		try{
				    			JSONObject ret = new JSONObject();
								ret.put("status", status.toString());
								ret.put("msg", errMessage);
								moduleContext.success(ret,false);
				    		}catch(Exception ex){
				    			}
						}else if (status == Scanner_Bluetooth.BluetoothScannerStatus.online){
				    		JSONObject ret = new JSONObject();
			    			try {
								ret.put("status", status.toString());
							} catch (JSONException e) {
							}
			    			moduleContext.success(ret,false);
						}
					}
					
				});
				try{
					newScanner.startListen();
					staticConnectedScanners.put(addr, newScanner);
				}catch(Exception ex){
					JSONObject errObj = new JSONObject();
					try {
						errObj.put("msg",ex.getMessage());
					} catch (JSONException e) {
					}
					moduleContext.error(null,errObj,true);
				}
			}
		});
		thread.start();
	}
	
	/**
	 * Runs on the caller's thread. A known address is closed, removed and answered with "ok"; an
	 * unknown address gets a final error.
	 */
	public void jsmethod_disconnectScanner(final UZModuleContext moduleContext){
		String addr = moduleContext.optString("address");
		IScanner scanner = staticConnectedScanners.get(addr);
		if (scanner != null){
			scanner.close();
			staticConnectedScanners.remove(addr);
			JSONObject ret = new JSONObject();
			try {
				ret.put("result", "ok");
			} catch (JSONException e) {
			}
        	moduleContext.success(ret,true);
		}else{
			JSONObject errObj = new JSONObject();
			try {
				errObj.put("msg","此蓝牙扫描枪未连接");
			} catch (JSONException e) {
			}
			moduleContext.error(null,errObj,true);
		}
	}
	
	/**
	 * Reports "yes" only when the address is in the map and its scanner says it is connected. A
	 * missing entry gives "no", not an error.
	 */
	public void jsmethod_getScannerStatus(final UZModuleContext moduleContext){
		try{
			String result = "no";
			String addr = moduleContext.optString("address");
			IScanner scanner = staticConnectedScanners.get(addr);
			if (scanner != null){
				if (scanner.isConnected()){
					result = "yes";
				}else{
					result = "no";
				}
			}
			JSONObject ret = new JSONObject();
			ret.put("connected", result);
			moduleContext.success(ret,true);
		}catch(Exception ex){
			JSONObject errObj = new JSONObject();
			try {
				errObj.put("msg",ex.getMessage());
			} catch (JSONException e) {
			}
			moduleContext.error(null,errObj,true);
		} 
	}
}
