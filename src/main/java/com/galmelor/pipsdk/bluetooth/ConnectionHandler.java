/*
 * Base for connection handlers: holds the communicator, the listener for connection events and the
 * Bluetooth socket that the reader and sender read from and write to. Its default methods do
 * nothing and report neither connected nor disconnected, so subclasses override them.
 */
package com.galmelor.pipsdk.bluetooth;

import android.bluetooth.BluetoothSocket;

public abstract class ConnectionHandler
{
	/**
	 * Static, so every handler instance shares this one lock object.
	 */
	public static Object lock = new Object();
	public Communicator communicator = null;
	// listener obj
	public ConnectionListener listener = null;
	public BluetoothSocket streamConnection = null;
	
	public ConnectionHandler(Communicator newCommunicator)
	{
		communicator = newCommunicator;
	}

	public ConnectionHandler(Communicator newCommunicator, ConnectionListener newListener)
	{
		communicator = newCommunicator;
		listener = newListener;
	}
	
	/**  This method sets the ConnectionListener to be used to receive connection-related events.  */
	public void setConnectionListener(ConnectionListener newListener)
	{
		listener = newListener;
	}
	
	public boolean connect()
	{
		return false;
	}

	public void disconnect()
	{
	}

	public void closeConnectionComplete()
	{
	}

	public boolean isDisconnected()
	{
		return false;
	}

	public boolean isConnected()
	{
		return false;
	}
}
