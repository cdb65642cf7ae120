/*
 * Exposes a barcode scanner service to the JavaScript layer of a UZModule. The module binds to the
 * scanner's system service, listens for scan-result broadcasts, and starts or stops scans. Binding
 * results come from the ServiceConnection callbacks, or from a 500 ms timer fallback, and go to
 * the context saved by jsmethod_bindScannerService as status true or false. Scanned codes come
 * from a BroadcastReceiver and go to the context saved by jsmethod_registerReceiver. The start,
 * stop and type methods use scanInterface, which only a successful bind sets; before that they
 * throw a NullPointerException that is caught and logged, so JS gets no reply.
 */
package com.dorrobex.moduleScanCode;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.sunmi.scanner.IScanInterface;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ScanCodeDemo extends UZModule{
    private static final String ACTION_DATA_CODE_RECEIVED =
            "com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED";
    /**
     * Intent extra key that carries the scanned code in the broadcast.
     */
    private static final String DATA = "data";
    /**
     * 扫码头服务是否连接成功
     */
    int con;

    /**
     * 原生接口
     */
    IScanInterface scanInterface;
    /**
     * 扫码服务连接回调
     */
    private ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Wraps the binder in the AIDL proxy; the service calls made later all go through it.
            scanInterface = IScanInterface.Stub.asInterface(service);
            Log.e("setting", "Scanner Service Connected!");
            Log.e("scanlog",System.currentTimeMillis()+"");
            JSONObject ret = new JSONObject();
            try {
                ret.put("status", true);
                // Setting con to 1 stops the pending 500 ms timer from reporting failure.
                con=1;
                // bindContext must already have been set by jsmethod_bindScannerService, since
                // binding is only started from there.
                bindContext.success(ret, false);
            } catch (JSONException e) {
                e.printStackTrace();
            }


        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.e("setting", "Scanner Service Disconnected!");
            // With scanInterface cleared, the next jsmethod_bindScannerService call binds again,
            // and scan calls fail until then.
            scanInterface = null;

            JSONObject ret = new JSONObject();
            try {
                ret.put("status", false);
                bindContext.success(ret, false);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    };


    public ScanCodeDemo(UZWebView webView) {
        super(webView);
    }

    UZModuleContext bindContext;
    public void jsmethod_bindScannerService(UZModuleContext moduleContext) {
        // Saved so the asynchronous connection callbacks can report to it; a later call replaces
        // the target.
        bindContext=moduleContext;
        if(scanInterface!=null){
            JSONObject ret = new JSONObject();
            try {
                ret.put("status", true);
                bindContext.success(ret, false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            // Reset before binding, so the timer judges only this attempt.
            con=0;
            bindScannerService();
            // 500ms 后仍未连接则回调失败
            TimerTask task = new TimerTask(){
                public void run(){
                    Log.e("scanlog===", System.currentTimeMillis() + "");
                    // Failure is reported only if neither flag shows a connection after 500 ms. A
                    // connection arriving later still reports true through onServiceConnected, so
                    // JS can receive false and then true.
                    if(con!=1){
                        if(scanInterface==null){
                            JSONObject ret = new JSONObject();
                            try {
                                ret.put("status", false);
                                bindContext.success(ret, false);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            };
            Timer timer = new Timer();
            timer.schedule(task, 500);
        }
    }

    @Override
    protected void onClean() {
        super.onClean();
    }

    UZModuleContext getValueContext;
    public void jsmethod_registerReceiver(UZModuleContext moduleContext) {
        /**
         * 注册广播以获取扫描结果
         */
        registerReceiver();
        // Saved so the BroadcastReceiver can deliver each later scanned code to this JS callback.
        getValueContext=moduleContext;
        if(receiver!=null){
            JSONObject ret = new JSONObject();
            try {
                ret.put("status", true);
                getValueContext.success(ret, false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            JSONObject ret = new JSONObject();
            try {
                ret.put("status",false);
                ret.put("msg", "注册广播失败");
                getValueContext.success(ret, false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 是否正在扫描
     */
    boolean isScanning;

    /**
     * 启动扫描
     * @param moduleContext
     */
    public void jsmethod_startScanner(UZModuleContext moduleContext){
        try {
            scanInterface.scan();
            // Marked as scanning only after scan() returns without throwing; jsmethod_stopScanner
            // relies on this flag.
            isScanning = true;
        } catch (Exception e) {
            e.printStackTrace();
        }



    }

    /**
     *  停止扫描
     * @param moduleContext
     */
    public void jsmethod_stopScanner(UZModuleContext moduleContext){
        if (isScanning)
        {
            try
            {
                // Calls scan() and then stop() on the service; the flag is cleared only if both
                // calls succeed.
                scanInterface.scan();
                scanInterface.stop();
                isScanning = false;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * 扫码头类型
     */
    public void jsmethod_ScannerType(final UZModuleContext moduleContext){
        try {
            // The model number is returned as a string under type; on any failure no callback is
            // sent.
            int model = scanInterface.getScannerModel();
            JSONObject ret = new JSONObject();
            ret.put("status", true);
            ret.put("type", model+"");
            moduleContext.success(ret, true);
        }catch (Exception e){
            e.printStackTrace();
        }
    }



    /**
     * 绑定服务
     */
    public void bindScannerService() {
        Intent intent = new Intent();
        // An explicit package and action identify the service; BIND_AUTO_CREATE starts it if it is
        // not running.
        intent.setPackage("com.sunmi.scanner");
        intent.setAction("com.sunmi.scanner.IScanInterface");
        getContext().bindService(intent, conn, Context.BIND_AUTO_CREATE);
    }

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_DATA_CODE_RECEIVED);
        // Registers on the module's context, for the scan-result action only.
        getContext().registerReceiver(receiver, filter);
    }

    private BroadcastReceiver receiver  = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String code = intent.getStringExtra(DATA);
            // Broadcasts without a non-empty data extra are ignored.
            if (code == null || code.isEmpty()) return;
            JSONObject ret=new JSONObject();
            try {
                ret.put("status", true);
                ret.put("value", code);
                // Each code is sent with status true and value; getValueContext is set by
                // jsmethod_registerReceiver.
                getValueContext.success(ret, false);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    };
}
