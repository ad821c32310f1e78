package com.galmelor.pipsdk.bluetooth;

/**  This is a subclass of the communicator that maintains raw data streams  */
public class StreamCommunicator extends Communicator
{
	public StreamCommunicator(boolean clientMode)
	{
		super(clientMode);
	}

	/**
	 * The base constructor calls this, so reader and sender exist before any handler is created.
	 */
	public void createComThreads() 
	{
    	reader = new StreamReader(this);    
    	sender = new StreamSender(this);
    }

	public void startStreaming()
	{
	}
	
	/**
	 * This gets at most 2048 bytes per call. The array is reused on the next read, so copy any
	 * data that must be kept.
	 */
	protected void receiveBytes(byte[] data, int length)
	{
	}

	public void stopStreaming()
	{
	}

}
