/*
 * Runs on its own thread: takes the socket's input stream, calls readerLoop then sleeps 250 ms for
 * as long as the channel is connected, and on any exit closes the stream and asks the communicator
 * to close.
 */
package com.galmelor.pipsdk.bluetooth;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.InputStream;

public abstract class Reader implements Runnable
{
	public Communicator		com	= null;
	public InputStream		datain			= null;
	
	BufferedInputStream bufferedIn=null;

	public Reader(Communicator newCommunicator)
	{
		super();
		com = newCommunicator;
	}

	public void readerLoop() throws Exception
	{
		
	}

	public void run()
	{
		try
		{
			datain = com.handler.streamConnection.getInputStream();
			bufferedIn=new BufferedInputStream(datain);
			while (com.isChannelConnected())
			{
				readerLoop();
				try
				{
					Thread.sleep(250);
				}
				catch (Exception e)
				{
					Log.e("Reader","Reader thread sleep exception");
				}
			}
		}
		catch (Exception ex)
		{
			Log.e("Reader","Reader Exception " + ex.toString()+":"+ex.getMessage());
		}
		catch (Error e)
		{
		}
		finally
		{
			if (datain != null)
			{
				try
				{
					datain.close();
				}
				catch (Exception eeie)
				{
				}
			}
			// Nulled on every path, since closeCommunicator treats a null datain as this side
			// having finished.
			datain = null;
			com.closeCommunicator();
		}
	}
}
