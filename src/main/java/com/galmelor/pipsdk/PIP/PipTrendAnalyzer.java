/*
 * Turns streamed samples into a stress or relaxation trend. Each processSample call updates a
 * windowed average and slope, marks the sample valid only if the last three samples all exceed
 * 1500, and turns the slope, scaled by the average, into a step: +1 for a falling signal, -1 or -2
 * for a rising one. Steps sum in trendAccumulator to raise relaxing or stressing events at
 * thresholds, and also move accumulatedTrend, which is kept within -1000..1000. Results go into
 * the outputs list at PipStandardAnalyzer ordinals; the SKIN_CONDUCTANCE slot is left for the
 * caller.
 */
package com.galmelor.pipsdk.PIP;

import com.galmelor.pipsdk.dsp.SlopeCalculator;
import com.galmelor.pipsdk.dsp.WindowedAverage;

import java.util.ArrayList;

final class PipTrendAnalyzer
{
    /**
     * Indexed by levelIndex, which stays 1 in this class, so relaxing needs a sum of 14 and
     * stressing a sum of -12.
     */
    private static final int[] POS_THRESHOLDS = { 10, 14, 20 };
    private static final int[] NEG_THRESHOLDS = { 14, 12, 8 };

    private float[] samples = { 0, 0, 0 };
    private int sampleIndex = 0;
    private int highCount = 0;
    private SlopeCalculator slopeCalculator = new SlopeCalculator(5);
    private double slope = 0.0;
    private WindowedAverage averager = new WindowedAverage(1);
    private int  levelIndex = 1;
    private int trendAccumulator = 0;
    private int currentEvent = PipAnalyzerListener.STRESS_TREND_CONSTANT;
    private int previousEvent = PipAnalyzerListener.STRESS_TREND_RELAXING;
    private int accumulatedTrend = 0;
    /**
     * True only when all three stored samples exceeded 1500 on the latest call.
     */
    private boolean valid = false; // output of high artifact detector

    // standard output list
    ArrayList<PipAnalyzerOutput> outputs = null;

    public PipTrendAnalyzer()
    {
        outputs = new ArrayList<PipAnalyzerOutput>();
        outputs.add(new PipAnalyzerOutput("CURRENT_TREND_EVENT"));
        outputs.add(new PipAnalyzerOutput("PREVIOUS_TREND_EVENT"));
        outputs.add(new PipAnalyzerOutput("ACCUMULATED_RELAXATION_TREND"));
        outputs.add(new PipAnalyzerOutput("SKIN_CONDUCTANCE"));
    }

    /**
     * accumulatedTrend, the events and valid are kept across reset.
     */
    protected final void reset()
    {
        slopeCalculator.reset();
        averager.reset();
        trendAccumulator = 0;
        for (int i = 0; i < samples.length; i++) samples[i] = 0;

        sampleIndex = 0;
        highCount = 0;
    }

    /**
     * Larger magnitudes divide steps more, so growth slows; for example a magnitude band of 5
     * returns 4.
     */
    private static int stepFor(int trend) {
        if (trend >= 0 && trend < 4) return 2;
        else if (trend >= 4 && trend < 6) return 4;
        else if (trend >= 6 && trend < 8) return 6;
        else if (trend == 8) return 8;
        else return 12;
    }

    protected final void processSample(int newSample)
    {
        final float average = averager.update(newSample);
        slopeCalculator.update(newSample);
        slope = slopeCalculator.getCurrentSlope();

        // highArtifact
        samples[sampleIndex++] = newSample;
        // Wraps so the three-slot array holds the latest three samples.
        sampleIndex %= samples.length;
        // check if artifact
        for (int i = 0; i < samples.length; i++)
            if (samples[i] > 1500) highCount++;
        // compute state and store
        if (highCount >= 3) {
            valid = true;
            // highCount is cleared in both branches, so each call counts only the current three
            // samples.
            highCount = 0;
        } else {
            valid = false;
            highCount = 0;
        }

        // derivativeCalculator
        int step = 0;
        if (valid) {
            float denom = average;
            // Floors the divisor at 6000 so low averages don't inflate the normalized slope.
            if (denom < 6000.0F) denom = 6000.0F;
            double deriv = slope / denom;

            // Changes beyond ±0.0814 give no step; for example slope -30 with average 8000 gives
            // -0.00375, so step 1.
            if (deriv < -0.000227864583 && deriv > -0.081380208333)
            {
                // negative slope
                step = 1;
            }
            else if (deriv > 0.000244140625 && deriv < 0.081380208333)
            {
                // positive slope
                if (deriv > 0.001627604167) step = -2;
                else step = -1;
            }
        }

        // EventDetector
        trendAccumulator += step;
        currentEvent = PipAnalyzerListener.STRESS_TREND_CONSTANT;
        // Reaching a threshold clears the sum, so each event needs a fresh run of steps.
        if (trendAccumulator >= POS_THRESHOLDS[levelIndex]) {
            trendAccumulator = 0;
            currentEvent = previousEvent = PipAnalyzerListener.STRESS_TREND_RELAXING;
        } else if (trendAccumulator <= -NEG_THRESHOLDS[levelIndex]) {
            trendAccumulator = 0;
            currentEvent = previousEvent = PipAnalyzerListener.STRESS_TREND_STRESSING;
        }

        // TrendAccumulator
        if (accumulatedTrend > 0) {
            if (step > 0) {
                // Example: accumulatedTrend 550 with step 1 gives stepFor(5) = 4, adding 25 to
                // reach 575.
                accumulatedTrend += step * 100 / stepFor(accumulatedTrend / 100);
            }
            else if (step < 0) accumulatedTrend += step * 100 / 2;
            else accumulatedTrend -= 10;
        } else { // accumulatedTrend <= 0
            if (step > 0) accumulatedTrend += step * 100 / 2;
            else if (step < 0) {
                // Example: -250 with step -2 gives stepFor(2) = 2, subtracting 100 to reach -350.
                accumulatedTrend += step * 100 / stepFor(-accumulatedTrend / 100);
            } else accumulatedTrend += 10;
        }
        // Clamps the running trend to -1000..1000.
        if (accumulatedTrend >= 1000) accumulatedTrend = 1000;
        else if (accumulatedTrend <= -1000) accumulatedTrend = -1000;

        // update outputs
        outputs.get(PipStandardAnalyzer.ACCUMULATED_TREND.ordinal()).outputValue =
            accumulatedTrend;
        outputs.get(PipStandardAnalyzer.CURRENT_TREND_EVENT.ordinal()).outputValue =
            currentEvent;
        outputs.get(PipStandardAnalyzer.PREVIOUS_TREND_EVENT.ordinal()).outputValue =
            previousEvent;
    }

    // state accessors
    public final ArrayList<PipAnalyzerOutput> getOutputs() {
        return outputs;
    }
    public final boolean isValid() { return valid; }
}
