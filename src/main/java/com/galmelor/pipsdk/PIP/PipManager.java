package com.galmelor.pipsdk.PIP;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/* =================================================
 * PIPManager
 * PIPManager listens for bluetooth intents (discovery, pairing)
 * from the OS, it then raises events to registered listeners.
 * (A singleton - call getInstance)
 */
public class PipManager
{
	/* =================================================
	 * PIP and state info
	 */
	//The number of pips discovered
	private int numDiscovered = 0;
	/**
	 * Set from the stored list by loadRegisteredPips, then changed by registerPip, unregisterPip
	 * and unregisterAllPips.
	 */
	private int numRegistered = 0;
	private int maximumPips = 10;
	//The list of discovered pips
	private ArrayList< Pip> pips;
	//The list of pips which were connected before shutdown
	private ArrayList<Integer> pipsToResume;
	//Flag noting the state of bluetooth initialization
	private boolean bluetoothInitialized = false;
	//The single instance of this class
	private static PipManager instance = null;
		
	
	/* =================================================
	 * Android bluetooth data
	 */
	//The application context which we're listening for events on (it outlives the activity)
	private Context context;
	//The default adapter for this object
	private BluetoothAdapter bluetoothAdapter;
	//The address prefix shared by all Pip bluetooth devices
	private final String bluetoothOui = "00:21:B5";
	//The object which is notified by events from the manager
	private PipManagerListener discoveryListener = null;
	//Used to send events from the manager to the client thread
	private Handler eventHandler;

	
	/* =================================================
	 * Static Constructor.  Get an instance of this class
	 */
	public static PipManager getInstance(){
		// Created on the first call. Every caller then shares this one manager.
		if(instance == null)
			instance = new PipManager();
		return instance;
	}
	
	/* =================================================
	 * Constructor
	 */
	private PipManager() {
		pips = new ArrayList< Pip>();
		pipsToResume = new ArrayList<Integer>();

		//Define pip manager events
		eventHandler =  new Handler(Looper.getMainLooper()){
            // Runs on the main looper, so PipManagerListener callbacks arrive on the UI thread.
            // Events that arrive while no listener is set are dropped.
            @Override
            public void handleMessage(final Message inputMessage){
				Bundle msgBundle = inputMessage.getData();
				// Decodes the ManagerEvent ordinal written by postEvent.
				ManagerEvent evType = ManagerEvent.values()[msgBundle.getInt("manager")];
				int status = msgBundle.getInt("status");
				
				if(discoveryListener != null)
				{
					switch(evType)
					{
					case MC_DISCOVERY_INIT:
						discoveryListener.onPipManagerReady();
						break;
					case MC_DISCOVERY_COMPLETE:
						discoveryListener.onPipDiscoveryComplete(status);
						break;
					case MC_DISCOVERED_PIP:
						discoveryListener.onPipDiscovered();
						break;
					case MC_SYS_RESUMED:
						discoveryListener.onPipsResumed(status);
						break;
					}
				}
            };
		};
	}

	/* =================================================
	 * Initialise this object
	 */
	public void initialize(Activity context, PipManagerListener list)
	{
		// A repeat call first drops the receiver that the previous call registered.
		if(this.context != null)
			this.context.unregisterReceiver(discoveryReceiver);
		this.context = context.getApplicationContext();
		discoveryListener = list;
		// Register Intent objects
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		this.context.registerReceiver(discoveryReceiver, filter);
		// Register Intent objects
		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		this.context.registerReceiver(discoveryReceiver, filter);
		
		// Pairing and bond broadcasts reach the same receiver, which acts only on ACTION_FOUND and
		// ACTION_DISCOVERY_FINISHED.
		filter = new IntentFilter("android.bluetooth.device.action.PAIRING_REQUEST");
		this.context.registerReceiver(discoveryReceiver, filter);
		filter = new IntentFilter("android.bluetooth.device.action.BOND_STATE_CHANGED");
		this.context.registerReceiver(discoveryReceiver, filter);
		this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		
		/* =================================================
		 * Load the registered pips
		 */
		try{
			// A malformed stored list is logged and skipped. Pips parsed before the bad entry stay
			// added, and MC_DISCOVERY_INIT is still posted.
			loadRegisteredPips();
		}catch (JSONException err){    
			err.printStackTrace();
		}	
		
		postEvent(ManagerEvent.MC_DISCOVERY_INIT);
	}
	
