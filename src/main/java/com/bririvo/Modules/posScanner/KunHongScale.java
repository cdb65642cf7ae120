/*
 * Connects by address to a Bluetooth serial scale and streams weight readings to a listener.
 * Open() closes any earlier socket, connects an RFCOMM socket and starts a background thread. That
 * thread reads frames made of '=' followed by seven bytes of reversed weight text, parses them and
 * reports only changed values. The m_Socket field ties the pieces together: close() nulls it,
 * which ends the reader loop. Each reader closes the connection only while it is still the current
 * one. Listener calls run on the reader thread, not the UI thread.
 */
package com.bririvo.Modules.posScanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.util.Log;

import java.io.InputStream;
import java.util.UUID;

public class KunHongScale
{	
	public interface OnScaleListener
	{
		void OnReceiveWeight(Object Sender, double weight);
	}
	
    String m_BluetoothAddr;
	BluetoothDevice m_Device;
	BluetoothSocket m_Socket;
	
	/**
	 * The well-known Serial Port Profile UUID, used to open the RFCOMM channel.
	 */
	private UUID SerialPortServiceClass_UUID =UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	
	public KunHongScale(String bluetoothAddr)
	{
		m_BluetoothAddr=bluetoothAddr;	
		BluetoothAdapter bluetoothAdapter =BluetoothAdapter.getDefaultAdapter();
		// Only looks up the device object; no connection is made until Open().
		m_Device = bluetoothAdapter.getRemoteDevice(m_BluetoothAddr); //得到这个地址的远程设备
	}
	
	OnScaleListener m_listener;
	
	public void SetWeightListener(OnScaleListener listener)
	{
		m_listener=listener;
	}
	
	public void Open() throws Exception
	{
		// Clears any existing socket first, so the previous reader loop sees a changed m_Socket
		// and stops.
		close();
		connectDevice(m_Device);
	}
	
	private void connectDevice(BluetoothDevice device) throws Exception
    {
        // From API 10 on, an insecure socket is used, which skips authentication and encryption on
        // the link.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1)
        {
        	m_Socket= device.createInsecureRfcommSocketToServiceRecord(SerialPortServiceClass_UUID);
        }
        else
        {
        	m_Socket= device.createRfcommSocketToServiceRecord(SerialPortServiceClass_UUID);
        }

        try
		{
        	m_Socket.connect();
        }
        catch (Exception ex)
		{
        	// A failed connect nulls m_Socket and closes the socket before rethrowing, so no
        	// reader thread is started.
        	close();
        	throw ex;
		}
        
        new Thread(runForReceive).start();
    }
	
	Runnable runForReceive = new Runnable()
	{
		@Override
		public void run()
		{
			InputStream is=null;
			// Captures the socket this thread serves, so it can tell when a later Open() has
			// replaced m_Socket.
			BluetoothSocket socket=m_Socket;
			byte[] bs=new byte[7];
			int position=0;			
			// Starts at 0, so a first reading of exactly 0 is never reported.
			double lastWeight=0;
			byte[] b1=new byte[1];
			while(m_Socket!=null)
			{
				try
				{
					if (is == null)
						is = socket.getInputStream();					
					
					// 以 '=' 开头，后跟 7 字节逆序的重量文本
					is.read(b1);
					if(b1[0]==0x3d)
					{
						do
						{
							// Reads one byte at a time until seven are collected; at end of stream
							// read returns -1, arraycopy then throws, and the catch ends the loop.
							int len=is.read(b1);
							System.arraycopy(b1, 0, bs, position, len);
							position+=len;
						} while(position!=7);
						
						position=0;
													
						String ws=new String(bs,"UTF-8");						
						StringBuffer sb = new StringBuffer(ws);  
						// Example: received bytes "05.2100" reverse to "0012.50", which parses to
						// 12.5; text that is not a number throws and closes the connection.
						ws=sb.reverse().toString();								
						double weight=Double.parseDouble(ws);
						
						// Repeated identical readings are suppressed; only a change reaches the
						// listener.
						if(weight!=lastWeight)
						{
							lastWeight=weight;
							Log.e("电子秤",lastWeight+"");
							
							if(m_listener!=null)
							    m_listener.OnReceiveWeight(KunHongScale.this, weight);
						}						
					}
				}
				catch (Exception ex)
				{
					// Only this thread's own connection is closed, not one that a later Open() made.
					if(m_Socket==socket)
					{
						close();
				        ex.printStackTrace();
					}
					break;
				}
			}
		}		
	};
	
	public void close()
	{
		try
		{
			// Nulling the field before closing makes the reader loop's condition false, and
			// closing the socket unblocks a pending read with an exception.
			if (m_Socket != null)
			{
				BluetoothSocket socket=m_Socket;
				m_Socket=null;
				socket.close();
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
