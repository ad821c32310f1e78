package com.galmelor.pipsdk.PIP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.galmelor.pipsdk.stubs.RemoteDevice;

import org.junit.Test;

public class PipManagerTest extends PipTestCase
{
    @Test
    public void initializePostsReadyAndRestoresStoredPips() throws Exception
    {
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
    }

    @Test
    public void discoveryFindsEachPipUnitOnceAndIgnoresOtherDevices() throws Exception
    {
        unitInRange("00:21:B5:00:00:01", "Pip A");
        unitInRange("00:21:B5:00:00:02", "Pip B");
        RemoteDevice.inRange.add(new RemoteDevice("11:22:33:44:55:66", "Phone"));
        discover();

        assertEquals(2, count("onPipDiscovered"));
        assertEquals(2, manager.getNumPipsDiscovered());
        assertEquals("Pip A", manager.getDiscoveryAtIndex(0).name);
        assertEquals("00:21:B5:00:00:02", manager.getDiscoveryAtIndex(1).btAddress);
        assertEquals(null, manager.getDiscoveryAtIndex(2));

        events.clear();
        manager.discoverPips();
        waitFor("onPipDiscoveryComplete 0");
        assertEquals(0, count("onPipDiscovered"));
        assertEquals(2, manager.getNumPipsDiscovered());
        manager.cancelDiscovery();
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
    }
}
