package com.galmelor.pipsdk.PIP;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.galmelor.pipsdk.bluetooth.ClientConnectionHandler;
import com.galmelor.pipsdk.bluetooth.ConnectionHandler;
import com.galmelor.pipsdk.bluetooth.ConnectionListener;

import java.util.ArrayList;

/* =================================================
 * Pip.java:
 * Base class for the Pip:  Exposes all methods
 * for a client to interact with the Pip.
 * Connections made through the Pip use methods present
 * on the PipProtocolStream class.
 */
public class Pip{
		
	/* =================================================
	 * Members
	 */	
	PipInfo info;
	/**
	 * Created in the constructor and never reassigned in this class, so the null checks below only
	 * see a communicator that exists.
	 */
	private PipProtocolStream communicator = null;
	//Event calls from Pip
	private PipConnectionListener connectionListener = null;
	private PipControlListener controlListener = null;
	private PipAnalyzerListener analyzerListener = null;
	private ConnectionEventHandler channelListener = null;
	//PIP State flags
	private boolean registered = false;
	private int registeredIndex = -1;
	private boolean initialized = false;
	private boolean discovered = false;
	private int discoveredIndex = -1;
	private boolean paired = false;
	//Used to send events from the communicator class to the client thread
	private Handler eventHandler;
	//If this Pip is resumed from a sleep state
	private boolean resumingConnection = false; 
	
	//Used to send a keepalive signal
	private CountDownTimer keepAliveTimer;

	/* =================================================
	 * Constructor
	 */
	protected Pip(PipInfo d){
		// The stream takes the ID from d before initialize copies d into info, so it keeps this ID
		// even if initialize later changes info.pipID.
		communicator = new PipProtocolStream(d.pipID);
		channelListener = new ConnectionEventHandler();
		// Channel events reach this Pip only through channelListener, so it must be set before any
		// connect() call.
		communicator.handler.setConnectionListener(channelListener);
		initialize(d);
		//Set the keep alive timer (uses the battery call, which does nothing if not connected)
		keepAliveTimer = new CountDownTimer(5000, 5000) 
		{
		     public void onTick(long millisUntilFinished) {}
		     // Fires every 5000 ms. After each finish it requests the battery level and restarts
		     // itself, until connectionClosed cancels it.
		     public void onFinish() { 
		    	requestBatteryLevel();
		        this.start(); 
		     }
		};
		//Define pip connection events
		eventHandler =  new Handler(Looper.getMainLooper()){
			// Runs on the main looper, so PipConnectionListener callbacks arrive on the UI thread
			// whatever thread raised the connection event.
			@Override
			public void handleMessage(final Message inputMessage){
				Bundle msgBundle = inputMessage.getData();
				// Decodes the ConnectionEvent ordinal that ConnectionEventHandler put in the
				// bundle. An int outside the enum range would throw here.
				ConnectionEvent evType = ConnectionEvent.values()[msgBundle.getInt("connection")];
				int status = msgBundle.getInt("status");
				int pipID = msgBundle.getInt("pipID");

				switch(evType)
				{
				case CC_ON_CONNECT:
					connectionListener.onPipConnected(status, pipID);
					break;			
				case CC_ON_DISCONNECT:
					connectionListener.onPipDisconnected(status, pipID);
					break;
				case CC_ON_CONNECTION_ERROR:
					connectionListener.onPipConnectionError(status, pipID);
					break;
				}
			};
		};
	}
	
	/* =================================================
	 * Pip state methods
	 */
	public void initialize(PipInfo d)
	{		
		// The first call copies d. Later calls overwrite the fields in place, so the PipInfo
		// object that PipManager hands out stays current.
		if(info == null)
			info = new PipInfo(d);
		else
		{
			info.btAddress = d.btAddress;
			info.name = d.name;
			info.pipID = d.pipID;
		}
		initialized = true;
	}

	public boolean isRegistered() { return registered; }
	public boolean isDiscovered() { return discovered; }
	protected final void markUnregistered() { registeredIndex = -1; registered = false; }
	protected final void markRegistered(int index) { registeredIndex = index; registered = true;}
	protected final void markDiscovered(int index) { discoveredIndex = index; discovered = true; }
	public int getRegisteredIndex() { return registeredIndex; }
	public int getDiscoveredIndex() { return discoveredIndex; }
	public boolean isInitialized() { return initialized; };

	/* =================================================
	 * Methods
	 */
	// Return the ID
	public int getPipID() { return info.pipID; }

