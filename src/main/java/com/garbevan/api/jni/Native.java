package com.garbevan.api.jni;

import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

/**
 * Native library wrapper.
 * You must call initialize() then you can call any otherwise it throws UnsatisfiedLinkError.
 */
public class Native {
	private static final String NATIVELIBRARY = "plugins";
	public static boolean isAvailable = false;

	static {
		// Without the library the class still loads; its native methods then throw
		// UnsatisfiedLinkError, as the class comment says.
		initialize();
		if( isAvailable && !NativeInitialize() )
		{
			throw new RuntimeException("native init failed");
		}
	}

	/**
	 * Repeated calls are no-ops once loaded. A load failure is only logged and leaves isAvailable
	 * false.
	 */
	public static synchronized void initialize() {
		if (isAvailable) return;

		String arch = System.getProperty("os.arch");
		PNLog.i(LogFilter.UDP, "CPU Architecture is " + arch);
		try {
			System.loadLibrary( NATIVELIBRARY );
			isAvailable = true; 
		} catch ( Throwable t ) {
			PNLog.e(t.toString());
			PNLog.e("Could not load library. Invalid CPU architecture.");
		}

		// Logged whether or not loading succeeded.
		PNLog.i(LogFilter.UDP, "Load native library : " + NATIVELIBRARY);
	}
	
	
	/**
	 * Native initialize method.
	 * @return false if initializing the native proxy failed.
	 */
	public static native boolean NativeInitialize();
	
	/**
	 * OpenDatagramSocket method.
	 * invoke to open datagram socket.
	 */
	public static native int OpenDatagramSocket();
	
	/**
	 * SendTo method.
	 * send datagram packet
	 * @param ttl: ttl
	 * @param address: remote address;
	 * @param port: remote port;
	 * @param data: send data;
	 * @param length: data length;
	 * @param socket: socket fd;
	 */
	public static native int SendTo(int ttl, byte address[], int port, byte data[], int length, int socket);

	/**
	 * RecvFrom method.
	 * receive datagram packet
	 * @param data: recevied packet infomation;
	 * @param length: receive buffer size;
	 * @param socket: socket fd;
	 */
	public static native int RecvFrom(NativePacketStructure data, int length, int socket);

	/**
	 * Close method.
	 * @param socket: socket fd;
	 */
	public static native int Close(int socket);

	/**
	 * GetErrno method.
	 */
	public static native int GetErrno();	
	
	/**
	 * GetLocalPort method.
	 * return bound port number 
	 * @param socket: socket fd;
	 */
	public static native int GetLocalPort(int socket);

	/**
	 * GetErrorString method.
	 */
	public static native String GetErrorString();
	
	/**
	 * UDPSendAndRecvTest method.
	 */
	public static native String UDPSendAndRecvTest();
	
	/**
	 * GetMacAddress method.
	 */
	public static native String GetMacAddress();

	public static native int CreateSymLinkJNI(String src, String dst);
}
