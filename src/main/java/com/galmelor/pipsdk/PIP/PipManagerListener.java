package com.galmelor.pipsdk.PIP;

/* =================================================
 * PipManagerListener.
 * Listens for bluetooth events raised from PipManager
 */
public interface PipManagerListener {
	
	/**
	 * Called on the main thread through PipManager's handler.
	 */
	public abstract void onPipManagerReady();
	/**
	 * Receives the status that postEvent sends, which is always 0.
	 */
	public abstract void onPipDiscoveryComplete(int numDiscovered);
	public abstract void onPipDiscovered();
	public abstract void onPipsResumed(int status);
}
