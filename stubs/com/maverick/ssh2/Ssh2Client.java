// Stand-in for the SSH library's client: runs Apache MINA SSHD's SshClient over an SshTransport.
package com.maverick.ssh2;

import com.maverick.ssh.SshException;
import com.maverick.ssh.SshTransport;
import com.maverick.ssh.SshTunnel;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.channel.ChannelDirectTcpip;
import org.apache.sshd.client.future.ConnectFuture;
import org.apache.sshd.client.keyverifier.AcceptAllServerKeyVerifier;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.SshConstants;
import org.apache.sshd.common.channel.RequestHandler.Result;
import org.apache.sshd.common.session.ConnectionService;
import org.apache.sshd.common.util.buffer.Buffer;
import org.apache.sshd.common.util.net.SshdSocketAddress;

public class Ssh2Client {
	private static final long TIMEOUT = 30000;
	private final SshClient client = SshClient.setUpDefaultClient();
	private final List<GlobalRequestHandler> handlers = new CopyOnWriteArrayList<>();
	private final ClientSession session;

	/** MINA's one connection to a loopback socket is joined to the transport. */
	public Ssh2Client(SshTransport transport, String username, String password) throws SshException {
		client.setServerKeyVerifier(AcceptAllServerKeyVerifier.INSTANCE);
		client.setGlobalRequestHandlers(Collections.singletonList(this::globalRequest));
		client.start();
		try (ServerSocket loopback = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			ConnectFuture connecting = client.connect(username, "127.0.0.1", loopback.getLocalPort());
			Socket socket = loopback.accept();
			copy(socket.getInputStream(), transport.getOutputStream(), transport::close);
			copy(transport.getInputStream(), socket.getOutputStream(), socket);
			session = connecting.verify(TIMEOUT).getSession();
			session.addPasswordIdentity(password);
			session.auth().verify(TIMEOUT);
		} catch (IOException e) {
			client.stop();
			throw new SshException("SSH connection failed: " + e.getMessage(), 10, e);
		}
	}

	/** Copies in to out on a new thread until either ends, then closes the given resources. */
	public static void copy(InputStream in, OutputStream out, Closeable... whenDone) {
		new Thread(() -> {
			byte[] buf = new byte[32768];
			try {
				for (int n; (n = in.read(buf)) != -1;) {
					out.write(buf, 0, n);
					out.flush();
				}
			} catch (IOException e) {
			}
			close(whenDone);
		}).start();
	}

	public static void close(Closeable... resources) {
		for (Closeable c : resources) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}

	private Result globalRequest(ConnectionService service, String name, boolean wantReply, Buffer buffer)
			throws SshException {
		for (GlobalRequestHandler h : handlers) {
			if (Arrays.asList(h.supportedRequests()).contains(name)) {
				return h.processGlobalRequest(new GlobalRequest(name, buffer.getCompactData())) ? Result.ReplySuccess
						: Result.ReplyFailure;
			}
		}
		return Result.Unsupported;
	}

	public void addRequestHandler(GlobalRequestHandler handler) {
		handlers.add(handler);
	}

	public boolean sendGlobalRequest(GlobalRequest request, boolean wantReply) throws SshException {
		try {
			Buffer buffer = session.createBuffer(SshConstants.SSH_MSG_GLOBAL_REQUEST);
			buffer.putString(request.getName());
			buffer.putBoolean(wantReply);
			buffer.putRawBytes(request.getData());
			if (wantReply) {
				return session.request(request.getName(), buffer, TIMEOUT) != null;
			}
			session.writePacket(buffer);
			return true;
		} catch (IOException e) {
			throw new SshException("Global request " + request.getName() + " failed", 10, e);
		}
	}

	public SshTunnel openForwardingChannel(String hostToConnect, int portToConnect, String originatingHost,
			int originatingPort) throws SshException {
		try {
			ChannelDirectTcpip channel = session.createDirectTcpipChannel(
					new SshdSocketAddress(originatingHost, originatingPort),
					new SshdSocketAddress(hostToConnect, portToConnect));
			channel.open().verify(TIMEOUT);
			return new SshTunnel(channel);
		} catch (IOException e) {
			throw new SshException("Channel to " + hostToConnect + ":" + portToConnect + " failed", 10, e);
		}
	}

	public void disconnect() throws IOException {
		session.close(false).await(TIMEOUT);
		client.stop();
	}
}
