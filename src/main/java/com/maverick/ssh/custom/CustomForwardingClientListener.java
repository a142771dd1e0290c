/*
 * Listener that does nothing on forwarding events except a stop, which it reports to the server as
 * a global request over the stored connection.
 */
package com.maverick.ssh.custom;

import com.maverick.ssh.SshTunnel;
import com.maverick.ssh2.GlobalRequest;
import com.maverick.ssh2.Ssh2Client;
import com.maverick.util.ByteArrayWriter;
import com.sshtools.net.ForwardingClientListener;

import java.net.SocketAddress;

public class CustomForwardingClientListener implements ForwardingClientListener {

	Ssh2Client ssh2;
	
	public CustomForwardingClientListener(Ssh2Client ssh2) {
		this.ssh2 = ssh2;
	}
	
	@Override
	public void channelClosed(int type, String localEnd,
			SshTunnel channel) {
		
	}

	@Override
	public void channelFailure(int type, String localEnd,
			String remoteHost, int remotePort, boolean exceededLimit,
			Throwable cause) {
		
	}

	@Override
	public void channelOpened(int type, String localEnd,
			SshTunnel forwardingChannel) {
		
	}

	@Override
	public void forwardingStarted(int type, String localEnd,
			String remoteHost, int remotePort) {
		
	}

	public void forwardingStopped(int type, String localEnd, String remoteHost, int remotePort) {
		// Only local forwardings are reported to the server
		if(type == 1) {
			
			try { 
				
				int localPort = -1;
				String localHost = "";

				int idx = localEnd.indexOf(':');
				
				if(idx == -1) {
					localPort = Integer.parseInt(localEnd);
				} else {
					localPort = Integer.parseInt(localEnd.substring(idx + 1));
					localHost = localEnd.substring(0, idx);
				}
				
				// Same field order as the start request sent by CustomForwardingClient: target
				// host, target port, bind host, bind port.
				ByteArrayWriter baw = new ByteArrayWriter();
			    baw.writeString(remoteHost);
			    baw.writeInt(remotePort);
			    baw.writeString(localHost);
			    baw.writeInt(localPort);
			    
			    GlobalRequest g = new GlobalRequest(
			    		"local-forwarding-cancelled@" + System.getProperty("ssh.request.domain", "3sp.com"), 
			            baw.toByteArray());
			    
			    // No reply is requested, so the call does not wait on the server; any exception,
			    // including a port that does not parse, is dropped so the caller is unaffected.
			    ssh2.sendGlobalRequest(g, false);
			    
			} catch(Exception e) { }
		    
		}
		
	}

	@Override
	public boolean acceptLocalForwarding(SocketAddress localAddress,
			String hostToConnect, int portToConnect) {
		// Every local connection is accepted, whatever its source address or target.
		return true;
	}

	@Override
	public void forwardingCancelled(int type, String localEnd,
			String remoteHost, int remotePort) {
		
	}

}
