// Stand-in for the SSH library's listener of forwarding events.
package com.sshtools.net;

import com.maverick.ssh.SshTunnel;
import java.net.SocketAddress;

public interface ForwardingClientListener {
	void channelClosed(int type, String localEnd, SshTunnel channel);

	void channelFailure(int type, String localEnd, String remoteHost, int remotePort, boolean exceededLimit,
			Throwable cause);

	void channelOpened(int type, String localEnd, SshTunnel forwardingChannel);

	void forwardingStarted(int type, String localEnd, String remoteHost, int remotePort);

	void forwardingStopped(int type, String localEnd, String remoteHost, int remotePort);

	boolean acceptLocalForwarding(SocketAddress localAddress, String hostToConnect, int portToConnect);

	void forwardingCancelled(int type, String localEnd, String remoteHost, int remotePort);
}
