/*
 * Moving average of the last winlen values, recomputed by summing the whole window on each update;
 * until winlen values arrive, zeros in unfilled slots pull the average down.
 */
package com.galmelor.pipsdk.dsp;

public class WindowedAverage
{
	int window[] = null;
	int index = 0;
	float average=0.0f;
	
	public WindowedAverage(int winlen)
	{
		window = new int[winlen];
	}
	
	public float update(int val)
	{
		window[index++] = val;
		if(index >= window.length)
		{
			index = 0;
		}
		int totalvals = 0;
		for(int i=0;i<window.length;i++)
		{
			totalvals += window[i];
		}
		average = ((float)totalvals) / window.length;
		return average;
	}
	
	public void reset()
	{
		for(int i=0;i<window.length;i++)
		{
			window[i] = 0;
		}
		average = 0.0f;
	}
	
	public float getAverage()
	{
		return average;
	}
}
