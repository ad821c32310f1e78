/*
 * Stand-in, not part of the SDK: Robolectric's Bluetooth device, whose RFCOMM socket reaches the
 * PipUnit in range at its address. With no unit there, the socket's connect fails.
 */
package com.galmelor.pipsdk.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(BluetoothDevice.class)
public class ShadowRemoteDevice extends ShadowBluetoothDevice
{
	@RealObject
	private BluetoothDevice device;

	@Implementation
	protected BluetoothSocket createInsecureRfcommSocket(int channel) throws IOException
	{
		BluetoothSocket socket = reflector(DeviceReflector.class, device).createInsecureRfcommSocket(channel);
		ShadowBluetoothSocket link = Shadow.extract(socket);
		PipUnit unit = RemoteDevice.unitAt(device.getAddress());
		if (unit != null)
		{
			unit.attach(link.getOutputStreamSink(), link.getInputStreamFeeder());
		}
		else
		{
			// ShadowBluetoothSocket throws the connect exception only from a closed socket.
			link.setConnectException(new IOException("no Pip unit in range at " + device.getAddress()));
			socket.close();
		}
		return socket;
	}

	@ForType(BluetoothDevice.class)
	interface DeviceReflector
	{
		@Direct
		BluetoothSocket createInsecureRfcommSocket(int channel) throws IOException;
	}
}
