/*
 * Opens an outgoing Bluetooth RFCOMM link to one device address on a thread of its own, then
 * starts the communicator's reader and sender threads and tells the listener. connect() moves the
 * state from 0 to 1 and starts run(), which sets it to 2 on success or back to 0 on failure.
 * disconnect() closes the socket and marks a connected handler 3, and closeConnectionComplete()
 * returns it to 0. setClientAddress must be called before connect().
 */
package com.galmelor.pipsdk.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;

public class ClientConnectionHandler extends ConnectionHandler implements Runnable
{
	//connector state :: 0 not connected, 1 connecting, 2 connected, 3 disconnecting
	public volatile int connectorState = 0;
	boolean retryEnabled=true;
	private String url = null;
	private String clientAddress = null;
	
	private ClientConnectionHandler self=null;
	
	Thread thread=null;

	public ClientConnectionHandler(Communicator newCommunicator)
	{
		super(newCommunicator);
		self=this;
	}

	public void setClientAddress(String tempAddress)
	{
		clientAddress = tempAddress;
	}

	@Override
	public boolean connect()
	{
		// Only an idle handler starts a thread; a call while connecting, connected or
		// disconnecting returns false and changes nothing.
		if (connectorState == 0)
		{
			connectorState = 1;
			thread = new Thread(this);
			// Reset on every connect so each new attempt gets its own single retry.
			retryEnabled = true;
			thread.start();
			return true;
		}
		else
		{
			return false;
		}
	}

	public void run()
	{
		boolean connectionMade = false;
		while (!connectionMade)
		{
			try
			{
				// This is the static ConnectionHandler lock, not Communicator.lock, so it is
				// shared by all handlers.
				synchronized(lock)
				{
					final BluetoothDevice bluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(clientAddress);
					streamConnection = (BluetoothSocket) bluetoothDevice.getClass().getMethod("createInsecureRfcommSocket", new Class[] { int.class }).invoke(bluetoothDevice, 1);
					streamConnection.connect();
					connectorState = 2;
					connectionMade=true;
					// The reader and sender start only after connect() succeeds, because they
					// fetch the socket's streams at once.
					communicator.startCommunicating();
					if (listener != null)
					{
						listener.connectionMade(this);
					}
				}
			}
			catch (IOException ioe)
			{
				// The failed socket is closed before the retry replaces it.
				try { streamConnection.close(); } catch (IOException e) {}
				// one retry after the first failed connection attempt
				if(retryEnabled)
				{
					retryEnabled=false; 
				}
				else
				{
					// On the second IOException the state drops back to 0, so connect() can be
					// called again.
					connectorState = 0;
					if (listener != null)
					{
						listener.connectionFailed(this, ConnectionListener.CONNECTION_ATTEMPT_FAIL_GENERAL);
					}
					return;
				}
			}
			catch (Exception ioe)
			{
				// Any other failure, such as an invalid address or a failed reflective call, is
				// reported at once with no retry.
				connectorState = 0;
				if (listener != null)
				{
					listener.connectionFailed(this, ConnectionListener.CONNECTION_ATTEMPT_FAIL_GENERAL);
				}
				return;
			}
			catch (Error ioe)
			{
				connectorState = 0;
				if (listener != null)
				{
					listener.connectionFailed(this, ConnectionListener.CONNECTION_ATTEMPT_FAIL_GENERAL);
				}
				return;
			}
		}
	}

	@Override
	public void disconnect()
	{
		try 
		{
			streamConnection.close();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		// Only a connected handler moves to 3; it stays there until closeConnectionComplete() sets
		// 0.
		if(connectorState == 2)
		{
			connectorState = 3;
		}
	}

	@Override
	public void closeConnectionComplete()
	{
		connectorState = 0;
		if (listener != null)
		{
			listener.connectionClosed(this);
		}
	}

	@Override
	public boolean isDisconnected()
	{
		if(connectorState==0)
			return true;
		else
	        return false;
	}

	@Override
	public boolean isConnected()
	{
		if(connectorState==2)
			return true;
		else
	        return false;
	}
}
