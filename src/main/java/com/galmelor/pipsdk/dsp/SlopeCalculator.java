/*
 * Keeps the last N samples in a ring buffer and returns their least-squares slope per sample,
 * using offsets centred on the middle sample.
 */
package com.galmelor.pipsdk.dsp;

public class SlopeCalculator {
	int samples[] = null;
	int writeIndex = 0;
	int offset = 0;
	int denominator = 0;
	
	public SlopeCalculator(int sampleWindowLength)
	{
		if((sampleWindowLength % 2) == 0 || sampleWindowLength <= 0)
		{
			throw new IllegalArgumentException("sampleWindowLength must be positive, odd");
		}
		// Offsets run from -N/2 to N/2; for N=5 they are -2 to 2 and the denominator is
		// 4+1+0+1+4=10.
		offset = -(sampleWindowLength/2);
		int offsetval = offset;
		for(int i=0;i<sampleWindowLength;i++)
		{
			denominator += offsetval*offsetval;
			offsetval++;
		}
		samples = new int[sampleWindowLength];
	}
	
	public void update(int sample)
	{
		samples[writeIndex++] = sample;
		if(writeIndex >= samples.length)
		{
			writeIndex = 0;
		}
	}
	
	public void reset()
	{
		writeIndex = 0;
		for(int i=0;i<samples.length;i++)
		{
			samples[i] = 0;
		}
	}
	
	public double getCurrentSlope()
	{
		double average = 0;
		for(int i=0;i<samples.length;i++)
		{
			average += samples[i];
		}
		average = average / samples.length;
		double numerator = 0;
		int curoffset = offset;
		// writeIndex holds the oldest sample, so the oldest is paired with the most negative
		// offset; slots not yet written count as 0.
		int currentIndex = writeIndex;
		for(int i=0;i<samples.length;i++)
		{
			numerator += curoffset*(samples[currentIndex] - average);
			currentIndex++;
			if(currentIndex >= samples.length) {currentIndex = 0;}
			curoffset ++;
		}
		return (numerator / denominator);
	}
}
