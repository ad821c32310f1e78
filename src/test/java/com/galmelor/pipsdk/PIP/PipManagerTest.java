/*
 * Checks PipManager's lifecycle against units placed in radio range: initialization restoring the
 * registered Pips stored as JSON in shared preferences, discovery reporting only Pip units and
 * each once, registration persisted across a new singleton, suspend and resume ordering, and
 * reset. Each test starts from PipTestCase's fresh manager and empty range, and waits on the
 * listener events it records.
 */
package com.galmelor.pipsdk.PIP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.galmelor.pipsdk.stubs.PipUnit;
import com.galmelor.pipsdk.stubs.RemoteDevice;

import org.json.JSONArray;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class PipManagerTest extends PipTestCase
{
    @Test
    public void initializePostsReadyAndRestoresStoredPips() throws Exception
    {
        // Each stored entry is an array of id, address and name under REG_PIPS; initialize is
        // expected to restore them in that order, so index 0 is id 11.
        activity.getSharedPreferences("RegisteredPips", Context.MODE_PRIVATE).edit()
            .putString("REG_PIPS", "[[11,\"00:21:B5:00:00:01\",\"Pip A\"],[22,\"00:21:B5:00:00:02\",\"Pip B\"]]")
            .commit();
        manager.initialize(activity, this);
        waitFor("onPipManagerReady");

        assertEquals(1, count("onPipManagerReady"));
        assertEquals(11, manager.getRegisteredPipInfo(0).pipID);
        assertEquals("00:21:B5:00:00:01", manager.getRegisteredPipInfo(0).btAddress);
        assertEquals("Pip B", manager.getRegisteredPipInfo(1).name);
        assertTrue(manager.getPip(22).isRegistered());
        // Checked right after the ready event, with no discovery run.
        assertTrue(manager.isBluetoothInitialized());
    }

    @Test
    public void discoveryFindsEachPipUnitOnceAndIgnoresOtherDevices() throws Exception
    {
        unitInRange("00:21:B5:00:00:01", "Pip A");
        unitInRange("00:21:B5:00:00:02", "Pip B");
        // A device that is not a Pip unit: three devices are in range, but only two discoveries
        // are expected.
        RemoteDevice.inRange.add(new RemoteDevice("11:22:33:44:55:66", "Phone"));
        discover();

        assertEquals(2, count("onPipDiscovered"));
        assertEquals(2, manager.getNumPipsDiscovered());
        assertEquals("Pip A", manager.getDiscoveryAtIndex(0).name);
        assertEquals("00:21:B5:00:00:02", manager.getDiscoveryAtIndex(1).btAddress);
        // An index past the last discovery gives null rather than throwing.
        assertEquals(null, manager.getDiscoveryAtIndex(2));

        // Cleared so that the counts below belong to the second discovery only.
        events.clear();
        manager.initialize(activity, this);
        manager.discoverPips();
        waitFor("onPipDiscoveryComplete 0");
        assertEquals(1, count("onPipDiscoveryComplete"));
        // Finding the same two units again raises no onPipDiscovered and leaves the count at 2, so
        // repeated finds are not added twice.
        assertEquals(0, count("onPipDiscovered"));
        assertEquals(2, manager.getNumPipsDiscovered());
        manager.cancelDiscovery();
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
    }

    private String stored()
    {
        // Gives "" when nothing is stored under the key, which is what unregisterAllPips is
        // expected to leave.
        return activity.getSharedPreferences("RegisteredPips", Context.MODE_PRIVATE).getString("REG_PIPS", "");
    }

    @Test
    public void registeredPipsAreKeptAcrossARestart() throws Exception
    {
        unitInRange("00:21:B5:00:00:01", "Pip A");
        unitInRange("00:21:B5:00:00:02", "Pip B");
        discover();
        int idA = manager.getDiscoveryAtIndex(0).pipID;
        int idB = manager.getDiscoveryAtIndex(1).pipID;
        manager.registerPip(idA);
        manager.registerPip(idB);
        // Registering idA again adds nothing: the count stays 2 and idB keeps index 1.
        manager.registerPip(idA);
        assertEquals(2, manager.getNumPipsRegistered());
        assertEquals(idB, manager.getRegisteredPipInfo(1).pipID);
        assertEquals(2, new JSONArray(stored()).length());

        // Clearing the static instance makes getInstance build a new manager, which can only know
        // these Pips from what registerPip stored.
        ReflectionHelpers.setStaticField(PipManager.class, "instance", null);
        manager = PipManager.getInstance();
        manager.initialize(activity, this);
        assertTrue(manager.isBluetoothInitialized());
        assertEquals(2, manager.getNumPipsRegistered());
        assertEquals("Pip A", manager.getRegisteredPipInfo(0).name);
        assertEquals(idB, manager.getRegisteredPipInfo(1).pipID);

        // Unregistering removes the Pip both from memory and from the store, and idB moves up to
        // index 0.
        manager.unregisterPip(idA);
        assertEquals(1, manager.getNumPipsRegistered());
        assertEquals(idB, manager.getRegisteredPipInfo(0).pipID);
        assertFalse(stored().contains("00:21:B5:00:00:01"));
        assertTrue(stored().contains("00:21:B5:00:00:02"));
        manager.unregisterAllPips();
        assertEquals(0, manager.getNumPipsRegistered());
        assertEquals("", stored());
    }

    @Test
    public void suspendDisconnectsAndResumeReconnectsInTurn() throws Exception
    {
        unitInRange("00:21:B5:00:00:01", "Pip A");
        unitInRange("00:21:B5:00:00:02", "Pip B");
        discover();
        Pip a = connect(discovered(0));
        Pip b = connect(discovered(1));

        manager.suspend();
        // suspend closes each of the two connections.
        waitForCount("onPipDisconnected", 2);
        events.clear();
        manager.resume();
        waitFor("onPipsResumed 0");
        int connectedA = events.indexOf("onPipConnected 0 " + a.getPipID());
        int connectedB = events.indexOf("onPipConnected 0 " + b.getPipID());
        // resume reconnects in discovery order, A before B, and reports onPipsResumed only after
        // both are connected.
        assertTrue(0 <= connectedA && connectedA < connectedB && connectedB < events.indexOf("onPipsResumed 0"));
        assertTrue(a.isConnected() && b.isConnected());
    }

    @Test
    public void resumeClosesEveryConnectionWhenAUnitHasLeft() throws Exception
    {
        unitInRange("00:21:B5:00:00:01", "Pip A");
        PipUnit leaving = unitInRange("00:21:B5:00:00:02", "Pip B");
        discover();
        Pip a = connect(discovered(0));
        Pip b = connect(discovered(1));

        manager.suspend();
        waitForCount("onPipDisconnected", 2);
        RemoteDevice.inRange.remove(leaving);
        manager.resume();
        waitFor("onPipsResumed 0");
        // Two disconnects came from suspend; a third, with neither Pip connected and no connection
        // error raised, shows resume closing A's connection again once B cannot be reached.
        waitForCount("onPipDisconnected", 3);
        assertFalse(a.isConnected() || b.isConnected());
        assertEquals(0, count("onPipConnectionError"));
    }

    @Test
    public void resetClosesConnectionsAndForgetsDiscoveredPips() throws Exception
    {
        unitInRange("00:21:B5:00:00:01", "Pip A");
        unitInRange("00:21:B5:00:00:02", "Pip B");
        discover();
        // Only B is registered, so reset is expected to keep B while dropping every discovery.
        manager.registerPip(manager.getDiscoveryAtIndex(1).pipID);
        connect(discovered(0));
        connect(discovered(1));

        manager.resetManager();
        // Both connections close, registered or not.
        waitForCount("onPipDisconnected", 2);
        assertEquals(0, manager.getNumPipsDiscovered());
        assertEquals(null, manager.getDiscoveryAtIndex(0));
        assertEquals(1, manager.getNumPipsRegistered());
        assertEquals("Pip B", manager.getRegisteredPipInfo(0).name);
    }
}
