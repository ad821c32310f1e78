/*
 * The host's part, not a test: it runs ExampleActivity under Robolectric with the stand-ins of
 * stubs/ (one Pip unit and one other device in range) and prints the example's log. It asserts
 * nothing, and its name keeps surefire's default run from picking it up:
 *     mvn -B -q test -Dtest=ExampleLauncher
 */
package com.galmelor.pipsdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.galmelor.pipsdk.stubs.PipUnit;
import com.galmelor.pipsdk.stubs.RemoteDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher
{
	@Test
	public void run() throws Exception
	{
		ShadowLog.stream = System.out;
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		PipUnit unit = new PipUnit("00:21:B5:12:34:56", "Pip");
		unit.version = "01.04.07";
		unit.batteryMillivolts = 3900;
		// skin conductance rises (stress), then falls (relaxation)
		int half = ExampleActivity.SAMPLES_TO_ANALYSE / 2;
		unit.samples = new int[2 * half];
		for (int i = 0; i < half; i++)
		{
			unit.samples[i] = 4000 + 25 * i;
			unit.samples[half + i] = 4000 + 25 * (half - i);
		}
		RemoteDevice.inRange.add(new RemoteDevice("11:22:33:44:55:66", "Headphones"));
		RemoteDevice.inRange.add(unit);

		ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		long end = System.currentTimeMillis() + 30000;
		while (!activity.isFinished() && System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
