/*
 * Queues outgoing chunks from any thread and writes them on the sender thread. sendByteArray
 * appends under the object's lock; sendLoop swaps the queue into the copy buffers, then writes
 * each chunk byte by byte with a flush after each one, so callers are not held up while writing.
 */
package com.galmelor.pipsdk.bluetooth;

/**  Sender for raw sending of data on a stream.  */
public class StreamSender extends Sender
{
	byte[] pendingData = new byte[1024];
	int[] pendingLengths = new int[128];
	int pendingLength=0;
	int pendingCount=0;

	byte[] copyData = new byte[1024];
	int[] copyLengths = new int[128];
	int copyLength=0;
	int copyCount=0;
	
	public StreamSender(StreamCommunicator newCommunicator)
	{
		super(newCommunicator);
	}

	public synchronized void sendByteArray(byte[] b, int len)
	{
		// Between sends the queued total must stay within 1024 bytes and 128 chunks, or this copy
		// or the next index throws.
		System.arraycopy(b, 0, pendingData, pendingLength, len);
		pendingLengths[pendingCount] = len;
		pendingLength += len;
		pendingCount++;
	}

	public synchronized void copyBuffers()
	{
		System.arraycopy(pendingData,0,copyData,0,pendingLength);
		System.arraycopy(pendingLengths,0,copyLengths,0,pendingCount);
		copyLength=pendingLength;
		copyCount=pendingCount;
		pendingLength=0;
		pendingCount=0;
	}
	
	public synchronized void reset()
	{
		pendingLength=0;
		pendingCount=0;
	}

	public void sendLoop() throws Exception
	{
		if (pendingCount>0)
		{
			copyBuffers();
			int offs=0;		
			for(int i=0;i<copyCount;i++)
			{
				for(int j=0;j<copyLengths[i];j++)
				{
					dataout.write(copyData[offs++]);
				}
				dataout.flush();
			}
		}
		else
		{
			Thread.sleep(250);
		}
	}
}