	//Loads the registered pips (from the shared preferences), and lists them
	//If the string is empty then there are no pips to add
	private void loadRegisteredPips() throws JSONException
	{
		SharedPreferences prefs = this.context.getSharedPreferences("RegisteredPips", Context.MODE_PRIVATE);
		String pipStr = prefs.getString("REG_PIPS", "");

		//If there are no pips to add
		if("".equals(pipStr))
		{
			bluetoothInitialized = true;
			return;
		}

		/* =================================================
		 * The pipStr is a JSON array of [pipID, btAddress, name] arrays.
		 * The position in it is used as the registered index.
		 */
		JSONArray jPips=new JSONArray(pipStr);
		// Each entry is [pipID, btAddress, name], and its position becomes the registered index.
		// For example, the third entry gets index 2.
		for(int i = 0; i < jPips.length() ;i++)
		{
			//Create a new object for this pip
			JSONArray pArray = jPips.getJSONArray(i);
			PipInfo nInfo = new PipInfo();
			nInfo.pipID = pArray.getInt(0);
			nInfo.btAddress = pArray.getString(1);
			nInfo.name = pArray.getString(2);
			
			// A Pip already listed (initialize called again) is marked, not added a second time.
			Pip newPip = getPip(nInfo.pipID);
			if(newPip == null)
			{
				newPip = new Pip(nInfo);
				pips.add(newPip);
			}
			newPip.markRegistered(i);
			numRegistered = i + 1;
		}
		bluetoothInitialized = true;
	}
	
	/* =================================================
	 * suspend / resume
	 */
	public void suspend()
	{
		//Disconnect any active connections
		for(int i = 0; i < pips.size(); i++)
		{
			if(pips.get(i) != null)
			{
				if(pips.get(i).isConnected())
				{
					// IDs are queued in list order, so resume reconnects them in that order, one
					// at a time.
					pipsToResume.add(pips.get(i).info.pipID);
					pips.get(i).disconnect();
				}
			}			
		}
	}
	/**
	 * Reconnects the Pips that suspend disconnected. MC_SYS_RESUMED is posted once the queue is
	 * empty or a reconnect fails.
	 */
	public void resume()
	{
		resumeNextPip();		
	}
	//Resume the next pip unit
	private void resumeNextPip()
	{
		if(pipsToResume.size() == 0)
		{
			postEvent(ManagerEvent.MC_SYS_RESUMED);
			return;	
		}
		// Takes the head of the queue. The next Pip starts only after PipResumed reports that this
		// one connected.
		int currentID = pipsToResume.get(0);
		pipsToResume.remove(0);
		
		if(getPip(currentID) != null)
			getPip(currentID).connect(true);
		else
		{
			// A queued ID with no matching Pip ends the resume. Every connection is closed, and
			// the rest of the queue is left as it is.
			closeAllConnections();
			postEvent(ManagerEvent.MC_SYS_RESUMED);
		}
	}
	
	/**
	 * Called by Pip after a resumed connect. Status -1 means it failed; any other status continues
	 * with the next queued Pip.
	 */
	public void PipResumed(int unitID, int status)
	{
		if(status == -1)
		{
			closeAllConnections();
			postEvent(ManagerEvent.MC_SYS_RESUMED);
		}
		else
			resumeNextPip();
	}
	
	/* =================================================
	 * Start the Bluetooth discovery
	 */
	//Starts the discovery; its completion is reported to the listener.
	public void discoverPips()
	{
		// An active scan is cancelled first, so each call starts a fresh discovery.
		if(bluetoothAdapter.isDiscovering())
			bluetoothAdapter.cancelDiscovery();
		bluetoothAdapter.startDiscovery();
	}
	public boolean isBluetoothInitialized() { return bluetoothInitialized; }
	//If the bluetooth discovery is still active, this will stop it
	public void cancelDiscovery() 
	{
		if(bluetoothAdapter.isDiscovering())
			bluetoothAdapter.cancelDiscovery();
	}
	
	public void closeAllConnections()
	{
		for(int i = 0; i < pips.size(); i++)
		{
			if(pips.get(i) != null)
			{
				if(pips.get(i).isConnected())
				{
					pips.get(i).disconnect();
				}
			}			
		}
	}
	
	/* =================================================
	 * Getters / setters
	 */
	public int getMaximumNumberOfPips(){ return maximumPips; }
	// Register to receive events
	public void setDiscoveryListener(PipManagerListener l)  { this.discoveryListener = l; }
	
