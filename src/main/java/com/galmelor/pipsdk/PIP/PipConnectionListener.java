package com.galmelor.pipsdk.PIP;

/**
 * PIPConnectionListener.
 * An interface which defines the methods used to notify 
 * an implementer of the connection status of a particular unit.
 */
public interface PipConnectionListener 
{
	/**
	 * Pip calls these on the main thread with status 0 and its own pipID.
	 */
	public abstract void onPipConnected(int status, int unitID);
	public abstract void onPipDisconnected(int status, int unitID);
	public abstract void onPipConnectionError(int status, int unitID);
	public abstract void onPipPaired(int status, int unitID);
	

}
