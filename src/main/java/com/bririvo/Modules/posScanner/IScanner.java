/*
 * Declares the scanner contract: connection check, starting to listen, closing, and setting a
 * receive listener.
 */
package com.bririvo.Modules.posScanner;

public interface IScanner
{
	/***
	 * 返回扫描是否已连接
	 * @return 返回是否已连接
	 */
	public boolean isConnected();
	public void startListen() throws Exception;	
	public void close();
	public void setOnReceiveListener(Scanner_Bluetooth.OnScannerListener listener);
}
