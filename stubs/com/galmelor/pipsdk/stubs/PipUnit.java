/*
 * Stand-in, not part of the SDK: a Pip sensor unit at the far end of the RFCOMM link. It reads the
 * frames that PipProtocolStream sends and answers in the same framing (0x01, command id, payload
 * with 0x01, 0x02 and 0x03 sent as 0x03 then the byte XOR 0xFF, 0x02; status 5 accepts).
 * Version, battery millivolts, link status and the sample series are its caller's values; it
 * keeps what the SDK sets (name, PIN, DAC level, ping) for its caller to read.
 */
package com.galmelor.pipsdk.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PipUnit extends RemoteDevice
{
	private static final int ACCEPTED = 5;
	/** Time between two streamed samples. */
	private static final long SAMPLE_PERIOD_MS = 5;

	/** "MM.mm.bb", two ASCII digits each. */
	public volatile String version = "00.00.00";
	public volatile int batteryMillivolts;
	public volatile int linkStatus;
	public volatile int[] samples = new int[0];

	public volatile String pin;
	public volatile int dacLevel = -1;
	public volatile boolean pingEnabled;

	private InputStream fromSdk;
	private OutputStream toSdk;
	private volatile boolean streaming;

	public PipUnit(String address, String name)
	{
		super(address, name);
	}

	/** Takes a new link and serves it on its own thread until the SDK closes it. */
	synchronized void attach(final InputStream in, OutputStream out)
	{
		fromSdk = in;
		toSdk = out;
		new Thread(new Runnable() {
			public void run() { serve(in); }
		}, "PipUnit " + address).start();
	}

	/** Raises a battery event of the unit's own (command 15). */
	public void sendBatteryEvent(int event) throws IOException
	{
		send(15, event);
	}

	private void serve(InputStream in)
	{
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		boolean escaped = false;
		try
		{
			for (int b = in.read(); b != -1; b = in.read())
			{
				if (escaped)
				{
					frame.write(b ^ 0xFF);
					escaped = false;
				}
				else if (b == 0x01)
					frame.reset();
				else if (b == 0x03)
					escaped = true;
				else if (b == 0x02 && frame.size() > 0)
					answer(frame.toByteArray());
				else
					frame.write(b);
			}
		}
		catch (IOException linkGone)
		{
		}
		streaming = false;
	}

	private void answer(byte[] command) throws IOException
	{
		int id = command[0];
		switch (id)
		{
		case 6:
			sendText(6, version, 1);
			break;
		case 7:
			pin = new String(command, 1, command.length - 1, "US-ASCII");
			send(7, ACCEPTED);
			break;
		case 8:
			int end = command.length;
			if (command[end - 1] == 0) end--;
			name = new String(command, 1, end - 1, "US-ASCII");
			send(8, ACCEPTED);
			break;
		case 10:
			dacLevel = command[1] & 0xFF;
			send(10, ACCEPTED);
			break;
		case 12:
			send(12, ACCEPTED);
			streaming = true;
			new Thread(new Runnable() {
				public void run() { stream(); }
			}, "PipUnit stream " + address).start();
			break;
		case 13:
			streaming = false;
			send(13, ACCEPTED);
			break;
		case 16:
			send(16, ACCEPTED, batteryMillivolts & 0xFF, (batteryMillivolts >> 8) & 0xFF);
			break;
		case 19:
			// Power off: the unit drops its ends of the link.
			streaming = false;
			synchronized (this)
			{
				toSdk.close();
				fromSdk.close();
			}
			break;
		case 21:
			sendText(21, name, 0);
			break;
		case 22:
			pingEnabled = command[1] != 0;
			send(22, ACCEPTED);
			break;
		case 23:
			send(23, ACCEPTED, linkStatus);
			break;
		default:
			break;
		}
	}

	private void stream()
	{
		try
		{
			for (int sample : samples)
			{
				if (!streaming)
					break;
				send(14, sample & 0xFF, (sample >> 8) & 0xFF);
				Thread.sleep(SAMPLE_PERIOD_MS);
			}
		}
		catch (Exception linkGone)
		{
		}
	}

	/** Answers ACCEPTED, the text's ASCII bytes, then that many zero bytes. */
	private void sendText(int id, String text, int zeros) throws IOException
	{
		byte[] bytes = text.getBytes("US-ASCII");
		int[] reply = new int[1 + bytes.length + zeros];
		reply[0] = ACCEPTED;
		for (int i = 0; i < bytes.length; i++) reply[i + 1] = bytes[i];
		send(id, reply);
	}

	private synchronized void send(int id, int... payload) throws IOException
	{
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(0x01);
		frame.write(id);
		for (int b : payload)
		{
			b &= 0xFF;
			if (b == 0x01 || b == 0x02 || b == 0x03)
			{
				frame.write(0x03);
				frame.write(b ^ 0xFF);
			}
			else
				frame.write(b);
		}
		frame.write(0x02);
		frame.writeTo(toSdk);
		toSdk.flush();
	}
}
