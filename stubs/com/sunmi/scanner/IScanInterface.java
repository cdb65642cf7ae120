/*
 * Stand-in for the interface of the Sunmi scan service, a service of another app on the device. It is
 * shaped as AIDL makes it, with the methods that the module calls; only a binder in the same process
 * is resolved (the stand-in service), as no remote proxy is written.
 */
package com.sunmi.scanner;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IScanInterface extends IInterface {
	String DESCRIPTOR = "com.sunmi.scanner.IScanInterface";

	/** Triggers the scan head. */
	void scan() throws RemoteException;

	/** Stops the scan head. */
	void stop() throws RemoteException;

	int getScannerModel() throws RemoteException;

	abstract class Stub extends Binder implements IScanInterface {
		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IScanInterface asInterface(IBinder obj) {
			return obj == null ? null : (IScanInterface) obj.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