	//Returns the Bluetooth mac address
	public String getBTAddress() { 
		// Returns null until initialize has run, and again after a failed connection clears the
		// initialized flag.
		if(!initialized)
			return null;

		return info.btAddress; }
	
	// request get name
	public boolean requestGetName()
	{
		if(!isConnected())
			return false;
		
		communicator.requestName(this);
		
		return true;
	}
	
	//Support function, sets the name in the info object
	protected final void setName(String n){ info.name = n;}
	//Returns this units name
	public String getName() { return info.name; }
	//returns allowed characters
	public static String getAllowedNameChars() {return " -_.@!;:'+$%^&*<>.?,()[]=0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";}

	//Sets this units name
	public boolean requestSetName(String n)
	{
		// n must not be null. Surrounding whitespace is dropped before the checks, and an
		// all-blank name is rejected.
		String trimmedName = n.trim();
		
		if (trimmedName.length() == 0)
			return false;
		
		if(!isConnected())
			return false;
		
		boolean isValid = true;
		// Every character must belong to the same set that getAllowedNameChars returns, or nothing
		// is sent.
		for(int i = 0; i < trimmedName.length(); i++)
		{
			if(!getAllowedNameChars().contains(""+trimmedName.charAt(i)))
			{
				isValid = false;
				break;
			}
		}
		if(!isValid)
			return false;
		
		String outputName = trimmedName;
		// Longer names are cut to 15 characters. For example, a 20-character name sends only its
		// first 15.
		if(trimmedName.length() > 15)
			outputName =  trimmedName.substring(0, 15);
		return communicator.setName(outputName, this);
	}
	
	//Sets the pin code for this unit
	public boolean requestSetPin(String p)
	{
		if(!isConnected())
			return false;
		
		return communicator.setPin(p);
	}

	
	//	Request (any) Battery level update
	public boolean requestBatteryLevel()
	{
		if(!isConnected())
			return false;
		
		communicator.requestBatteryLevel();
		return true;
	}

	// Request to power off the PiP
	public boolean requestPowerOff()
	{
		if(!isConnected())
			return false;
		
		communicator.requestPowerOff();
		return true;
	}

	//Returns the battery level of the unit
	public int getBatteryLevel()
	{ 
		//Only if the communicator has been created
		if(communicator != null)	
			return communicator.getBatteryLevel();
		// Without a communicator the level reads as 0.
		return 0;
	}

	//Request the version of the unit
	public boolean requestVersion()
	{
		if(!isConnected())
			return false;
		
		communicator.requestVersion();
		return true;
	}

	// Return the version of the unit
	public String getVersion()
	{
		if(communicator != null)
			return communicator.getVersionString();
		return null;
		
	}
	
	//Request the current pin communication status
	public boolean requestLinkStatus()
	{
		if(!isConnected())
			return false;
		
		communicator.requestLinkStatus();
		return true;
	}
	
	//Returns the link status flag
	public int getLinkStatus()
	{ 
		//Only if the communicator has been created
		if(communicator != null)	
			return communicator.getLinkStatus();
		
		return 0;
	}

	//Requests a ping to make the pip flash (ie, tell the user the pip is among others)
	public boolean requestPing(boolean s)
	{
		if(!isConnected())
			return false;
		
		communicator.setPingEnabled(s);
		return true;
	}

	/* =================================================
	 * Listeners
	 */
	public void setPipConnectionListener(PipConnectionListener cl){ connectionListener = cl; }
	/**
	 * The listener is also handed to the communicator, which is what delivers the control events.
	 */
	public void setPipControlListener(PipControlListener l){ controlListener = l; if(communicator != null) communicator.setControlListener(l);}
	public void setPipAnalyzerListener(PipAnalyzerListener l){analyzerListener = l; if(communicator != null) communicator.setAnalyzerListener(l);}

	/* =================================================
	 * Get Analyzer output data
	 */
	public int getNumAnalyzerOutputs(){ return PipStandardAnalyzer.NUM_OUTPUTS.ordinal(); }
	//Returns the data from all analyzer outputs
	public ArrayList<PipAnalyzerOutput> getAnalyzerOutput() 
	{ 
		return communicator.getAnalyzerOutputs(); 
	}
	
