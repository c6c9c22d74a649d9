package com.garbevan.api.networklmpl.nearby;

import com.garbevan.api.networklmpl.bluetooth.AsyncBluetoothSocket;
import com.garbevan.api.networklmpl.bluetooth.BluetoothPacket;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Sends a heartbeat packet to every target socket every 2 s, well inside the 8 s of silence
 * after which the peer's receiver reports a disconnect.
 */
public class NearbyHeartbeatManager {

	private static final long HEARTBEAT_INTERVAL_MILLIS = 2000;

	private Map<String, AsyncBluetoothSocket> targets = new ConcurrentHashMap<String, AsyncBluetoothSocket>();

	/**
	 * Daemon timer, so it does not keep the process alive.
	 */
	private Timer timer = new Timer(true);

	public NearbyHeartbeatManager() {
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				for (Map.Entry<String, AsyncBluetoothSocket> target : targets.entrySet()) {
					PNLog.d(LogFilter.HEARTBEAT, "Send heartbeat to " + target.getKey());
					target.getValue().send(BluetoothPacket.getHeartbeatPacket());
				}
			}
		}, HEARTBEAT_INTERVAL_MILLIS, HEARTBEAT_INTERVAL_MILLIS);
	}

	public void addTarget(String address, AsyncBluetoothSocket socket) {
		targets.put(address, socket);
	}

	public void removeTarget(String address) {
		targets.remove(address);
	}

	public void clearTarget() {
		targets.clear();
	}

}
