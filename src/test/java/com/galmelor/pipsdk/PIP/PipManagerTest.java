package com.galmelor.pipsdk.PIP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PipManagerTest
{
    private Activity activity;

    @Before
    public void setUp()
    {
        ReflectionHelpers.setStaticField(PipManager.class, "instance", null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void initializePostsReadyAndRestoresStoredPips()
    {
        activity.getSharedPreferences("RegisteredPips", Context.MODE_PRIVATE).edit()
            .putString("REG_PIPS", "[[11,\"00:21:B5:00:00:01\",\"Pip A\"],[22,\"00:21:B5:00:00:02\",\"Pip B\"]]")
            .commit();
        final int[] ready = {0};
        PipManager.getInstance().initialize(activity, new PipManagerListener() {
            public void onPipManagerReady() { ready[0]++; }
            public void onPipDiscoveryComplete(int numDiscovered) {}
            public void onPipDiscovered() {}
            public void onPipsResumed(int status) {}
        });
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, ready[0]);
        PipManager manager = PipManager.getInstance();
        assertEquals(11, manager.getRegisteredPipInfo(0).pipID);
        assertEquals("00:21:B5:00:00:01", manager.getRegisteredPipInfo(0).btAddress);
        assertEquals("Pip B", manager.getRegisteredPipInfo(1).name);
        assertTrue(manager.getPip(22).isRegistered());
    }
}
