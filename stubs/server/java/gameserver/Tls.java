/*
 * Stand-in for the outside https hosts the client's code names: the store's billing server
 * (billing.addons.example), Twitter (api.twitter.com) and Facebook (graph.facebook.com). One TLS
 * listener on port 443 of the stand-in address hands each request to the stand-in for its Host. Its
 * certificate, for those names, is made with the JDK's keytool into target/standin-tls.p12 when
 * missing. The client reaches it through two run settings: -Djdk.net.hosts.file, a file naming the
 * stand-in address for the hosts (hosts() gives its line), and -Djavax.net.ssl.trustStore, the same
 * keystore (password "stand-in").
 */
package gameserver;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Tls {
	static final String KEYSTORE = "target/standin-tls.p12", PASSWORD = "stand-in";
	static final List<String> HOSTS = List.of("billing.addons.example", "api.twitter.com", "graph.facebook.com");

	/** handlers: one per name of HOSTS. */
	static HttpsServer start(InetAddress address, Executor pool, Map<String, HttpHandler> handlers) throws Exception {
		if (!new File(KEYSTORE).isFile()) {
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", KEYSTORE,
					"-storepass", PASSWORD, "-alias", "stand-in", "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=stand-in",
					"-ext", "san=dns:" + String.join(",dns:", HOSTS)).inheritIO().start();
			if (keytool.waitFor() != 0) {
				throw new IOException("keytool could not make " + KEYSTORE);
			}
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(KEYSTORE)) {
			keys.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, PASSWORD.toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(address, 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		https.createContext("/", ex -> handlers.get(ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "")).handle(ex));
		https.setExecutor(pool);
		https.start();
		return https;
	}

	/** A hosts file line that names address for the hosts. */
	public static String hosts(String address) {
		return address + " " + String.join(" ", HOSTS) + "\n";
	}
}
