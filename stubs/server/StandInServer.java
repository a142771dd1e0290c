// Stand-in for the custom server that the forwarding classes talk to, on Apache MINA SSHD.
package server;

import com.maverick.ssh2.Ssh2Client;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.apache.sshd.common.SshConstants;
import org.apache.sshd.common.channel.RequestHandler.Result;
import org.apache.sshd.common.session.ConnectionService;
import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.util.buffer.Buffer;
import org.apache.sshd.common.util.buffer.ByteArrayBuffer;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

public class StandInServer {
	public final List<String> lines = new CopyOnWriteArrayList<>();
	public final int sshPort, tlsPort;
	private final String domain;
	private final Map<String, byte[]> forwardings = new ConcurrentHashMap<>();
	private final SshServer sshd = SshServer.setUpDefaultServer();
	private final ServerSocket tls;

	public StandInServer(int sshPort, int tlsPort, String password, String domain) throws Exception {
		this.domain = domain;
		sshd.setHost("127.0.0.1");
		sshd.setPort(sshPort);
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		sshd.setPasswordAuthenticator((user, pass, session) -> password.equals(pass));
		sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
		sshd.setGlobalRequestHandlers(Collections.singletonList(this::globalRequest));
		sshd.start();
		this.sshPort = sshd.getPort();
		tls = tlsContext().getServerSocketFactory().createServerSocket(tlsPort, 50, InetAddress.getByName("127.0.0.1"));
		this.tlsPort = tls.getLocalPort();
		new Thread(this::relayTls).start();
	}

	public static SSLContext tlsContext() throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/localhost.p12")) {
			keys.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "changeit".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	private void relayTls() {
		try {
			while (true) {
				Socket client = tls.accept();
				Socket ssh = new Socket("127.0.0.1", sshPort);
				Ssh2Client.copy(client.getInputStream(), ssh.getOutputStream(), client, ssh);
				Ssh2Client.copy(ssh.getInputStream(), client.getOutputStream(), client, ssh);
			}
		} catch (IOException e) {
		}
	}

	private Result globalRequest(ConnectionService service, String name, boolean wantReply, Buffer buffer) {
		if (!name.endsWith("@" + domain)) {
			say("refused " + name);
			return Result.ReplyFailure;
		}
		byte[] data = buffer.getCompactData();
		Buffer fields = new ByteArrayBuffer(data);
		String target = fields.getString() + ":" + fields.getInt();
		String bind = fields.getString() + ":" + fields.getInt();
		if (name.startsWith("local-forwarding-started@")) {
			forwardings.put(bind, data);
		} else if (name.startsWith("local-forwarding-cancelled@")) {
			forwardings.remove(bind);
		} else {
			return Result.Unsupported;
		}
		say(name.substring(0, name.indexOf('@')) + " " + bind + " -> " + target);
		return Result.ReplySuccess;
	}

	/** Asks every connected client to cancel the local forwarding bound at the given address and port. */
	public void cancel(String bindAddress, int bindPort) throws IOException {
		byte[] data = forwardings.get(bindAddress + ":" + bindPort);
		if (data == null) {
			say("no forwarding at " + bindAddress + ":" + bindPort);
			return;
		}
		for (Session session : sshd.getActiveSessions()) {
			Buffer buffer = session.createBuffer(SshConstants.SSH_MSG_GLOBAL_REQUEST);
			buffer.putString("remote-client-cancelled-remote-forwarding@" + domain);
			buffer.putBoolean(false);
			buffer.putRawBytes(data);
			session.writePacket(buffer);
		}
	}

	private void say(String line) {
		lines.add(line);
		System.out.println(line);
	}

	public static void main(String[] args) throws Exception {
		StandInServer server = new StandInServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]), args[2],
				System.getProperty("ssh.request.domain", "3sp.com"));
		System.out.println("SSH on 127.0.0.1:" + server.sshPort + ", SSH over TLS on 127.0.0.1:" + server.tlsPort);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			String[] words = line.trim().split("\\s+");
			if (words.length == 3 && words[0].equals("cancel")) {
				server.cancel(words[1], Integer.parseInt(words[2]));
			}
		}
	}
}
