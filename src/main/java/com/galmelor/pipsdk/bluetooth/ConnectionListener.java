/*
 * Callbacks a handler fires when a connection is made, closed or fails, with one of the two
 * constants as failure code.
 */
package com.galmelor.pipsdk.bluetooth;

public interface ConnectionListener
{
	public final static int CONNECTION_ATTEMPT_FAIL_GENERAL = 0;
	public final static int CONNECTION_ATTEMPT_FAIL_TIMEOUT = 1;

	public void connectionMade(ConnectionHandler gh);

	public void connectionClosed(ConnectionHandler gh);

	public void connectionFailed(ConnectionHandler gh, int failCode);
}
