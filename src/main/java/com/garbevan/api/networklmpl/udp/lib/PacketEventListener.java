package com.garbevan.api.networklmpl.udp.lib;

import java.io.IOException;

/**
 * Told by the socket's worker threads when the socket fails.
 */
public interface PacketEventListener {
	void handleIOException(IOException e);
}
