// Stand-in for the SSH library's handler of global requests sent by the server.
package com.maverick.ssh2;

import com.maverick.ssh.SshException;

public interface GlobalRequestHandler {
	String[] supportedRequests();

	boolean processGlobalRequest(GlobalRequest request) throws SshException;
}
