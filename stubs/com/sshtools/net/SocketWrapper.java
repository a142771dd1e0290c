// Stand-in for the SSH library's transport over a plain socket.
package com.sshtools.net;

import com.maverick.ssh.SshTransport;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Abstract in this stub, unlike the library's SocketWrapper, which can be used directly.
 */
public abstract class SocketWrapper implements SshTransport {
	protected Socket socket;

	public SocketWrapper(Socket socket) {
		this.socket = socket;
	}

	public InputStream getInputStream() throws IOException {
		return socket.getInputStream();
	}

	public OutputStream getOutputStream() throws IOException {
		return socket.getOutputStream();
	}

	public void close() throws IOException {
		socket.close();
	}
}
