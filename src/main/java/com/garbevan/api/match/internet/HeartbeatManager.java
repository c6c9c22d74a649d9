/*
 * Sends periodic UDP ping packets to registered host and port targets, and reports match peers
 * whose packets have stopped arriving. An eager singleton thread posts two self-rescheduling
 * runnables to a main-looper Handler. One ticks every second and pings each target whose interval
 * has elapsed. The other checks the current internet match room every two seconds and reports
 * peers silent for more than eight seconds. onReceiveFromPeer stamps a peer's last-heard time,
 * which the monitor reads. No ping is sent until onAvailable supplies a UDPConnection, and the
 * target list is guarded by this instance's monitor.
 */
package com.garbevan.api.match.internet;

import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.garbevan.InternetMatchPeer;
import com.garbevan.GarbevanController;
import com.garbevan.Peer;
import com.garbevan.api.networklmpl.udp.UDPConnection;
import com.garbevan.api.networklmpl.udp.UDPConnectionServiceListener;
import com.garbevan.api.networklmpl.udp.UDPPacketUtil;
import com.garbevan.api.networklmpl.udp.lib.UDPPacket;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;

public class HeartbeatManager extends Thread implements UDPConnectionServiceListener {

	/**
	 * Built when the class loads, so the thread and both runnables start before any caller asks
	 * for the instance.
	 */
	private static HeartbeatManager instance = new HeartbeatManager();
	
	/**
	 * A peer last heard from longer ago than this is reported disconnected by MonitoringRunnable.
	 */
	private static final int HEARTBEAT_TIMEOUT_MILLIS = 8000;
	
	public interface HeartbeatManagerListener {
		void onDisconnect( InternetMatchPeer peer );
	}
	
	public static synchronized HeartbeatManager getInstance() {
		return instance;
	}
	
	private UDPConnection udpConnection = null;
	private ArrayList<TargetInformation> targetList = new ArrayList<TargetInformation>();
	private Handler heartbeatHandler = null;
	private Handler mainHandler = null;
	private HeartbeatManagerListener listener = null;
	
	private HeartbeatManager() {
		this.start();
		mainHandler = new Handler(Looper.getMainLooper());
	}	
	
	@Override
	public void run() {
		// The Handler is bound to the main looper, so both runnables run on the main thread rather
		// than this one. run() returns after posting, which ends the thread itself.
		heartbeatHandler = new Handler(Looper.getMainLooper());
		heartbeatHandler.post(new MonitoringRunnable());
		heartbeatHandler.post(new HeartbeatRunnable());
	}

	public void registerHeartbeatManagerListener(HeartbeatManagerListener listener) {
		this.listener = listener;
	}
	
	public synchronized void startHeartBeatWithHost(InetAddress address, int port, int ttl, int interval) throws IllegalArgumentException {
		PNLog.d(LogFilter.HEARTBEAT, "" + address + ":" + port + " ttl:" + ttl);
		// Port 0 passes this check. The same address and port pair can be added more than once,
		// and each entry is pinged separately.
		if( address == null || port < 0 ) {
			throw new IllegalArgumentException( "Invalid address or port. InetAddress : " + address + ". Port : " + port );
		}
		//TODO : Filter when the same inetAddress and port pair is registed
		targetList.add( new TargetInformation( address, port, ttl, interval ) );
	}

	/**
	 * Uses a TTL of 64 for the outgoing packets.
	 */
	public void startHeartBeatWithHost(InetAddress address, int port, int interval) throws IllegalArgumentException {
		// set default ttl
		this.startHeartBeatWithHost(address, port, 64, interval);
	}
	
	public synchronized void stopHeartBeatWithHost(InetAddress address, int port) throws IllegalArgumentException {
		if( address == null || port < 0 ) {
			throw new IllegalArgumentException( "Invalid address or port. InetAddress : " + address + " Port : " + port );	
		}
		// Removes only the first entry matching both port and address. Breaking right after the
		// removal also avoids skipping the element that shifts into the freed index.
		for(int index = 0; index < targetList.size(); index++ ) {
			int registedPort = targetList.get(index).port;
			InetAddress registedAddress = targetList.get( index ).address;
			if( registedPort ==  port && registedAddress.equals(address) ) {
				//remove index
				targetList.remove( index );
				break;
			}
		}
	}

	public synchronized void stopAllHeartBeat() {
		PNLog.d(LogFilter.HEARTBEAT, "Stop All Heartbeat. Length:" + targetList.size() );
		targetList.clear();
	}

	@Override
	public void onAvailable(UDPConnection udpConnection) {
		// Until this is set, HeartbeatRunnable keeps rescheduling itself without sending.
		this.udpConnection = udpConnection;
	}