	/* =================================================
	 * Start the PIP streaming the data from its electrodes,
	 * If this is called when streaming is on, nothing happens.
	 */
	public void startStreaming()
	{
		//Only if the communicator has been created
		if(communicator != null)
			communicator.startStreaming();
	}
	//Same functionality but to stop streaming
	public void stopStreaming()
	{
		//Only if the communicator has been created
		if(communicator != null)
			communicator.stopStreaming();
	}
	//Is data from the PIP streaming
	public boolean isStreaming()
	{
		//Only if the communicator has been created
		if(communicator != null)
			return communicator.isStreamActive();
		
		return false;
	}
	
	//Is the PIP active?
	public boolean isActive()
	{
		if(communicator != null)
			return communicator.refreshReadyState();
		
		return false;
	}	

	/* =================================================
	 * Bluetooth
	 */
	//Connects to the unit
	public boolean connect(boolean resumed)
	{
		// When true, the connection result goes to PipManager's resume sequence. On failure, this
		// replaces the connection error event.
		resumingConnection = resumed;
		return connect();
	}
	//Connects to the unit
	public boolean connect()
	{
		// A Pip marked uninitialized after a failed connection cannot reconnect until initialize
		// is called again.
		if(!isInitialized())
			return false;	
		
		( (ClientConnectionHandler)communicator.handler).setClientAddress(info.btAddress);
		// The client address is set on the handler first. Any exception from the attempt is
		// reported as false.
		try
		{
			if(communicator.handler.connect())
				return true;
			else 
				return false;
		}
		catch(Exception e)
		{
			return false;
		}
	}
	
	//Disconnects from the unit
	public void disconnect() 
	{ 
		if(communicator != null)
			communicator.closeCommunicator();
	}
	//Returns true if the unit is connected
	public boolean isConnected()
	{
		//Only if the communicator has been created
		if(communicator != null)
		{
			return communicator.isChannelConnected();
		}
		return false;
	}

	/**
	 * Connection events posted to the client thread
	 */
	private enum ConnectionEvent{
		/**
		 * These ordinals travel in the message bundle and are decoded in eventHandler.
		 */
		CC_ON_CONNECT,
		CC_ON_DISCONNECT,
		CC_ON_CONNECTION_ERROR,
	}

	private final class ConnectionEventHandler implements ConnectionListener
	{

		@Override
		public void connectionFailed(ConnectionHandler c, int mode) 
		{
			// With no connection listener set, neither the error event nor the resume callback is
			// made.
			if(connectionListener != null){
				if(!resumingConnection)
				{
					Bundle b = new Bundle();
					b.putInt("connection", ConnectionEvent.CC_ON_CONNECTION_ERROR.ordinal());
					b.putInt("status", 0);
					b.putInt("pipID", info.pipID);
					Message msg = eventHandler.obtainMessage();
					msg.setData(b);
					eventHandler.sendMessage(msg);
				}
				else
				{
					// Status -1 tells PipManager the resume failed. It then closes every
					// connection and ends the resume sequence.
					PipManager.getInstance().PipResumed(info.pipID,-1);
					resumingConnection = false;
				}
			}

			//Mark this pip as no longer initialized
			Pip.this.initialized = false;
		}
		@Override
		public void connectionClosed(ConnectionHandler c) 
		{
			// Stops the keepalive cycle, which connectionMade starts again.
			keepAliveTimer.cancel();
			//Post the connection event to the listener
			if(connectionListener != null)
			{
				Bundle b = new Bundle();
				b.putInt("connection", ConnectionEvent.CC_ON_DISCONNECT.ordinal());
				b.putInt("status", 0);
				b.putInt("pipID", info.pipID);
				Message msg = eventHandler.obtainMessage();
				msg.setData(b);
				eventHandler.sendMessage(msg);
			}
		}

		@Override
		public void connectionMade(ConnectionHandler c) 
		{
			/* =================================================
			 * Request the pip version information once the connection is made.
			 */
			Pip.this.requestVersion();
			// Starts the 5000 ms keepalive cycle for this connection.
			keepAliveTimer.start();
			if(connectionListener != null)
			{
				Bundle b = new Bundle();
				b.putInt("connection", ConnectionEvent.CC_ON_CONNECT.ordinal());
				b.putInt("status", 0);
				b.putInt("pipID", info.pipID);
				Message msg = eventHandler.obtainMessage();
				msg.setData(b);
				eventHandler.sendMessage(msg);	
				// Status 0 lets PipManager go on to the next queued Pip.
				if(resumingConnection)
				{
					PipManager.getInstance().PipResumed(info.pipID,0);
					resumingConnection = false;
				}
			}
		}

	}
}
