package com.galmelor.pipsdk.PIP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.galmelor.pipsdk.stubs.PipUnit;
import com.galmelor.pipsdk.stubs.RemoteDevice;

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
        RemoteDevice.inRange.clear();
        pip.setPipConnectionListener(this);
        pip.connect();
        waitFor("onPipConnectionError 0 " + pip.getPipID());
        assertFalse(pip.connect());
    }
}