	@Override
	public void onReceiveFromPeer(UDPPacket packet,
			UDPConnection udpConnection) {
		// Senders are looked up by the (port, ipv4) key of the room's peer map. Packets from
		// unknown senders, or arriving when there is no room, leave no stamp.
		if( InternetMatchManager.getInstance().getInternetMatchRoom() == null ) return;
		LinkedHashMap<Pair<Integer, InetAddress>, InternetMatchPeer> insideRoomPeers = InternetMatchManager.getInstance().getInternetMatchRoom().getPeers();
		Peer peer = insideRoomPeers.get(Pair.create(packet.port, packet.ipv4));
		if( peer != null ) {
			// This last-heard time is what MonitoringRunnable compares against
			// HEARTBEAT_TIMEOUT_MILLIS.
			peer.previousTimeMillis = System.currentTimeMillis();
		}		
	}

	@Override
	public void onReceiveFromServer(UDPPacket packet, UDPConnection udpConnection) {
		
	}

	@Override
	public void onError(Exception reason) {
		
	}

	
	/**
	 * Holds the send schedule for one target. currentMillis counts up in one-second ticks toward
	 * intervalMillis.
	 */
	private class TargetInformation {
	
		public TargetInformation(InetAddress address, int port, int ttl, int interval) {
			this.address = address;
			this.port = port;
			this.ttl = ttl;
			this.intervalMillis = interval;
		}
		
		public InetAddress address;
		public int port;
		public int ttl;
		public long intervalMillis;
		
		public long currentMillis = 0;
	}

	private class HeartbeatRunnable implements Runnable {

		private static final long RUNNABLE_INTERVAL_MILLIS = 1000;
		
		private final byte[] message = UDPPacketUtil.BuildDoMessage( "p2p.punch.ping" ).toString().getBytes();
			
		@Override
		public void run() {
			if( udpConnection != null ) {
				// Held while iterating, as the synchronized start and stop methods change the list
				// from other threads.
				synchronized( HeartbeatManager.this ) {
					for( TargetInformation target : targetList ) {
						// Example: with intervalMillis 3000, the counter reads 1000, 2000, then
						// 3000, so the third tick sends and resets it. Any interval is effectively
						// rounded up to whole seconds, and an interval of 1000 or less sends on
						// every tick.
						target.currentMillis += RUNNABLE_INTERVAL_MILLIS;
						if (target.currentMillis >= target.intervalMillis) {
							UDPPacket udpPacket = UDPPacketUtil.CreateHeartbeatPacket( message, target.address, target.port);
							udpPacket.ttl = target.ttl;
							
							target.currentMillis = 0;
							
							if(LogFilter.HEARTBEAT.IsEnabled()) {
								PNLog.d(LogFilter.HEARTBEAT, "send ping message to " + udpPacket.ipv4 + ":" + udpPacket.port + " ttl:" + target.ttl);
							}
							udpConnection.sendUDPPacket( udpPacket );
						}
					}
				}
			}
			// Rescheduled on every pass, whether or not a connection exists yet.
			heartbeatHandler.postDelayed(this, RUNNABLE_INTERVAL_MILLIS);
		}
		
	}

	private class MonitoringRunnable implements Runnable {

		private static final long DELAY_MILLIS_OF_MONITORING = 2000;
		/**
		 * Back-off delays used while the controller or the room is absent, instead of the regular
		 * two-second check.
		 */
		private static final long DELAY_MILLIS_OF_GARBEVAN_IS_NULL = 20000; 
		private static final long DELAY_MILLIS_OF_ROOM_IS_NULL = 5000; 
		
		@Override
		public void run() {
			
			if( GarbevanController.getInstance() == null ) {
				heartbeatHandler.postDelayed(this, DELAY_MILLIS_OF_GARBEVAN_IS_NULL);
				return;
			} else if( InternetMatchManager.getInstance().getInternetMatchRoom() == null ) {
				heartbeatHandler.postDelayed(this, DELAY_MILLIS_OF_ROOM_IS_NULL);
				return;
			}

			
			Collection<InternetMatchPeer> collection = InternetMatchManager.getInstance().getInternetMatchRoom().getPeers().values();
			long currentTimeMillis = System.currentTimeMillis();
			for( final InternetMatchPeer peer : collection ) {
				// Zero means the peer was never heard from, or has already been reported. This way
				// each peer is reported only once until a new packet stamps it again.
				if( peer.previousTimeMillis == 0 ){
					continue;
				}
				if( (currentTimeMillis - peer.previousTimeMillis) > HEARTBEAT_TIMEOUT_MILLIS ) {
					//timeout!!
					PNLog.w( peer.getAddress() + ":" + peer.getUdpPort() + " was timed out." );
					peer.previousTimeMillis = 0;
					// Stops pinging the timed-out peer. Removal happens only if a target was
					// registered with this same address and UDP port.
					HeartbeatManager.this.stopHeartBeatWithHost(peer.getAddress(), peer.getUdpPort() );

					// The callback is posted rather than called directly, so it runs after this
					// scan of the peer collection has finished.
					if( listener != null && mainHandler != null ) {
						mainHandler.post( new Runnable() {
							@Override
							public void run() {
								listener.onDisconnect(peer);
							}
						});
					}
				}
			}
			heartbeatHandler.postDelayed(this, DELAY_MILLIS_OF_MONITORING);
		}
		
	}
	
}
