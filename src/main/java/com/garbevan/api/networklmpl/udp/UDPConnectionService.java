/*
 * Singleton that owns one AsyncUdpSocket and passes its events to listeners registered under
 * string keys. On construction a background task resolves the server, binds the socket and finds a
 * local IPv4 address, retrying until it has one. On finish the service becomes available,
 * registers the server IP with FireWall and calls onAvailable on each listener that has not yet
 * had it. Datagrams from allowed peers go to onReceiveFromPeer, those from the server IP to
 * onReceiveFromServer, and the rest are logged and dropped. Registration changes are staged and
 * applied just before each dispatch, so the table is never changed while it is being iterated.
 */
package com.garbevan.api.networklmpl.udp;

import android.os.AsyncTask;

import com.garbevan.InternalSettings;
import com.garbevan.api.networklmpl.udp.lib.AsyncUdpSocket;
import com.garbevan.api.networklmpl.udp.lib.AsyncUdpSocketListener;
import com.garbevan.api.networklmpl.udp.lib.UDPPacket;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;
import com.garbevan.util.MiscUtil;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;

public class UDPConnectionService implements AsyncUdpSocketListener, UDPConnection  {

	private static UDPConnectionService connectionService;

	public synchronized static UDPConnectionService getInstance() {
		if (connectionService == null) {
			connectionService = new UDPConnectionService();
		}
		return connectionService;
	}

	/**
	 * Set to true only in onFinish, after ipInfos is replaced, so a listener told it is available
	 * sees the fetched addresses.
	 */
	private boolean isAvailable = false;
	private IPInfos ipInfos = new IPInfos();
	public AsyncUdpSocket socket;
	private HashMap<String, ListenerContainer> table;
	private HashMap<String, ListenerContainer> addedListeners;
	private HashSet<String> removedListenerKeys;

	private UDPConnectionService() {
		socket = new AsyncUdpSocket(this);
		table = new HashMap<String, ListenerContainer>();
		addedListeners = new HashMap<String, ListenerContainer>();
		removedListenerKeys = new HashSet<String>();

		FetchIPInfosTaskListener listener = new FetchIPInfosTaskListener() {

			@Override
			public void onFinish(IPInfos infos) {
				ipInfos = infos;
				isAvailable = true;
				// The server IP is registered before any onAvailable, so server replies are
				// routed to onReceiveFromServer from the start, whenever a listener registers.
				FireWall.registerServerIP(ipInfos.serverIP);
				refreshListenerTable();
				// Listeners registered before the fetch finished are notified here; the available
				// flag keeps one that registerListener already notified from getting a second
				// onAvailable call.
				for (ListenerContainer each : table.values()) {
					if (!each.available) {
						each.listener.onAvailable(UDPConnectionService.this);
						each.available = true;
					}
				}
			}
		};
        AsyncTask<Object, Void, IPInfos> task = new FetchIPInfosTask(listener);
        MiscUtil.executeOnThreadPoolExecutor(task, null);
	}

	@Override
	public synchronized String getLocalIPv4() {
        PNLog.i(LogFilter.RAW_NETWORK, "UDPConnectionService::getLocalIPv4()");
        return ipInfos.boundLocalIP;
	}

	@Override
	public synchronized int getLocalPort() {
        PNLog.i(LogFilter.RAW_NETWORK, "UDPConnectionService::getLocalPort()");
		return ipInfos.boundLocalPort;
	}

	public boolean isAvailable() {
		return this.isAvailable;
	}

	@Override
	public void onFaild(Exception exp, AsyncUdpSocket socket) {
        PNLog.i(LogFilter.RAW_NETWORK, "UDPConnectionService::onFaild(Exception exp, AsyncUdpSocket socket)");
		refreshListenerTable();
		for (ListenerContainer each : table.values()) {
			each.listener.onError(exp);
		}
	}

	@Override
	public void onReceive(UDPPacket packet, AsyncUdpSocket socket) {
		try {
			// The peer check comes first, so an address that is both an allowed peer and the
			// server is routed as a peer.
			if (FireWall.isAllowedAddress(packet.ipv4, packet.port)) {
				refreshListenerTable();
				for (ListenerContainer each : table.values()) {
					each.listener.onReceiveFromPeer(packet, this);
				}
			} else if (FireWall.isServerIP(packet.ipv4)) {
				refreshListenerTable();
				for (ListenerContainer each : table.values()) {
					each.listener.onReceiveFromServer(packet, this);
				}
			} else {
                if (LogFilter.RAW_NETWORK.IsEnabled()) {
					PNLog.e("Invalid packet. Not allowed and port " + packet.ipv4 + ":" + packet.port);
				}
			}
		} catch (Throwable e) {
			// Catches Throwable so that an exception thrown by a listener is logged here and does
			// not propagate into the socket's receive path.
			PNLog.e(e);
		}
	}

	public void registerListener(String registerKey, UDPConnectionServiceListener listener) {
		ListenerContainer lc = new ListenerContainer();
		lc.listener = listener;
		// Registering a key cancels its pending removal, and the new container replaces any old
		// entry at the next refresh. When the service is already available, onAvailable runs at
		// once, on the caller's thread.
		removedListenerKeys.remove(registerKey);
		addedListeners.put(registerKey, lc);
		if (isAvailable) {
			lc.available = true;
			lc.listener.onAvailable(this);
		}
	}

