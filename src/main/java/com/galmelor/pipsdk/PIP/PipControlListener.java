package com.galmelor.pipsdk.PIP;

/* =================================================
 * PIPControlListener.
 * DeviceControl calls the listener with the event that has occurred
 * on the unit, the ID should match the ID of the Pip this listener
 * is registered on (using Pip.setPipControlListener).
 */
public interface PipControlListener {

	public static final int BATTERY_OK_EVENT = 2;
	public static final int BATTERY_CRITICAL_EVENT = 1;
	public static final int BATTERY_LOW_EVENT = 0;
	public static final int CHARGER_ATACHED_EVENT = 2;
	public static final int CHARGER_DETACHED_EVENT = 3;
	/**
	 * Pip passes this listener to its communicator, which makes these calls.
	 */
	void onPipBatteryEvent(int event, int unitID);
	void onPipBatteryLevel(int level, int unitID);
	void onPipVersion(int event, int unitID);
	void onPipSetPin(int event, int unitID);
	void onPipSetName(int event, int unitID);
	void onPipLinkStatus(int event, int unitID);
	void onPipPing(int event, int unitID);
	void onPipGetName(int event, int unitID);

}
