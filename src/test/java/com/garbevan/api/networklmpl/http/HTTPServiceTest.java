/*
 * Checks that HTTPService.getRequestWithUrl throws HttpFailureException when a response body ends
 * before its announced Content-Length. A background thread on a one-connection server socket reads
 * the request head, writes a head that promises 100 bytes, sends only 7 of them and closes. The
 * test joins that thread once the call has failed.
 */
package com.garbevan.api.networklmpl.http;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import static org.junit.Assert.fail;

/** The HTTP requests' error paths. */
@RunWith(RobolectricTestRunner.class)
public class HTTPServiceTest {
	@Test
	public void aBodyCutShortFailsTheRequest() throws Exception {
		// Port 0 picks a free port and the backlog is 1; the bind address comes from the "server"
		// system property, defaulting to 127.0.0.2.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName(System.getProperty("server", "127.0.0.2")))) {
			Thread answer = new Thread(() -> {
				try (Socket socket = server.accept(); OutputStream out = socket.getOutputStream()) {
					BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream(), "US-ASCII"));
					while (!request.readLine().isEmpty()); // the request's head
					// The connection drops after 7 of the 100 bytes the response announces.
					out.write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n{\"a\":1,".getBytes("US-ASCII"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			});
			answer.start();
			String url = "http://" + server.getInetAddress().getHostAddress() + ":" + server.getLocalPort() + "/api/x";
			try {
				// fail runs only if the call returns, and its message shows what came back.
				fail("a cut-short body was returned: " + new HTTPService().getRequestWithUrl(url, null));
			} catch (HttpFailureException expected) {
			}
			answer.join();
		}
	}
}
