/*
 * Runs on its own thread: takes the socket's output stream and calls sendLoop with no pause of its
 * own while connected; on exit or error it closes and nulls dataout and asks the communicator to
 * close.
 */
package com.galmelor.pipsdk.bluetooth;

import java.io.OutputStream;

public abstract class Sender implements Runnable
{
	public Communicator	com	= null;
	public OutputStream	dataout			= null;

	public Sender(Communicator newCommunicator)
	{
		super();
		com = newCommunicator;
	}

	public void sendLoop() throws Exception
	{

	}

	public void reset()
	{

	}

	public void run()
	{
		try
		{
			dataout = com.handler.streamConnection.getOutputStream();
			while (com.isChannelConnected())
			{
				sendLoop();
			}
			reset();
		}
		catch (Exception e)
		{
		}
		finally
		{
			try
			{
				dataout.close();
			}
			catch (Exception e)
			{
			}
			dataout = null;
			com.closeCommunicator();
		}
	}
}
