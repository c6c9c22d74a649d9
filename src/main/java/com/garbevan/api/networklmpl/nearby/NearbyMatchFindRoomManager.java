/*
 * Finds nearby rooms by running Bluetooth discovery, fetching the SDP service UUIDs of each found
 * device, and asking any device that advertises NearbyManager.myUUID for its room name through
 * ConnectionManager. startFindRoom clears the known rooms and starts a scan. The broadcast
 * receiver then handles found devices, UUID results and the end of discovery, starting a new round
 * while isDiscovering stays true. stopFindRoom unregisters the receiver and cancels the scan. Each
 * successful name lookup stores the device in a shared map keyed by room name and posts every
 * known name to the listener on the main thread. If Bluetooth is off, a scan only requests
 * enabling, and a later startFindRoom call resumes it.
 */
package com.garbevan.api.networklmpl.nearby;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;

import com.garbevan.GarbevanController;
import com.garbevan.api.manager.IntentManager;
import com.garbevan.api.networklmpl.bluetooth.BluetoothController;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

public class NearbyMatchFindRoomManager {
	
	private static final String ACTION_UUID_OVER_LEVEL_15 = "android.bluetooth.device.action.UUID";
	private static final String ACTION_UUID_UNDER_LEVEL_15 = "android.bleutooth.device.action.UUID";
	
	/**
	 * Created eagerly when the class loads, so the constructor reads the Bluetooth adapter once
	 * and getInstance hands out this one object.
	 */
	private static NearbyMatchFindRoomManager instance = new NearbyMatchFindRoomManager();
	
	private BluetoothAdapter bluetoothAdapter = null;
	
	private NearbyMatchFindRoomManagerListener listener;
	
	/**
	 * True from startFindRoom until stopFindRoom; while true, each discovery-finished broadcast
	 * starts another scan round.
	 */
	private boolean isDiscovering;
	/**
	 * Set when startDiscovery found Bluetooth off and requested enabling; it lets the next
	 * startFindRoom restart even though isDiscovering is still true.
	 */
	private boolean isWaitingForEnable;
	
	/**
	 * Maps room name to the device hosting it; the duplicate checks elsewhere look up the device
	 * name as the key, so a device is skipped only when its name equals a stored room name.
	 */
	private HashMap<String, BluetoothDevice> discoveredBluetoothDevices;
	
	// ブロードキャストレシーバー ※BluetoothのDeviceを見つけたら
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				PNLog.d(LogFilter.BLUETOOTH, "Receiver::ACTION_FOUND.");
				
				BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				
				showBluetoothDeviceInformation(btDevice);
				
