/*
 * Checks that a PipSensitivityChecker with a window of 3 and DAC level 0 returns false for two
 * samples of 1000 and true on the third.
 */
package com.galmelor.pipsdk.PIP;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PipSensitivityCheckerTest
{
    @Test
    public void triggersOnceTheWindowItIsGivenIsBelowTheFloor()
    {
        PipSensitivityChecker checker = new PipSensitivityChecker(3);
        checker.setCurrentDacLevel(0);
        assertFalse(checker.update(1000));
        assertFalse(checker.update(1000));
        assertTrue(checker.update(1000));
    }
}
