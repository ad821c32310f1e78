/*
 * Feeds PipTrendAnalyzer a falling series until the accumulated trend reaches 300, then checks
 * that one more step adds exactly 50, as it did below 300.
 */
package com.galmelor.pipsdk.PIP;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PipTrendAnalyzerTest
{
    @Test
    public void relaxingStepBetween300And399AddsTheSameAsJustBelow()
    {
        PipTrendAnalyzer analyzer = new PipTrendAnalyzer();
        PipAnalyzerOutput trend = analyzer.getOutputs().get(PipStandardAnalyzer.ACCUMULATED_TREND.ordinal());
        // a falling series relaxes: each sample is a step of +1, worth 50 up to 299
        int sample = 9000;
        while (trend.outputValue < 300)
            analyzer.processSample(sample -= 20);
        // The first value at or above 300, taken before the step under test.
        double inBand = trend.outputValue;
        analyzer.processSample(sample -= 20);
        assertEquals(inBand + 50, trend.outputValue, 0);
    }
}
