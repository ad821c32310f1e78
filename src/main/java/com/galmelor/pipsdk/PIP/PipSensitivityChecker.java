/*
 * Watches a stream of samples to decide when a lower-sensitivity DAC level should raise
 * sensitivity, working internally in steps of eight DAC units. Samples go into a circular window,
 * and each update checks whether every sample in the window is below the floor for the current
 * step. When they are, the table gives the step to move to, and update reports whether that step
 * differs from the current one.
 */
package com.galmelor.pipsdk.PIP;

public class PipSensitivityChecker {
    private static final class Threshold {
        public int floor;
        public int level;

        public Threshold(int f, int l) {
            floor = f;
            level = l;
        }
    }

    // Indexed by current DAC level / 8: sample floor and the level to move to when all samples fall below it
    private static Threshold[] thresholds = {
        new Threshold(2366, 3),
        new Threshold(3326, 4),
        new Threshold(4073, 6),
        new Threshold(4706, 8),
        new Threshold(5268, 10),
        new Threshold(5762, 11),
        new Threshold(6227, 12),
        new Threshold(6657, 13),
        new Threshold(7065, 13),
        new Threshold(7449, 14),
        new Threshold(7806, 14),
        new Threshold(8150, 15),
        new Threshold(8486, 15),
        new Threshold(8807, 15),
        new Threshold(9115, 15),
        new Threshold(9413, 15),
    };

    /**
     * Both hold table indexes, not DAC units.
     */
    private int currentLevel = -1;
    private int targetLevel = -1;
    private int sampleWindow[] = null;
    private int windowIndex = 0;

    PipSensitivityChecker(int window_length) {
        sampleWindow = new int[window_length];
        reset();
    }

    public void setCurrentDacLevel(int level) {
        // For example, DAC level 24 maps to index 3. This must be called before update with a
        // level from 0 to 127, so the index stays within the 16 entries.
        currentLevel = (level / 8);
        reset();
    }

    public void reset() {
        windowIndex = 0;
        for(int i = 0; i < sampleWindow.length; i++)
            sampleWindow[i] = Integer.MAX_VALUE;
    }

    public boolean update(int sample) {
        boolean trigger = false;

        sampleWindow[windowIndex++] = sample;

        if (windowIndex >= sampleWindow.length)
            windowIndex = 0;

        int count = 0;
        for(int i = 0; i < sampleWindow.length; i++)
            if (sampleWindow[i] < thresholds[currentLevel].floor)
                count += 1;

        // For example, at index 3 with every sample below 4706, the target becomes 8 and this
        // returns true. At index 15 the target equals the current index, so it never triggers.
        if (count == sampleWindow.length) {
            targetLevel = thresholds[currentLevel].level;
            if (targetLevel != currentLevel) {
                trigger = true;
            }
        }

        return trigger;
    }

    public int getTargetDacLevel() {
        // For example, target 8 gives DAC level 64. Before any full-window match, this returns -8.
        return targetLevel << 3;
    }
}
