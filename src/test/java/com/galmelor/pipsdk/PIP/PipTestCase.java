/*
 * Base for the device tests: before each test it clears the manager singleton and the radio range,
 * enables the adapter, builds an activity and takes a new manager. The class is itself every SDK
 * listener and records each call as a string in events, which count and the waitFor helpers poll
 * while idling the main looper. Helpers put units in range, discover and connect; after each test
 * all connections are closed and it waits until disconnects catch up with connects.
 */
package com.galmelor.pipsdk.PIP;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.galmelor.pipsdk.stubs.PipUnit;
import com.galmelor.pipsdk.stubs.RemoteDevice;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** A fresh manager, Bluetooth on and an empty radio range for each test; connections closed after. */
@RunWith(RobolectricTestRunner.class)
public abstract class PipTestCase implements PipManagerListener, PipConnectionListener,
	PipControlListener, PipAnalyzerListener
{
	protected Activity activity;
	protected PipManager manager;
	/** Every listener call, as "name argument argument". */
	protected final List<String> events = new CopyOnWriteArrayList<String>();

	@Before
	public void setUpHost()
	{
		// Without this, getInstance would return the previous test's manager with its discoveries
		// and connections.
		ReflectionHelpers.setStaticField(PipManager.class, "instance", null);
		// The range list is static and shared by every test, so it is emptied here.
		RemoteDevice.inRange.clear();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		manager = PipManager.getInstance();
	}

	@After
	public void closeConnections() throws Exception
	{
		manager.closeAllConnections();
		waitFor(new Callable<Boolean>() {
			// Waits until there are at least as many disconnects as connects; with nothing
			// connected, 0 >= 0 passes at once.
			public Boolean call() { return count("onPipDisconnected") >= count("onPipConnected"); }
		});
	}

	protected PipUnit unitInRange(String address, String name)
	{
		PipUnit unit = new PipUnit(address, name);
		RemoteDevice.inRange.add(unit);
		return unit;
	}

	/** Initializes the manager and discovers the units in range. */
	protected void discover() throws Exception
	{
		manager.initialize(activity, this);
		manager.discoverPips();
		waitFor("onPipDiscoveryComplete 0");
	}

	protected Pip discovered(int index)
	{
		// Past the last discovery getDiscoveryAtIndex gives null, and reading pipID then throws
		// NullPointerException.
		return manager.getPip(manager.getDiscoveryAtIndex(index).pipID);
	}

	/** Connects the Pip with this test as its listeners and waits for the version reply. */
	protected Pip connect(final Pip pip) throws Exception
	{
		pip.setPipConnectionListener(this);
		pip.setPipControlListener(this);
		pip.setPipAnalyzerListener(this);
		// connect returning true only means the attempt started; the connected event is awaited
		// next.
		assertTrue(pip.connect());
		waitFor("onPipConnected 0 " + pip.getPipID());
		return pip;
	}

	protected int count(String prefix)
	{
		// Matches by prefix, so "onPipDisconnected" counts every Pip while "onPipDisconnected 0 7"
		// counts only unit 7 with status 0.
		int n = 0;
		for (String event : events)
			if (event.startsWith(prefix)) n++;
		return n;
	}

	protected void waitForCount(final String prefix, final int expected) throws Exception
	{
		waitFor(new Callable<Boolean>() {
			// Needs the exact count: overshooting it never matches, and the wait then fails at the
			// deadline.
			public Boolean call() { return count(prefix) == expected; }
		});
	}

	protected void waitFor(final String event) throws Exception
	{
		waitFor(new Callable<Boolean>() {
			// Needs the whole string, arguments included.
			public Boolean call() { return events.contains(event); }
		});
	}

	/** Idles the main looper, with short sleeps, until the condition holds or 10 s have passed. */
	protected void waitFor(Callable<Boolean> condition) throws Exception
	{
		long end = System.currentTimeMillis() + 10000;
		while (true)
		{
			// Runs the tasks queued on the main looper before each check; the sleep leaves time
			// for other threads between checks.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			// The failure message lists every event recorded, to show how far the exchange got.
			assertTrue("timed out; events " + events, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	private void record(String name, int... values)
	{
		StringBuilder event = new StringBuilder(name);
		// For example record("onPipConnected", 0, 7) adds "onPipConnected 0 7".
		for (int value : values) event.append(' ').append(value);
		events.add(event.toString());
	}

	public void onPipManagerReady() { record("onPipManagerReady"); }
	public void onPipDiscoveryComplete(int numDiscovered) { record("onPipDiscoveryComplete", numDiscovered); }
	public void onPipDiscovered() { record("onPipDiscovered"); }
	public void onPipsResumed(int status) { record("onPipsResumed", status); }
	public void onPipConnected(int status, int unitID) { record("onPipConnected", status, unitID); }
	public void onPipDisconnected(int status, int unitID) { record("onPipDisconnected", status, unitID); }
	public void onPipConnectionError(int status, int unitID) { record("onPipConnectionError", status, unitID); }
	public void onPipPaired(int status, int unitID) { record("onPipPaired", status, unitID); }
	public void onPipBatteryEvent(int event, int unitID) { record("onPipBatteryEvent", event, unitID); }
	public void onPipBatteryLevel(int level, int unitID) { record("onPipBatteryLevel", level, unitID); }
	public void onPipVersion(int event, int unitID) { record("onPipVersion", event, unitID); }
	public void onPipSetPin(int event, int unitID) { record("onPipSetPin", event, unitID); }
	public void onPipSetName(int event, int unitID) { record("onPipSetName", event, unitID); }
	public void onPipLinkStatus(int event, int unitID) { record("onPipLinkStatus", event, unitID); }
	public void onPipPing(int event, int unitID) { record("onPipPing", event, unitID); }
	public void onPipGetName(int event, int unitID) { record("onPipGetName", event, unitID); }
	public void onAnalyzerOutputEvent(int unitID, int changeLevel) { record("onAnalyzerOutputEvent", unitID, changeLevel); }
}
