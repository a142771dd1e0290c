// Stand-in for the SSH library's transport: the byte streams an SSH session runs over.
package com.maverick.ssh;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface SshTransport {
	InputStream getInputStream() throws IOException;

	OutputStream getOutputStream() throws IOException;

	void close() throws IOException;

	String getHost();

	SshTransport duplicate() throws IOException;
}
