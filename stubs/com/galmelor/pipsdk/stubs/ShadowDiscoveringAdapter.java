/*
 * Stand-in, not part of the SDK: Robolectric's Bluetooth adapter, whose discovery finds the
 * devices of RemoteDevice.inRange, as a real adapter reports them to the app.
 */
package com.galmelor.pipsdk.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@Implements(BluetoothAdapter.class)
public class ShadowDiscoveringAdapter extends ShadowBluetoothAdapter
{
	@Implementation
	@Override
	protected boolean startDiscovery()
	{
		boolean started = super.startDiscovery();
		Context context = RuntimeEnvironment.getApplication();
		for (RemoteDevice found : RemoteDevice.inRange)
		{
			BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(found.address);
			shadowOf(device).setName(found.name);
			context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		}
		context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		return started;
	}
}
