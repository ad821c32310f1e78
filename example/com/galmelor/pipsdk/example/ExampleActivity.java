/*
 * Drives one Pip through a whole session: onCreate initializes the manager singleton with this
 * activity as its listener, readiness starts discovery, and discovery completion registers and
 * connects the first unit found, with this activity as that Pip's connection, control and analyzer
 * listener. On connection it asks for battery and name and starts streaming. Each analyzer event
 * counts a sample, and at SAMPLES_TO_ANALYSE the stream is stopped and the battery asked again,
 * whose reply then disconnects. finished is set when no unit is found, on disconnection or on a
 * connection error, and a host polls it through isFinished.
 */
package com.galmelor.pipsdk.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.galmelor.pipsdk.PIP.Pip;
import com.galmelor.pipsdk.PIP.PipAnalyzerListener;
import com.galmelor.pipsdk.PIP.PipAnalyzerOutput;
import com.galmelor.pipsdk.PIP.PipConnectionListener;
import com.galmelor.pipsdk.PIP.PipControlListener;
import com.galmelor.pipsdk.PIP.PipInfo;
import com.galmelor.pipsdk.PIP.PipManager;
import com.galmelor.pipsdk.PIP.PipManagerListener;

/**
 * An app's use of the SDK: discover, register and connect the first Pip found, read it, stream
 * and analyse its samples, then stop and disconnect.
 */
public class ExampleActivity extends Activity implements PipManagerListener, PipConnectionListener,
	PipControlListener, PipAnalyzerListener
{
	/**
	 * Number of analyzer events after which the stream is stopped; ExampleLauncher also sizes its
	 * unit's sample series from it.
	 */
	public static final int SAMPLES_TO_ANALYSE = 200;
	private static final String TAG = "PipExample";

	private PipManager manager;
	/**
	 * Set only in onPipDiscoveryComplete; the device callbacks read it, and they reach this
	 * activity only through the listeners set on it there.
	 */
	private Pip pip;
	/**
	 * Analyzer events since streaming started: at 25, 50 and so on the outputs are logged, and at
	 * SAMPLES_TO_ANALYSE the stop is sent.
	 */
	private int samples = 0;
	/**
	 * Set when the stop is sent, so that only the battery reply asked after it leads to a
	 * disconnect, not the one asked at connection.
	 */
	private boolean stopped = false;
	/**
	 * Nothing clears it once set.
	 */
	private boolean finished = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		manager = PipManager.getInstance();
		// The activity serves both as the context and as the manager listener; onPipManagerReady
		// follows.
		manager.initialize(this, this);
	}

	public boolean isFinished() { return finished; }

	public void onPipManagerReady()
	{
		Log.i(TAG, "Manager ready, discovering Pips");
		// Results arrive through onPipDiscovered and then onPipDiscoveryComplete.
		manager.discoverPips();
	}

	public void onPipDiscovered()
	{
		Log.i(TAG, "Pip discovered");
	}

	public void onPipDiscoveryComplete(int status)
	{
		Log.i(TAG, "Discovery complete: " + manager.getNumPipsDiscovered() + " Pip(s)");
		// With no unit found there is nothing at index 0 to connect, so the session ends here.
		if (manager.getNumPipsDiscovered() == 0)
		{
			finished = true;
			return;
		}
		PipInfo info = manager.getDiscoveryAtIndex(0);
		manager.registerPip(info.pipID);
		Log.i(TAG, "Registered " + info.name + " (" + info.btAddress + "), connecting");
		pip = manager.getPip(info.pipID);
		// Listeners are set before connect so that onPipConnected and every later reply reach this
		// activity.
		pip.setPipConnectionListener(this);
		pip.setPipControlListener(this);
		pip.setPipAnalyzerListener(this);
		pip.connect();
	}

	public void onPipsResumed(int status) {}

	public void onPipConnected(int status, int unitID)
	{
		// The SDK asks the version itself once connected: onPipVersion brings it.
		Log.i(TAG, "Pip " + unitID + " connected, streaming");
		// stopped is still false here, so this reply is only logged.
		pip.requestBatteryLevel();
		pip.requestGetName();
		pip.startStreaming();
	}

	public void onPipDisconnected(int status, int unitID)
	{
		Log.i(TAG, "Pip " + unitID + " disconnected");
		finished = true;
	}

	public void onPipConnectionError(int status, int unitID)
	{
		Log.e(TAG, "Pip " + unitID + " could not be reached");
		finished = true;
	}

	public void onPipPaired(int status, int unitID) {}

	public void onPipVersion(int event, int unitID) { Log.i(TAG, "Version " + pip.getVersion()); }

	public void onPipBatteryLevel(int event, int unitID)
	{
		Log.i(TAG, "Battery " + pip.getBatteryLevel() + " mV");
		// The last reply: the stop was answered before it.
		if (stopped)
			pip.disconnect();
	}

	public void onPipGetName(int event, int unitID) { Log.i(TAG, "Name " + pip.getName()); }

	public void onPipBatteryEvent(int event, int unitID) { Log.i(TAG, "Battery event " + event); }

	public void onPipSetPin(int event, int unitID) {}

	public void onPipSetName(int event, int unitID) {}

	public void onPipLinkStatus(int event, int unitID) {}

	public void onPipPing(int event, int unitID) {}

	public void onAnalyzerOutputEvent(int unitID, int changeLevel)
	{
		samples++;
		// Logs every 25th event: over 200 samples that is 8 lines.
		if (samples % 25 == 0)
		{
			StringBuilder line = new StringBuilder("Sample " + samples + ":");
			for (PipAnalyzerOutput output : pip.getAnalyzerOutput())
				line.append(' ').append(output.outputName).append('=').append(output.outputValue);
			Log.i(TAG, line.toString());
		}
		// Compared with == so the stop is sent once; events that arrive after it push the count
		// past 200 and do not repeat it.
		if (samples == SAMPLES_TO_ANALYSE)
		{
			Log.i(TAG, "Stopping the stream");
			stopped = true;
			pip.stopStreaming();
			// This request's reply comes after the stop's, and with stopped set, onPipBatteryLevel
			// disconnects.
			pip.requestBatteryLevel();
		}
	}
}
