/*
 * Keeps one TCP line connection to the primary host and fans its events out to registered
 * listeners. resume() builds a numbered TCPSocket, and stop() and sendMessage() each post work to
 * one background HandlerThread, so socket start, sends and stop run one at a time in call order.
 * Incoming lines go to a TCPEventParser, which calls back into this class. Each callback is then
 * posted to every observer's own Handler. The shared socketCounter lets callbacks from a socket
 * that has since been replaced be ignored.
 */
package com.garbevan.api.networklmpl.tcp;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Pair;

import com.garbevan.InternalSettings;
import com.garbevan.InternetMatchPeer;
import com.garbevan.GarbevanController;
import com.garbevan.api.networklmpl.tcp.event.TCPEventListener;
import com.garbevan.api.networklmpl.tcp.event.TCPEventParser;
import com.garbevan.api.networklmpl.tcp.lib.SocketManager;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.util.concurrent.ConcurrentHashMap;

/**
 *
 * Pankiaサーバーとの間にコネクションを確立する。
 * あるデバイス間にこのクラスのインスタンスが二つ(もしくはそれ以上)あることはないものとする。
 *
 */
public class TCPBackChannel implements TCPEventParser.TCPEventParserListener {

	private static String THREADNAME = "TCPBackChannel";
	/**
	 * Every socket start, send and stop is posted here, so they run one after another on the
	 * single worker thread.
	 */
	private Handler workerThreadHandler;
	private TCPSocket mSocket;
	/**
	 * Read and written only inside the synchronized resume() and stop(), so two resumes in a row
	 * start one socket and two stops stop it once.
	 */
	private boolean hasSocketStarted;

	private static TCPBackChannel instance;
	/**
	 * Keyed by the caller's tag. Each entry pairs the Handler of the thread that registered with
	 * its listener, so events are delivered on that thread.
	 */
	private ConcurrentHashMap<String, Pair<Handler, TCPEventListener>> observers;

	/**
	 * Raised once per new socket, and each TCPSocket keeps the value it was built with. Example:
	 * resume() makes socket 1, then stop() and resume() make socket 2; a late onDisconnect from
	 * socket 1 sees 2 != 1 and is dropped.
	 */
	private int socketCounter = 0;



	/**
	 * Lazily built under the class lock, so concurrent first calls share one instance and one
	 * worker thread.
	 */
	public static synchronized TCPBackChannel getInstance(){
		if(null == instance)
		{
			instance = new TCPBackChannel();
		}
		return instance;
	}

	private TCPBackChannel() {
		observers = new ConcurrentHashMap<String, Pair<Handler, TCPEventListener>>();
		// The thread is started before getLooper(), which waits until the thread's Looper exists,
		// so the Handler below is bound to it.
		HandlerThread thread = new HandlerThread(THREADNAME, Thread.NORM_PRIORITY);
		thread.start();
		workerThreadHandler = new Handler(thread.getLooper());

		// The parser reports decoded events through the TCPEventParserListener methods below.
		parser = new TCPEventParser(this);
	}



	/**
	 * A second call with the same tag replaces the earlier entry. The Handler wraps the calling
	 * thread's Looper, so the caller must be on a thread that has one.
	 */
	public void setTCPEventListener(String tag, TCPEventListener listener){
		PNLog.d(LogFilter.TCP, "Set TCP event listener.");
		observers.put(tag, Pair.create(new Handler(Looper.myLooper()), listener));
	}

	public synchronized void resume(){
		PNLog.d(LogFilter.TCP, "Resume TCP connection. Has socket started? " + hasSocketStarted);
		if(!hasSocketStarted){
			// Set and cleared under the lock, so a resume() right after a stop() starts a new
			// socket while the posted stop ends the old one.
			hasSocketStarted = true;
			// To check if this socket is valid or not.
			final TCPSocket socket = mSocket = new TCPSocket(++socketCounter);
			// The runnable works on the local socket and not on mSocket, so a later resume()
			// cannot redirect this start.
			workerThreadHandler.post(new Runnable(){
				public void run(){
					PNLog.d(LogFilter.TCP, "Start TCP socket.");
					socket.start(workerThreadHandler, THREADNAME, InternalSettings.mPrimaryHost, InternalSettings.TCP_BACKCHANNEL_PORT);

					// Observe events of the current session
					sendMessage("observe " + GarbevanController.getSessionID());
				}
			});
		}
	}

	public synchronized void stop(){
		PNLog.d(LogFilter.TCP, "Stop TCP connection. Has socket started? " + hasSocketStarted);
		if(hasSocketStarted){
			// Captured before posting because a resume() that follows may replace mSocket before
			// the stop runs.
			final TCPSocket socket = mSocket;
			hasSocketStarted = false;
			workerThreadHandler.post(new Runnable(){
				public void run(){
					PNLog.i(LogFilter.TCP, "Stop TCP socket.");
					socket.stop("Called disconnect method.");
				}
			});
		}
	}

