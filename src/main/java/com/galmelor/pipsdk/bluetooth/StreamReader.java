/*
 * Each pass reads whatever the buffered stream has ready, at most 2048 bytes, under
 * Communicator.lock, then passes it to receiveBytes outside the lock.
 */
package com.galmelor.pipsdk.bluetooth;

/**
 * Reader for raw stream access.
 */
public class StreamReader extends Reader
{
	final int bufferSize = 2048;
	byte []buffer=new byte[bufferSize];

	public StreamReader(StreamCommunicator newCommunicator)
	{
		super(newCommunicator);
	}

	@Override
	public void readerLoop() throws Exception
	{
		int bytesAvailable=0,bytesToSkip=0;
		synchronized (Communicator.lock) 
		{
			bytesAvailable=bufferedIn.available();
			// The oldest bytes are kept and the newer rest skipped; for 3000 bytes available, 2048
			// are read and 952 skipped.
			if(bytesAvailable >= bufferSize)
			{
				bytesToSkip=bytesAvailable-bufferSize;
				bytesAvailable=bufferSize;
			}
			
			if(bytesAvailable>0)
			{
				bufferedIn.read(buffer,0,bytesAvailable);
			}
			
			if(bytesToSkip > 0)
			{
				bufferedIn.skip(bytesToSkip);
			}
		}
		if(bytesAvailable>0)
			((StreamCommunicator)com).receiveBytes(buffer,bytesAvailable);
	}

}
