/*
 * Detects saturation by keeping the latest windowSize samples in a circular array and reporting
 * saturated only when every stored sample is at or above a threshold derived from DAC level and
 * battery voltage. setSaturationLevel sets that threshold, update adds a sample and rechecks the
 * whole window, and reset zeroes the window.
 */
package com.galmelor.pipsdk.PIP;

/**
 * Tracks whether every sample in a sliding window is at or above the saturation threshold
 */

public class PipSaturationChecker
{
    private int[] samples = null;
    private int writeIndex = 0;
    private int threshold = 0;
    boolean saturated = false;

    private final double batteryScale = 14.21600;
    private final double dacScale = 1644.352;
    private final double offset = 8333.586;
    private final double margin = 0.85;

    public PipSaturationChecker(int windowSize) {
        samples = new int[windowSize];
    }

    public void setSaturationLevel(int dacLevel, int batteryVoltage) {
        // Example: battery 3400 and DAC 120 give (48334.4 - (24665.28 + 8333.586)) × 0.85 ≈ 13035.
        threshold = (int)((batteryScale * batteryVoltage -
            (dacScale * (dacLevel / 8.0) + offset)) * margin);
    }

    public void reset() {
        saturated = false;
        // With a positive threshold, a full window of new samples is needed after reset before
        // saturation can be reported again.
        for (int i = 0; i < samples.length; i++) samples[i] = 0;
    }

    public boolean update(int sample) {
        // writeIndex wraps to 0, so the oldest sample is overwritten.
        samples[writeIndex++] = sample;
        if (writeIndex >= samples.length) writeIndex = 0;

        boolean tmp = true; // state = saturated
        for (int i = 0; i < samples.length; i++) {
            if (samples[i] < threshold) {
                tmp = false; // not saturated anymore
                break;
            }
        }
        saturated = tmp;
        return saturated;
    }

    public boolean getIsSaturated() { return saturated; }
}
