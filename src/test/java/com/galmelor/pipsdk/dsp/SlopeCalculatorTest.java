/*
 * Checks that SlopeCalculator's constructor rejects an even window of 4 and a negative one of -1
 * with IllegalArgumentException.
 */
package com.galmelor.pipsdk.dsp;

import org.junit.Test;

public class SlopeCalculatorTest
{
    @Test(expected = IllegalArgumentException.class)
    public void refusesAnEvenWindow()
    {
        new SlopeCalculator(4);
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesANonPositiveWindow()
    {
        new SlopeCalculator(-1);
    }
}
