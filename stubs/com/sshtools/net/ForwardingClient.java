// Stand-in for the SSH library's forwarding client: local port forwarding over direct-tcpip channels.
package com.sshtools.net;

import com.maverick.ssh.SshException;
import com.maverick.ssh.SshTunnel;
import com.maverick.ssh2.Ssh2Client;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

public class ForwardingClient {
	protected Hashtable<String, SocketListener> socketlisteners = new Hashtable<>();
	protected Hashtable<String, Vector<ActiveTunnel>> outgoingtunnels = new Hashtable<>();
	protected Vector<ForwardingClientListener> clientlisteners = new Vector<>();
	private final Ssh2Client ssh;

	public ForwardingClient(Ssh2Client ssh) {
		this.ssh = ssh;
	}

	public void addListener(ForwardingClientListener listener) {
		clientlisteners.add(listener);
	}

	public void startLocalForwarding(String addressToBind, int portToBind, String hostToConnect, int portToConnect)
			throws SshException {
		String key = addressToBind + ":" + portToBind;
		SocketListener listener;
		try {
			listener = new SocketListener(key, new ServerSocket(portToBind, 50, InetAddress.getByName(addressToBind)),
					hostToConnect, portToConnect);
		} catch (IOException e) {
			throw new SshException("Cannot bind " + key + ": " + e.getMessage(), 14, e);
		}
		socketlisteners.put(key, listener);
		outgoingtunnels.put(key, new Vector<>());
		new Thread(listener::acceptConnections).start();
		for (ForwardingClientListener l : clientlisteners) {
			l.forwardingStarted(1, key, hostToConnect, portToConnect);
		}
	}

	public ActiveTunnel[] getLocalForwardingTunnels(String key) throws IOException {
		return outgoingtunnels.get(key).toArray(new ActiveTunnel[0]);
	}

	public boolean hasLocalForwarding(String addressToBind, int portToBind) {
		return socketlisteners.containsKey(addressToBind + ":" + portToBind);
	}

	public class SocketListener {
		private final String key, hostToConnect;
		private final ServerSocket server;
		private final int portToConnect;

		SocketListener(String key, ServerSocket server, String hostToConnect, int portToConnect) {
			this.key = key;
			this.server = server;
			this.hostToConnect = hostToConnect;
			this.portToConnect = portToConnect;
		}

		void acceptConnections() {
			try {
				while (true) {
					Socket socket = server.accept();
					new Thread(() -> open(socket)).start();
				}
			} catch (IOException e) {
			}
		}

		private void open(Socket socket) {
			try {
				for (ForwardingClientListener l : clientlisteners) {
					if (!l.acceptLocalForwarding(socket.getRemoteSocketAddress(), hostToConnect, portToConnect)) {
						socket.close();
						return;
					}
				}
				new ActiveTunnel(key, socket, ssh.openForwardingChannel(hostToConnect, portToConnect,
						socket.getInetAddress().getHostAddress(), socket.getPort()));
			} catch (Exception e) {
				Ssh2Client.close(socket);
			}
		}

		public void stop() {
			Ssh2Client.close(server);
			for (ForwardingClientListener l : clientlisteners) {
				l.forwardingStopped(1, key, hostToConnect, portToConnect);
			}
		}

		public String getHostToConnect() {
			return hostToConnect;
		}

		public int getPortToConnect() {
			return portToConnect;
		}
	}

	public class ActiveTunnel {
		private final Vector<ActiveTunnel> tunnels;
		private final Socket socket;
		private final SshTunnel tunnel;

		/**
		 * This stub tells listeners nothing when a channel opens or closes, whereas the library
		 * calls channelOpened and channelClosed.
		 */
		ActiveTunnel(String key, Socket socket, SshTunnel tunnel) throws IOException {
			this.tunnels = outgoingtunnels.get(key);
			this.socket = socket;
			this.tunnel = tunnel;
			tunnels.add(this);
			Ssh2Client.copy(socket.getInputStream(), tunnel.getOutputStream(), this::stop);
			Ssh2Client.copy(tunnel.getInputStream(), socket.getOutputStream(), this::stop);
		}

		public void stop() throws IOException {
			tunnels.remove(this);
			Ssh2Client.close(socket, tunnel::close);
		}
	}
}