	/* =================================================
	 * Get Pip methods
	 */
	//Get a pip (discovered) with a specific id, or null if it does not exist
	public Pip getPip(int unitID)
	{ 
		// Linear search by pipID; the first match wins.
		for(int i = 0; i < pips.size(); i++)
		{
			if(unitID == pips.get(i).info.pipID)
				return pips.get(i);
		}
		return null; 
	}
	
	/* =================================================
	 * Discovery methods
	 */
	
	//Returns the number of discovered units
	public int getNumPipsDiscovered() { return numDiscovered; }
	
	//Return the device info at the given discovery index (or null if no pip has that index)
	public PipInfo getDiscoveryAtIndex(int index) 
	{
		// Returns the stored info object itself, so callers see later updates made to it.
		for(int i = 0; i < pips.size(); i++)
		{
			if(pips.get(i).getDiscoveredIndex() == index)
					return pips.get(i).info;
		}
		
		return null;
	}
	
	/* =================================================
	 * Registration methods
	 */
	public int getNumPipsRegistered(){ return numRegistered; }
	//Returns the info of the registered unit at the given index
	public PipInfo getRegisteredPipInfo(int index){ 
		for(int i = 0; i < pips.size(); i++)
			{
				if(pips.get(i).getRegisteredIndex() == index)
						return pips.get(i).info;
			}
			
			return null; 
		}

	/**
	 * * Registers a pip to the applications private memory.
	 * @param pipID
	 */
	public void registerPip(int pipID)
	{
		try{
			//Information Structure For this unit
			PipInfo newPip = null;
			
			//Find the pip with the given id
			for(int iPips = 0; iPips < pips.size(); iPips++)
			{
				// Only Pips already in the list can be registered. An unknown ID returns without
				// saving anything.
				if(pips.get(iPips).info.pipID == pipID)
				{
					newPip = pips.get(iPips).info;
					break;
				}
			}
			if(newPip == null)
				return;
			
			//Get the pip array from our Shared Prefs
			SharedPreferences prefs = this.context.getSharedPreferences("RegisteredPips", Context.MODE_PRIVATE);
			String pipStr = prefs.getString("REG_PIPS", "");
			
			JSONArray jPips = null;
			if("".equals(pipStr))
				jPips = new JSONArray();
			else
				jPips=new JSONArray(pipStr);
			
			//Check it does not contain this piop already
			for(int iPips = 0; iPips < jPips.length(); iPips++)
			{
				// Duplicates are matched by Bluetooth address, not by ID. A Pip already stored is
				// not saved again.
				JSONArray info = jPips.getJSONArray(iPips);
				if(info != null)
				{
					if(info.getString(1).equals(newPip.btAddress))
						return;
				}
			}
						
			JSONArray pipInfo = new JSONArray();
			pipInfo.put(newPip.pipID);
			pipInfo.put(newPip.btAddress);
			pipInfo.put(newPip.name);
			
			//Append the information for this pip
			jPips.put(pipInfo);
			
			//Save the updated pip information
			
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("REG_PIPS", jPips.toString());
			// commit writes synchronously, before the in-memory index is assigned.
			editor.commit();
			
			// The new registered index is the current count. For example, with 2 registered the
			// new Pip gets index 2.
			getPip(newPip.pipID).markRegistered(numRegistered);
			numRegistered++;
		}catch (JSONException err){    
			err.printStackTrace();
		}
		
	}
	
	//Close all connections, clear the pips list, 
	public void resetManager()
	{
		// Connections are closed before the list is cleared, because cleared Pips could no longer
		// be reached to disconnect.
		closeAllConnections();
		pips.clear();
		numDiscovered = 0;
		try{
			// Only the stored registered Pips are rebuilt, as new Pip objects carrying their
			// indices from storage.
			loadRegisteredPips();
		}catch (JSONException err){    
			err.printStackTrace();
		}
	}
	
