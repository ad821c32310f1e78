/*
 * Owns the reader and sender that run on separate threads over one connection, plus the handler
 * that opens it; subclasses fill reader and sender in createComThreads, which the constructor
 * calls before making the handler.
 */
package com.galmelor.pipsdk.bluetooth;

public abstract class Communicator
{
	public ConnectionHandler handler = null;

	protected Sender sender;
	protected Reader reader;

	public static Object lock = new Object();

	public Communicator(boolean isClient)
	{
		createComThreads();
		if (isClient)
		{
			handler = new ClientConnectionHandler(this);
		}
	}

	public void createComThreads()
	{
	}

	public void startCommunicating()
	{
		Thread cthread = new Thread(reader);
		cthread.start();
		cthread = new Thread(sender);
		cthread.start();
	}

	public boolean isChannelConnected()
	{
		if (handler != null)
		{
			return (handler.isConnected());
		}
		else
		{
			return false;
		}
	}

	public synchronized void closeCommunicator()
	{
		// Once the handler is idle, later calls return here; the close callback runs only after
		// both streams are null.
		if(handler != null && handler.isDisconnected()) return;
		if (handler != null)
		{
			handler.disconnect();
		}
		if (reader.datain == null && sender.dataout == null)
		{
			handler.closeConnectionComplete();
		}
	}
}