	/**
	 * mSocket is read when the runnable runs on the worker thread, not when it is posted. The
	 * message therefore goes to whichever socket is current then, behind any start or stop already
	 * queued.
	 */
	public synchronized void sendMessage(final String message){
		PNLog.i(LogFilter.TCP, "TCPBackChannel::sendMessage(). "+message);
		workerThreadHandler.post(new Runnable(){
			public void run(){
				mSocket.sendLine(true, message);
			}
		});
	}


	// Socket
	private class TCPSocket extends SocketManager{

		/**
		 * The socketCounter value at creation. Each callback compares it with the current counter.
		 */
		private int availableSocketNumber;

		public TCPSocket(int num){
			availableSocketNumber = num;
		}

		@Override
		protected synchronized void onConnect() {
			PNLog.i(LogFilter.TCP, "TCPSocket::onConnect.");
		}

		@Override
		protected synchronized void onError(final Throwable t) {
			if(socketCounter != availableSocketNumber){
				PNLog.w("Not same counter. " + socketCounter + ":" + availableSocketNumber);
				return;
			}

			// Interrupts are passed to observers like other errors but are not logged.
			if(!(t instanceof InterruptedException)){
				PNLog.e(t);
			}
			// Only the throwable's message reaches the observers, each on its own thread.
			for(final Pair<Handler, TCPEventListener> observer : observers.values()){
				observer.first.post(new Runnable(){
					public void run(){
						observer.second.onError(t.getMessage());
					}
				});
			}
		}

		@Override
		protected synchronized void onDisconnect(final String reason) {
			PNLog.i(LogFilter.TCP, "TCPSocket::onDisconnect. " + reason);
			if(socketCounter != availableSocketNumber){
				PNLog.w("Not same counter. " + socketCounter + ":" + availableSocketNumber);
				return;
			}

			for(final Pair<Handler, TCPEventListener> observer : observers.values()){
				observer.first.post(new Runnable(){
					public void run(){
						observer.second.onDisconnect(reason);
					}
				});
			}
		}

		@Override
		protected synchronized void onRecvLine(final String line) {
			if (LogFilter.TCP.IsEnabled()) {
				PNLog.d(LogFilter.TCP, "TCPSocket::onRecvLine. " + line);
			}
			if(socketCounter != availableSocketNumber){
				PNLog.w("Not same counter. " + socketCounter + ":" + availableSocketNumber);
				return;
			}

			// The parser calls the listener methods below synchronously while this lock is held,
			// and they post the events on to the observers.
			parser.parseTCPEvent(line);

		}

	}


	private TCPEventParser parser;


	/**
	 * This and each of the seven parser callbacks below forward the event unchanged by posting it
	 * to every registered observer's Handler.
	 */
	@Override
	public void onJoinedUser(final InternetMatchPeer peer) {
		for (final Pair<Handler, TCPEventListener> observer : observers.values()) {
			observer.first.post(new Runnable() {
				public void run() {
					observer.second.onJoinedUser(peer);
				}
			});
		}
	}

	@Override
	public void onLeaveUser(final InternetMatchPeer peer) {
		for (final Pair<Handler, TCPEventListener> observer : observers.values()) {
			observer.first.post(new Runnable() {
				public void run() {
					observer.second.onLeaveUser(peer);
				}
			});
		}
	}

	@Override
	public void onUpdateJoinedUsers() {
		for (final Pair<Handler, TCPEventListener> observer : observers.values()) {
			observer.first.post(new Runnable() {
				public void run() {
					observer.second.onUpdateJoinedUsers();
				}
			});
		}
	}

	@Override
	public void onMatchStartSuccess(final String value) {
		for (final Pair<Handler, TCPEventListener> observer : observers.values()) {
			observer.first.post(new Runnable() {
				public void run() {
					observer.second.onMatchStartSuccess(value);
				}
			});
		}
	}

	@Override
	public void onMatchStartFailed(final String error) {
		for (final Pair<Handler, TCPEventListener> observer : observers.values()) {
			observer.first.post(new Runnable() {
				public void run() {
					observer.second.onMatchStartFailed(error);
				}
			});
		}
	}

	@Override
	public void onReceivedMatchStartPacket() {
		for (final Pair<Handler, TCPEventListener> observer : observers.values()) {
			observer.first.post(new Runnable() {
				public void run() {
					observer.second.onReceivedMatchStartPacket();
				}
			});
		}
	}

	@Override
	public void onMatchFinish(final boolean isShowNotification, final int changePoint, final int newPoint) {
		for (final Pair<Handler, TCPEventListener> observer : observers.values()) {
			observer.first.post(new Runnable() {
				public void run() {
					observer.second.onMatchFinish(isShowNotification, changePoint, newPoint);
				}
			});
		}
	}

	@Override
	public void onSessionDelete(final String sessionId) {
		for (final Pair<Handler, TCPEventListener> observer : observers.values()) {
			observer.first.post(new Runnable() {
				public void run() {
					observer.second.onSessionDelete(sessionId);
				}
			});
		}
	}

}
