package com.galmelor.pipsdk.PIP;

/* =================================================
 * PIPAnalyzerOutput.
 * Stores a value and the name of that analyzer output
*/
public class PipAnalyzerOutput
{
	public String outputName = "";
	/**
	 * Stays at -1.0 until a value is set.
	 */
	public double outputValue = -1.0f;
	
	/* =================================================
	 * Default constructor.  
	 */
	PipAnalyzerOutput(String on)
	{
		outputName = on;
		outputValue = -1.0f;

	}
}
