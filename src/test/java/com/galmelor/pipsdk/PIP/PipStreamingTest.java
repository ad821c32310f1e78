/*
 * Streams sample series from a PipUnit through a connected Pip and checks the analyzer outputs:
 * trend direction and accumulated sign for rising and falling series, the active flag, and the DAC
 * level the SDK sets after saturated samples. stream waits for one analyzer event per sample, so
 * outputs read afterwards reflect the whole series.
 */
package com.galmelor.pipsdk.PIP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galmelor.pipsdk.stubs.PipUnit;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.Test;

public class PipStreamingTest extends PipTestCase
{
    private PipUnit unit;
    private Pip pip;

    private static int[] series(int first, int step, int length)
    {
        int[] samples = new int[length];
        for (int i = 0; i < length; i++) samples[i] = first + i * step;
        return samples;
    }

    private void connectUnit() throws Exception
    {
        unit = unitInRange("00:21:B5:00:00:01", "Pip A");
        discover();
        pip = connect(discovered(0));
    }

    /** Streams the unit's series and waits for one analyzer event per sample. */
    private void stream(int[] samples) throws Exception
    {
        unit.samples = samples;
        // Adds to the events already recorded, because they accumulate over several streams within
        // one test.
        int expected = count("onAnalyzerOutputEvent") + samples.length;
        pip.startStreaming();
        waitForCount("onAnalyzerOutputEvent", expected);
        assertTrue(pip.isStreaming());
    }

    private void stopStreaming() throws Exception
    {
        pip.stopStreaming();
        // The stop is answered later, so this polls until the Pip reports it is no longer
        // streaming.
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return !pip.isStreaming(); }
        });
    }

    private double output(PipStandardAnalyzer which)
    {
        // The output list is indexed by PipStandardAnalyzer ordinal.
        return pip.getAnalyzerOutput().get(which.ordinal()).outputValue;
    }

    @Test
    public void streamsAndAnalysesTheTrend() throws Exception
    {
        connectUnit();
        // 60 samples rising by 20, from 3000 to 4180.
        stream(series(3000, 20, 60));
        assertTrue(events.contains("onAnalyzerOutputEvent " + pip.getPipID() + " 0"));
        assertEquals(PipAnalyzerListener.STRESS_TREND_STRESSING, (int) output(PipStandardAnalyzer.PREVIOUS_TREND_EVENT));
        assertTrue(output(PipStandardAnalyzer.ACCUMULATED_TREND) < 0);
        ArrayList<PipAnalyzerOutput> outputs = pip.getAnalyzerOutput();
        assertEquals(pip.getNumAnalyzerOutputs(), outputs.size());
        assertTrue(output(PipStandardAnalyzer.SKIN_CONDUCTANCE) > 0);
        assertTrue(pip.isActive());
        stopStreaming();

        // 120 samples falling by 20, from 9000 to 6620, after the rising series left the trend
        // stressing.
        stream(series(9000, -20, 120));
        assertEquals(PipAnalyzerListener.STRESS_TREND_RELAXING, (int) output(PipStandardAnalyzer.PREVIOUS_TREND_EVENT));
        assertTrue(output(PipStandardAnalyzer.ACCUMULATED_TREND) > 0);
        stopStreaming();
        assertFalse(pip.isActive());
    }

    @Test
    public void samplesAtOrUnder1500LeaveItInactive() throws Exception
    {
        connectUnit();
        // Ten samples of exactly 1500: the boundary itself does not make the Pip active.
        stream(series(1500, 0, 10));
        assertFalse(pip.isActive());
    }

    @Test
    public void tenSaturatedSamplesLowerTheDacLevelBy8() throws Exception
    {
        connectUnit();
        stream(series(14000, 0, 10));
        // The unit records the DAC level the SDK sends it; after ten samples of 14000 that level
        // is expected to be 112.
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return unit.dacLevel == 112; }
        });
    }
}