	public void unregisterPip(int unitID)
	{
		try{
			// unitID must belong to a listed Pip.
			if(getPip(unitID).isRegistered())
			{
				//Get the pip array from our Shared Prefs
				SharedPreferences prefs = this.context.getSharedPreferences("RegisteredPips", Context.MODE_PRIVATE);
				String pipStr = prefs.getString("REG_PIPS", "");
				
				if("".equals(pipStr))
					return;
				
				String removedAddress = getPip(unitID).info.btAddress;
				JSONArray jPips = new JSONArray(pipStr);
				JSONArray tempPips = new JSONArray();
				
				//Copy all pips to new array except for the one we are removing 
				for(int iPips = 0; iPips < jPips.length(); iPips++)
				{
					JSONArray info = jPips.getJSONArray(iPips);
					// Every stored entry with the removed Pip's address is dropped. The remaining
					// entries keep their order.
					if(info != null && !info.optString(1).equals(removedAddress))
						tempPips.put(info);
				}
				
				//Save the updated pip information
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("REG_PIPS", tempPips.toString());
				editor.commit();

				int removedIndex = getPip(unitID).getRegisteredIndex();
				getPip(unitID).markUnregistered();
				numRegistered--;
				// The Pips stored after it move down one place, as loadRegisteredPips would index them.
				for(int iPips = 0; iPips < pips.size(); iPips++)
				{
					if(pips.get(iPips).getRegisteredIndex() > removedIndex)
						pips.get(iPips).markRegistered(pips.get(iPips).getRegisteredIndex() - 1);
				}
			}
		}catch (JSONException err){    
			err.printStackTrace();
		}
	}
	
	public void unregisterAllPips()
	{
		SharedPreferences prefs = this.context.getSharedPreferences("RegisteredPips", Context.MODE_PRIVATE);

		//Remove all 
		for(int iPips = 0; iPips < pips.size(); iPips++)
		{
			if(pips.get(iPips).isRegistered())
				pips.get(iPips).markUnregistered();
		}
		
		//Save the updated pip information
		SharedPreferences.Editor editor = prefs.edit();
		// This is the same stored value that loadRegisteredPips treats as having no Pips.
		editor.putString("REG_PIPS", "");
		editor.commit();
		numRegistered = 0;
	}

	//This handler will process all bluetooth events
	private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
		// Runs on the main thread, because the receiver is registered with the application context
		// without a handler.
		@Override
		public void onReceive(final Context context, final Intent intent) {
		    // Get the action from the Intent
		    final String action = intent.getAction();
		    
		    //Here we listen for BT devices discovered
		 	if(BluetoothDevice.ACTION_FOUND.equals(action.trim())) {
		 	    // Discovery has found a device. Get the BluetoothDevice
		 	    // object and its info from the Intent.
		 	    final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		 	    /* =================================================
		 	     * Pip Specific:  Sensor unit mac has the same first 8 characters, so if it does not match
		 	     * we ignore the device.
		 	     */	
				if(device.getAddress().substring(0, 8).equals(bluetoothOui))
				{
					//Set the device info
			 		PipInfo deviceInfo = new PipInfo();
			 		// Only addresses whose first 8 characters match bluetoothOui get this far.
			 		deviceInfo.btAddress = device.getAddress();
			 		deviceInfo.name = device.getName();
			 		// BluetoothDevice hashes its address, so the same device yields the same ID
			 		// across scans.
			 		deviceInfo.pipID = device.hashCode();

			 		Pip newPip = getPip(deviceInfo.pipID);
			 		
			 		//We upadate the array with the information about this unit
			 		if(newPip == null)
			 		{
			 			//If we have discovered the unit but it is not in our list create a new one 
			 			newPip = new Pip(deviceInfo);
			 			pips.add(newPip);
			 		}
			 		// A Pip is counted only once. Repeat sightings in later scans post no new
			 		// event and keep the first index.
			 		if(!newPip.isDiscovered())
			 		{
			 			newPip.markDiscovered(numDiscovered);
			 			numDiscovered ++;
			 			//We have a device which we should raise a discvory new device event on
				 		//post the event back to the main thread
			 			postEvent(ManagerEvent.MC_DISCOVERED_PIP);
			 		}
				}
			}
		 	else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
		 	{
		 		// Posted with status 0, which PipManagerListener receives as numDiscovered.
		 		postEvent(ManagerEvent.MC_DISCOVERY_COMPLETE);
		 	}
		}
	};
	
	/**
	 * Every manager event carries status 0 and pipID -1.
	 */
	private void postEvent(ManagerEvent event)
	{
		Bundle b = new Bundle();
		b.putInt("manager", event.ordinal());
		b.putInt("status", 0);
		b.putInt("pipID", -1);
		Message msg = eventHandler.obtainMessage();
		msg.setData(b);
		eventHandler.sendMessage(msg);	
	}
	/**
	 * Events posted by the manager to its listener
	 */
	private enum ManagerEvent{
		/**
		 * These ordinals travel in the message bundle and are decoded in eventHandler.
		 */
		MC_DISCOVERY_INIT,
		MC_DISCOVERY_COMPLETE,
		MC_DISCOVERED_PIP,
		MC_SYS_RESUMED,
	}
}
