package com.galmelor.pipsdk.PIP;

/* =================================================
 * PIPAnalyzerListener.
 * Device calls the listener with the event that has occurred
 * on the unit.  Note - the event/type is based on the analyzer
 * which the PIP is running.
 */
public interface PipAnalyzerListener {

	/**
	 * Trend values a listener can compare against changeLevel.
	 */
	public static final int STRESS_TREND_CONSTANT = 0;
	public static final int STRESS_TREND_RELAXING = 1;
	public static final int STRESS_TREND_STRESSING = 2;
	
	/* =================================================
	 * PIP information.  Called when new analyzer output information
	 * is returned from the PIP.  If the data is for the standard
	 * analyzer changeLevel represents the change in stress from the
	 * last value.
	 */
	void onAnalyzerOutputEvent(int unitID, int changeLevel);

}
