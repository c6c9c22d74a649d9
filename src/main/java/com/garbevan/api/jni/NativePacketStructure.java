/*
 * Mutable record that the native receive call fills with the sender's address, port and payload.
 */
package com.garbevan.api.jni;

public class NativePacketStructure {
	public byte address[] = new byte[4]; 
	public int port;
	public byte data[];
	public int length;
	public int ttl;
}
