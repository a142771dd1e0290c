// Stand-in for the SSH library's forwarded channel, on an Apache MINA SSHD direct-tcpip channel.
package com.maverick.ssh;

import java.io.InputStream;
import java.io.OutputStream;
import org.apache.sshd.client.channel.ClientChannel;

public class SshTunnel {
	private final ClientChannel channel;

	public SshTunnel(ClientChannel channel) {
		this.channel = channel;
	}

	public InputStream getInputStream() {
		return channel.getInvertedOut();
	}

	public OutputStream getOutputStream() {
		return channel.getInvertedIn();
	}

	public void close() {
		channel.close(false);
	}
}