	@Override
	public synchronized void sendMessageToServer(String message) {
		PNLog.i(LogFilter.RAW_NETWORK, message);
		socket.send(message, ipInfos.serverIP, ipInfos.serverPort, UDPConnection.DEFAULT_TTL);
	}

	@Override
	public synchronized void sendUDPPacket(UDPPacket packet) {
		if (LogFilter.RAW_NETWORK.IsEnabled()) {
            PNLog.d(LogFilter.RAW_NETWORK, packet.toString());
        }
		socket.send(packet);
	}

	public UDPConnectionServiceListener unregisterListener(String registerKey) {
		// Checks the active table first, then pending additions. The removal only takes effect at
		// the next refresh, and null is returned when the key is in neither map.
		ListenerContainer container = table.get(registerKey);
		if (container == null) { container = addedListeners.get(registerKey); }
		if (container != null) {
			addedListeners.remove(registerKey);
			removedListenerKeys.add(registerKey);
			return container.listener;
		} else {
			return null;
		}
	}

	// Applies pending listener additions and removals to the active table
	private void refreshListenerTable() {
		// Runs before every dispatch, so changes staged by registerListener or unregisterListener
		// take effect at the next event.
		table.putAll(addedListeners);
		addedListeners.clear();
		for (String key : removedListenerKeys) {
			table.remove(key);
		}
		removedListenerKeys.clear();
	}

	static class ListenerContainer {
		UDPConnectionServiceListener listener;
		boolean available = false;
	}

	private interface FetchIPInfosTaskListener {
		void onFinish(IPInfos infos);
	}

	private class FetchIPInfosTask extends AsyncTask<Object, Void, IPInfos> {

		FetchIPInfosTaskListener listener = null;

		public FetchIPInfosTask(FetchIPInfosTaskListener listener) {
			this.listener = listener;
		}

        private String getLocalAddress() {
            try {
                for (Enumeration<NetworkInterface> en = NetworkInterface
                        .getNetworkInterfaces(); en.hasMoreElements();) {
                    NetworkInterface intf = en.nextElement();
                    if (intf!=null) {
                    	PNLog.d(LogFilter.RAW_NETWORK, "Network I/F : " + intf.getName());
						for (Enumeration<InetAddress> enumIpAddr = intf
                                .getInetAddresses(); enumIpAddr!=null && enumIpAddr.hasMoreElements();) {
                            InetAddress inetAddress = enumIpAddr.nextElement();
                            // The first address that is not loopback, not unspecified and contains
                            // no colon wins; any colon excludes every IPv6 form, so only dotted
                            // IPv4 is returned.
                            String address = inetAddress.getHostAddress();
                            PNLog.d(LogFilter.RAW_NETWORK, "Choose:"+intf.getName() + ":"+ address);

                            // Skip loopback, unspecified and IPv6 addresses
                            if (!address.equals("127.0.0.1") &&
                                    !address.contains("::1") &&
                                    !address.equals("0.0.0.0") &&
                                    !address.contains(":"))
                                return address;
                            else
                                PNLog.d(LogFilter.RAW_NETWORK, "Invalid Address... " +" "+ intf.getName()+":"+address);
                        }
                    }
                }
            } catch (SocketException e) {
                PNLog.e(e);
            }
            PNLog.w("Couldn't find local ip address.");
            return null;
        }

		private synchronized IPInfos fetchIPInfos() {
			IPInfos ipInfos = new IPInfos();
			try {
				// ipInfos is new on every call, so both null checks hold and each attempt resolves
				// the host and binds again.
				if (ipInfos.serverIP == null) {
					ipInfos.serverIP = InetAddress.getByName(InternalSettings.mPrimaryHost);
					ipInfos.serverPort = InternalSettings.UDP_PRIMARY_PORT;
				}
                if (ipInfos.boundLocalIP == null) {
                    // Sent before getBoundPort is read, so the socket has a local port to report.
                    socket.sendDummyForBind(InternalSettings.mPrimaryHost, InternalSettings.UDP_PRIMARY_PORT);
                    ipInfos.boundLocalIP = getLocalAddress();
                    ipInfos.boundLocalPort = socket.getBoundPort();
                }
				PNLog.i(LogFilter.RAW_NETWORK, ipInfos.toString());
			} catch (UnknownHostException e) {
				PNLog.e(e);
			}
			return ipInfos;
		}

		@Override
		protected IPInfos doInBackground(Object... params) {
			// Retries with no delay until a local address of at least 4 characters is found. An
			// UnknownHostException leaves boundLocalIP null, which forces another attempt.
			while (true) {
				IPInfos infos = fetchIPInfos();
                if (infos.boundLocalIP != null && infos.boundLocalIP.length() >= 4) {
					return infos;
				}
			}
		}

		@Override
		protected void onPostExecute(IPInfos result) {
			// AsyncTask runs onPostExecute on the main thread, so onFinish and the first
			// onAvailable calls happen there.
			this.listener.onFinish(result);
		}
	}

	/**
	 * Holder filled by the task and replaced as a whole in onFinish; the getters and send methods
	 * read its fields.
	 */
	private class IPInfos {

		InetAddress serverIP = null;
		int serverPort = 0;
		String boundLocalIP = null;
		int boundLocalPort = 0;

		public String toString() {
			return "ServerIP:"+(serverIP == null ? "none" : serverIP + ":" + serverPort) + " "
					+ "LocalIP:"+(boundLocalIP == null ? "none" : boundLocalIP + ":" + boundLocalPort);
		}

	}

}
