/*
 * Exercises one connected Pip against a PipUnit: the version read at connection, disconnect, the
 * error for an unreachable unit, reads of battery, link status and name, an unasked battery event,
 * and the set-name, set-pin, ping and power-off requests. Each request returns true when it is
 * sent, and its answer comes back as a listener event carrying the Pip's id, which the tests wait
 * for through PipTestCase.
 */
package com.galmelor.pipsdk.PIP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galmelor.pipsdk.stubs.PipUnit;
import com.galmelor.pipsdk.stubs.RemoteDevice;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;

public class PipTest extends PipTestCase
{
    @Test
    public void connectRequestsVersionAndDisconnectCloses() throws Exception
    {
        PipUnit unit = unitInRange("00:21:B5:00:00:01", "Pip A");
        unit.version = "01.02.03";
        discover();
        final Pip pip = connect(discovered(0));
        // The unit answers "01.02.03" and getVersion is expected to give "1.2.3", each field
        // without its leading zero.
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return "1.2.3".equals(pip.getVersion()); }
        });

        pip.disconnect();
        waitFor("onPipDisconnected 0 " + pip.getPipID());
        assertFalse(pip.isConnected());
    }

    @Test
    public void unreachableUnitGivesConnectionError() throws Exception
    {
        unitInRange("00:21:B5:00:00:01", "Pip A");
        discover();
        Pip pip = discovered(0);
        // The Pip stays known from discovery, but no unit is left to answer at its address.
        RemoteDevice.inRange.clear();
        pip.setPipConnectionListener(this);
        pip.connect();
        waitFor("onPipConnectionError 0 " + pip.getPipID());
        // Once the connection has failed, a second connect also returns false.
        assertFalse(pip.connect());
    }

    @Test
    public void readsTheUnitWithThePipsId() throws Exception
    {
        PipUnit unit = unitInRange("00:21:B5:00:00:01", "Pip A");
        unit.batteryMillivolts = 3700;
        unit.linkStatus = 1;
        discover();
        Pip pip = connect(discovered(0));
        int id = pip.getPipID();
        // Renamed after connecting, so getName can only match it through the requestGetName reply.
        unit.name = "Renamed Pip";

        assertTrue(pip.requestBatteryLevel());
        waitFor("onPipBatteryLevel 0 " + id);
        assertEquals(3700, pip.getBatteryLevel());
        assertTrue(pip.requestLinkStatus());
        waitFor("onPipLinkStatus 0 " + id);
        assertEquals(1, pip.getLinkStatus());
        assertTrue(pip.requestGetName());
        waitFor("onPipGetName 0 " + id);
        assertEquals("Renamed Pip", pip.getName());
        // Sent by the unit unasked; the event value arrives as the first listener argument.
        unit.sendBatteryEvent(PipControlListener.BATTERY_CRITICAL_EVENT);
        waitFor("onPipBatteryEvent " + PipControlListener.BATTERY_CRITICAL_EVENT + " " + id);
    }

    @Test
    public void changesTheUnitAndPowersItOff() throws Exception
    {
        PipUnit unit = unitInRange("00:21:B5:00:00:01", "Pip A");
        discover();
        Pip pip = connect(discovered(0));
        int id = pip.getPipID();

        // Surrounding spaces are trimmed, so the unit stores "Desk Pip".
        assertTrue(pip.requestSetName("  Desk Pip  "));
        waitFor("onPipSetName 0 " + id);
        assertEquals("Desk Pip", unit.name);
        assertTrue(pip.requestSetPin("4321"));
        waitFor("onPipSetPin 0 " + id);
        assertEquals("4321", unit.pin);
        assertTrue(pip.requestPing(true));
        waitFor("onPipPing 0 " + id);
        assertTrue(unit.pingEnabled);

        assertTrue(pip.requestPowerOff());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // the 5 s keep-alive's battery request finds the link gone
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
                return count("onPipDisconnected") == 1;
            }
        });
        assertFalse(pip.isConnected());
    }

    @Test
    public void setNameCutsLongNamesAndRefusesBadOnes() throws Exception
    {
        PipUnit unit = unitInRange("00:21:B5:00:00:01", "Pip A");
        discover();
        Pip pip = connect(discovered(0));

        // 20 characters are cut to the first 15: "A name of twent".
        assertTrue(pip.requestSetName("A name of twenty chr"));
        waitFor("onPipSetName 0 " + pip.getPipID());
        assertEquals("A name of twent", unit.name);

        // A blank name and one containing '/' are refused with false, and nothing is sent.
        assertFalse(pip.requestSetName("   "));
        assertFalse(pip.requestSetName("Bad/Name"));
        // replies come in order: a name sent above would be answered before this PIN
        assertTrue(pip.requestSetPin("1111"));
        waitFor("onPipSetPin 0 " + pip.getPipID());
        assertEquals(1, count("onPipSetName"));
        assertEquals("A name of twent", unit.name);

        pip.disconnect();
        waitFor("onPipDisconnected 0 " + pip.getPipID());
        // After disconnecting, both requests return false and the unit keeps the PIN "1111" set
        // above.
        assertFalse(pip.requestSetName("Desk Pip"));
        assertFalse(pip.requestSetPin("2222"));
        assertEquals("1111", unit.pin);
    }
}
