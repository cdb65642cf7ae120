/*
 * Device stand-in: the Sunmi scan service and its scan head, which are another app's service and a
 * device on the machine. The example host and the tests bind it through Robolectric. scan() reads the
 * barcode placed under the head, if any, and broadcasts it as the service does.
 */
package com.sunmi.scanner;

import android.content.Context;
import android.content.Intent;

public class ScanServiceStandIn extends IScanInterface.Stub {
	public static final String ACTION_DATA_CODE_RECEIVED = "com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED";

	private final Context mContext;
	private final int mModel;
	private String mCode;
	/** Whether the head is scanning: set by scan(), cleared by stop(). */
	public boolean scanning;

	public ScanServiceStandIn(Context context, int model) {
		mContext = context;
		mModel = model;
	}

	/** Places a barcode under the scan head: the next scan() reads it. */
	public void place(String code) {
		mCode = code;
	}

	@Override
	public void scan() {
		scanning = true;
		if (mCode != null) {
			Intent intent = new Intent(ACTION_DATA_CODE_RECEIVED);
			intent.putExtra("data", mCode);
			mCode = null;
			mContext.sendBroadcast(intent);
		}
	}

	@Override
	public void stop() {
		scanning = false;
	}

	@Override
	public int getScannerModel() {
		return mModel;
	}
}
