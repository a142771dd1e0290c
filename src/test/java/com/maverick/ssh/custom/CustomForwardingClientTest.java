/*
 * Runs CustomForwardingClient against an in-process SSH server reached over TLS and checks what
 * the server logs from its global requests. It also checks what the client's listener and the
 * shared event service receive. Every test binds the same free loopback port and forwards it to
 * the server's plain SSH port, so a working tunnel answers with an SSH banner.
 */
package com.maverick.ssh.custom;

import static org.junit.Assert.*;

import com.maverick.events.EventServiceImplementation;
import com.maverick.ssh.SshException;
import com.maverick.ssh2.Ssh2Client;
import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import server.StandInServer;

public class CustomForwardingClientTest {
	final StandInServer server = new StandInServer(0, 0, "secret", "3sp.com");
	final int port;
	final String forwarding;

	/**
	 * Finds a free port by binding and releasing it. The expected text mirrors the server's log
	 * format: bind end first, then target.
	 */
	public CustomForwardingClientTest() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		forwarding = "127.0.0.1:" + port + " -> 127.0.0.1:" + server.sshPort;
	}

	/**
	 * Always forwards to this test's server SSH port, even when the session goes to another
	 * server, so only the handling of the announcement differs between servers.
	 */
	CustomForwardingClient start(StandInServer to, boolean failOnRemoteUnavailable) throws Exception {
		Ssh2Client ssh = new Ssh2Client(new CustomSocketTransport("127.0.0.1", to.tlsPort), "tester", "secret");
		CustomForwardingClient client = new CustomForwardingClient(ssh, failOnRemoteUnavailable);
		client.startLocalForwarding("127.0.0.1", port, "127.0.0.1", server.sshPort);
		return client;
	}

	/**
	 * Polls up to 200 times at 25 ms, about five seconds, for effects that arrive on other
	 * threads.
	 */
	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(25);
		}
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * The banner's arrival proves the channel reached the SSH port; the caller then only reads the
	 * returned stream until the tunnel closes.
	 */
	InputStream tunnel() throws Exception {
		Socket socket = new Socket("127.0.0.1", port);
		socket.setSoTimeout(10000);
		String banner = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
		assertTrue(banner, banner.startsWith("SSH-2.0-"));
		return socket.getInputStream();
	}

	@Test
	public void startAnnouncesAndTunnels() throws Exception {
		start(server, true);
		// Checked straight after start, so the announcement must already be handled by the time
		// start returns.
		assertEquals(Arrays.asList("local-forwarding-started " + forwarding), server.lines);
		tunnel().close();
	}

	@Test
	public void refusedAnnouncementFailsOnlyWhenAsked() throws Exception {
		StandInServer refusing = new StandInServer(0, 0, "secret", "other.example");
		try {
			start(refusing, true);
			fail();
		} catch (SshException e) {
			assertEquals(14, e.getReason());
		}
		// Binding the port again shows that the failed start released its listening socket.
		new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1")).close();
		assertTrue(start(refusing, false).hasLocalForwarding("127.0.0.1", port));
		// Both attempts are refused, and the first logged line comes from the failing one.
		assertEquals("refused local-forwarding-started@3sp.com", refusing.lines.get(0));
	}

	@Test
	public void cancelClosesTunnelsAndNotifies() throws Exception {
		CustomForwardingClient client = start(server, true);
		List<String> seen = new CopyOnWriteArrayList<>();
		client.addListener(new CustomForwardingClientListener(null) {
			@Override
			public void forwardingCancelled(int type, String localEnd, String remoteHost, int remotePort) {
				seen.add(localEnd + " -> " + remoteHost + ":" + remotePort);
			}
		});
		EventServiceImplementation.getInstance().addListener(evt -> seen.add(evt.getId() + " "
				+ evt.getAttribute("FORWARDING_TUNNEL_ENTRANCE") + " -> " + evt.getAttribute("FORWARDING_TUNNEL_EXIT")));
		InputStream active = tunnel();
		client.cancelLocalForwarding("127.0.0.1", port, true);
		// Reading to end of stream shows that the cancel closed the tunnel that was already open.
		while (active.read() != -1) {
		}
		assertFalse(client.hasLocalForwarding("127.0.0.1", port));
		// The listener callback comes before the event, and the event's attributes hold the bind
		// end and the target end.
		assertEquals(Arrays.asList(forwarding, "18 " + forwarding), seen);
		// Polled, as the server may log the cancellation after cancelLocalForwarding returns.
		await(() -> server.lines.contains("local-forwarding-cancelled " + forwarding));
		try {
			client.cancelLocalForwarding("127.0.0.1", port, true);
			fail();
		} catch (SshException e) {
			assertEquals(14, e.getReason());
		}
	}

	@Test
	public void serverCancelEndsForwarding() throws Exception {
		CustomForwardingClient client = start(server, true);
		server.cancel("127.0.0.1", port);
		// The server's request reaches the client asynchronously, so the removal is awaited.
		await(() -> !client.hasLocalForwarding("127.0.0.1", port));
	}
}