				// Each found device gets an SDP UUID request; its result arrives later as a UUID
				// broadcast, handled in the next branch.
				fetchUuidsWithSdp(btDevice);
				
			} else if (ACTION_UUID_OVER_LEVEL_15.equals(action) || ACTION_UUID_UNDER_LEVEL_15.equals(action)) {
				PNLog.d(LogFilter.BLUETOOTH, "Receiver::ACTION_UUID.");
	        	
	        	BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			    Parcelable[] uuidExtra = intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID);
			    
			    // For a device whose name is not yet a key, the first UUID whose string equals
			    // myUUID triggers one room-name request, and the loop stops there.
			    if (btDevice != null && !discoveredBluetoothDevices.containsKey(btDevice.getName())) {
			    	if (uuidExtra != null) {
					    for (Parcelable p : uuidExtra) {
				        	if (p.toString().equals(NearbyManager.myUUID.toString())) {
				        		
				        		getRoomNameFromDevice(btDevice);
				        		
				        		break;
				        	}
					    }
			    	}
			    }
			    
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				PNLog.d(LogFilter.LOCAL_MATCH, "Receiver::ACTION_DESCOVERY_FINISHED.");
				
				// cancelDiscovery only cancels if the adapter still reports discovering, otherwise
				// it just logs; a new round then starts while finding is still requested.
				cancelDiscovery(bluetoothAdapter);
				if (isDiscovering){
					startDiscovery();
				} else {
					PNLog.i(LogFilter.LOCAL_MATCH, "End discovery room.");
				}
			}
		}
	};
	
	private NearbyMatchFindRoomManager() {
		
		bluetoothAdapter = BluetoothController.getBluetoothAdapter();
		
		discoveredBluetoothDevices = new HashMap<String, BluetoothDevice>();
		
		isDiscovering = false;
		isWaitingForEnable = false;
		
	}
	
	public static synchronized NearbyMatchFindRoomManager getInstance() {
		return instance;
	}
	
	public void setFindRoomManagerListener(NearbyMatchFindRoomManagerListener listener) {
		this.listener = listener;
	}
	
	/**
	 * unregisterReceiver throws if the receiver is not registered, for example when stopping
	 * before any start; the exception is only logged, so the scan is still cancelled and the flag
	 * reset.
	 */
	public void stopFindRoom() {
		PNLog.d(LogFilter.LOCAL_MATCH, "Stop Discovery.");
		try {
			GarbevanController.getInstance().getAppContext().unregisterReceiver(receiver);
		} catch (Exception e) {
			PNLog.w(e.getMessage());
		}

		cancelDiscovery(bluetoothAdapter);
		
		isDiscovering = false;
	}
	
	/**
	 * Returns null for a name not resolved in the current session, since each fresh startFindRoom
	 * clears the map.
	 */
	public BluetoothDevice getBluetoothDeviceFromRoomName(String roomName) {
		
		return discoveredBluetoothDevices.get(roomName);
		
	}
	
	public synchronized void startFindRoom() {
		
		if (LogFilter.LOCAL_MATCH.IsEnabled()) {
			final StringBuffer sb = new StringBuffer();
			sb.append("isFindRoom should be false. ").append(isDiscovering).append("\n");
			sb.append("isWaitingForEnable should be true. ").append(isWaitingForEnable);
			PNLog.d(LogFilter.LOCAL_MATCH, sb.toString());
		}
		
		// Example: the first call, with both flags false, starts a scan; a second call while
		// scanning does nothing; after Bluetooth was found off (both flags true), a call clears
		// the map and retries.
		if (!isDiscovering || isWaitingForEnable) {
			discoveredBluetoothDevices.clear();
			
			isDiscovering = true;
			isWaitingForEnable = false;
			
			startDiscovery();
		}
		
	}
	
	private void cancelDiscovery(BluetoothAdapter bluetoothAdapter) {
		if (bluetoothAdapter.isDiscovering()) {
			bluetoothAdapter.cancelDiscovery();
		} else {
			PNLog.w("BluetoothAdapter isn't discovering.");
		}
	}
	
	private synchronized void startDiscovery() {
		
		PNLog.d(LogFilter.LOCAL_MATCH, "BluetoothAdapter should be enabled. " + bluetoothAdapter.isEnabled());
		
		// When Bluetooth is off, only the enable request is made and the flag set; no receiver is
		// registered and no scan runs until startFindRoom is called again.
		if (!bluetoothAdapter.isEnabled()) {
			
			IntentManager.ensureBluetoothEnabled();
			isWaitingForEnable = true;
			
		} else {
			
			// Any scan still running is cancelled before the receiver is registered and a fresh
			// scan is started.
			cancelDiscovery(bluetoothAdapter);
			
			Context context =  GarbevanController.getInstance().getAppContext();
			// The one receiver is registered under four filters, so it sees found devices, both
			// UUID action strings and the end of discovery.
			context.registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
			context.registerReceiver(receiver, new IntentFilter(ACTION_UUID_OVER_LEVEL_15));
			context.registerReceiver(receiver, new IntentFilter(ACTION_UUID_UNDER_LEVEL_15));
            context.registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
			
			bluetoothAdapter.startDiscovery();
		}
		
	}
	
	@SuppressWarnings("unchecked")
	private synchronized void fetchUuidsWithSdp(BluetoothDevice btDevice) {
		
		try {
			
			if (btDevice != null && !discoveredBluetoothDevices.containsKey(btDevice.getName())) {
				
				// fetchUuidsWithSdp is looked up by reflection since it is hidden on older API levels
				Class cl = Class.forName("android.bluetooth.BluetoothDevice");
				
				Class[] par = {};
				Method method = cl.getMethod("fetchUuidsWithSdp", par);
				
				Object[] args = {};
				// The invoked method returns whether the fetch was started; the UUIDs themselves
				// come later by broadcast. Any reflection failure is caught and printed.
				if ((Boolean)method.invoke(btDevice, args)) {
					PNLog.i(LogFilter.LOCAL_MATCH, "[Fetch] " + btDevice.getName() + "'s UUIDs.");
				} else {
					PNLog.w("Failed fetchUuidsWithSdp.");
				}
				
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * The room name arrives asynchronously: on success the device is stored under that name and
	 * the listener is notified on the main thread; on failure the entry keyed by the device name
	 * is removed.
	 */
	private void getRoomNameFromDevice(BluetoothDevice device) {
		
		NearbyManager.getInstance().connectionManager.startGetRoomName(device, new ConnectionManager.StartGetRoomNameListener() {
			
			public void onSuccess(BluetoothDevice device, String roomName) {
				PNLog.d(LogFilter.LOCAL_PAIRING, "onSuccess is called in getRoomName. " + roomName);
				
				discoveredBluetoothDevices.put(roomName, device);
	    		
	    		NearbyManager.getInstance().mainThreadHandler.post(new Runnable() {
	
	    			public void run() {
	
	    				// The listener receives a new list copied from the key set, not the live
	    				// set.
	    				listener.onUpdateFindRooms(new ArrayList<String>(discoveredBluetoothDevices.keySet()));
	    				
	    			}
	
	    		});
	    		
			}
			
			public void onFailure(BluetoothDevice device) {
				PNLog.d(LogFilter.LOCAL_PAIRING, "onFailure is called in getRoomName.");
				discoveredBluetoothDevices.remove(device.getName());
			}
			
		});
		
	}
	
	/**
	 * The text is built only when the LOCAL_MATCH filter is on; a bond state other than the three
	 * listed adds no tag.
	 */
	private void showBluetoothDeviceInformation(BluetoothDevice btDevice) {
		
		if (LogFilter.LOCAL_MATCH.IsEnabled()) {
			StringBuffer sb = new StringBuffer();
			
			sb.append("## Device found");
			if (btDevice.getBondState() == BluetoothDevice.BOND_NONE) {
				sb.append("(NONE) : ");
			} else if (btDevice.getBondState() == BluetoothDevice.BOND_BONDING) {
				sb.append("(BONDING) : ");
			} else if (btDevice.getBondState() == BluetoothDevice.BOND_BONDED){
				sb.append("(BONDED) : ");
			}
			sb.append(btDevice.getName());
			
			PNLog.d(LogFilter.LOCAL_MATCH, sb.toString());
		}
		
	}
}
