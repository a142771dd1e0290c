/*
 * Checks that CustomSocketTransport carries full SSH sessions over TLS, both directly and through
 * an authenticating HTTPS proxy, and that its duplicates do the same. Direct sessions use the
 * in-process server's TLS relay. Proxied ones go through a local relay that dials the SSH port
 * only after the client speaks.
 */
package com.maverick.ssh.custom;

import static org.junit.Assert.*;

import com.maverick.ssh2.Ssh2Client;
import java.io.IOException;
import java.net.*;
import javax.net.ssl.*;
import org.junit.Test;
import org.littleshoot.proxy.*;
import org.littleshoot.proxy.impl.DefaultHttpProxyServer;
import server.StandInServer;

public class CustomSocketTransportTest {
	final StandInServer server = new StandInServer(0, 0, "secret", "3sp.com");

	public CustomSocketTransportTest() throws Exception {
	}

	/**
	 * Disconnecting the first session ends its connection, so the duplicate has to carry a second
	 * session of its own.
	 */
	static void assertSshRunsOver(CustomSocketTransport transport) throws Exception {
		assertEquals("127.0.0.1", transport.getHost());
		new Ssh2Client(transport, "tester", "secret").disconnect();
		new Ssh2Client(transport.duplicate(), "tester", "secret").disconnect();
	}

	/**
	 * Starts a new LittleProxy that itself speaks TLS with the test certificate and accepts only
	 * proxyuser with proxypass, then connects through it to the target.
	 */
	static CustomSocketTransport viaProxy(int targetPort, String password) throws Exception {
		SSLContext tls = StandInServer.tlsContext();
		int proxyPort = DefaultHttpProxyServer.bootstrap().withAddress(new InetSocketAddress("127.0.0.1", 0))
				.withSslEngineSource(new SslEngineSource() {
					public SSLEngine newSslEngine() {
						return tls.createSSLEngine();
					}

					public SSLEngine newSslEngine(String host, int port) {
						return newSslEngine();
					}
				}).withAuthenticateSslClients(false).withProxyAuthenticator(new ProxyAuthenticator() {
					public boolean authenticate(String user, String password) {
						return user.equals("proxyuser") && password.equals("proxypass");
					}

					public String getRealm() {
						return "test";
					}
				}).start().getListenAddress().getPort();
		return CustomSocketTransport.connectViaProxy("127.0.0.1", targetPort, "127.0.0.1", proxyPort, "proxyuser",
				password, "tester");
	}

	/** Reaches the SSH port once the client has spoken, as LittleProxy can drop what a target sends first. */
	int clientFirstRelay() throws IOException {
		ServerSocket relay = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			try {
				// Loops so that a duplicate's second connection is also relayed.
				while (true) {
					Socket client = relay.accept();
					// Blocks for the client's first byte before dialling the SSH port, then sends
					// that byte ahead of the copied streams so nothing is lost.
					int first = client.getInputStream().read();
					Socket ssh = new Socket("127.0.0.1", server.sshPort);
					ssh.getOutputStream().write(first);
					Ssh2Client.copy(client.getInputStream(), ssh.getOutputStream(), client, ssh);
					Ssh2Client.copy(ssh.getInputStream(), client.getOutputStream(), client, ssh);
				}
			} catch (IOException e) {
			}
		}).start();
		return relay.getLocalPort();
	}

	@Test
	public void sshRunsOverTlsAndDuplicates() throws Exception {
		// The default socket factory must trust the test certificate for these sessions to
		// succeed.
		assertSshRunsOver(new CustomSocketTransport("127.0.0.1", server.tlsPort));
		assertSshRunsOver(new CustomSocketTransport((SSLSocketFactory) SSLSocketFactory.getDefault(), "127.0.0.1",
				server.tlsPort));
		try {
			// The same server reached by the name localhost must fail the handshake, so the
			// transport has to check the host name against the certificate.
			new CustomSocketTransport("localhost", server.tlsPort).getInputStream().read();
			fail();
		} catch (SSLHandshakeException e) {
		}
	}

	@Test
	public void proxyRetriesWithBasicCredentials() throws Exception {
		assertSshRunsOver(viaProxy(clientFirstRelay(), "proxypass"));
		try {
			// Targets the SSH port directly, as the proxy refuses before any tunnel exists.
			viaProxy(server.sshPort, "wrong");
			fail();
		} catch (IOException e) {
			// The proxy's final start line is appended to the message verbatim.
			assertEquals("Proxy tunnel setup failed: HTTP/1.1 407 Proxy Authentication Required", e.getMessage());
		}
	}
}
