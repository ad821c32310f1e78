/*
 * Stand-in, not part of the SDK: a Bluetooth device in radio range of the host that Robolectric
 * plays. Its caller (a test or the example) sets its address and name and puts it in range;
 * ShadowDiscoveringAdapter finds it, ShadowRemoteDevice links to it when it is a PipUnit.
 */
package com.galmelor.pipsdk.stubs;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RemoteDevice
{
	/** The devices in radio range, in the order that discovery finds them. */
	public static final List<RemoteDevice> inRange = new CopyOnWriteArrayList<RemoteDevice>();

	public final String address;
	public volatile String name;

	public RemoteDevice(String address, String name)
	{
		this.address = address;
		this.name = name;
	}

	/** The Pip unit in range at this address, or null. */
	static PipUnit unitAt(String address)
	{
		for (RemoteDevice device : inRange)
		{
			if (device instanceof PipUnit && device.address.equals(address))
				return (PipUnit) device;
		}
		return null;
	}
}
