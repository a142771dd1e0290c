/*
 * Extends the forwarding client so that the server is told about local forwardings and can ask for
 * one to be closed. Starting a forwarding first sends a named global request with the target and
 * bound endpoints and waits for the server's reply. The listener added in the constructor sends a
 * matching request when a local forwarding stops. The request handler reads a cancellation request
 * with the same field layout and closes the matching local forwarding. Every request name ends in
 * the domain read from the ssh.request.domain system property, so both ends must use the same
 * value.
 */
package com.maverick.ssh.custom;

import com.maverick.events.Event;
import com.maverick.events.EventServiceImplementation;
import com.maverick.ssh.SshException;
import com.maverick.ssh2.GlobalRequest;
import com.maverick.ssh2.GlobalRequestHandler;
import com.maverick.ssh2.Ssh2Client;
import com.maverick.util.ByteArrayReader;
import com.maverick.util.ByteArrayWriter;
import com.sshtools.net.ForwardingClient;

import java.io.IOException;

/**
 * An extension to the {@link ForwardingClient} that provides some server extensions.
 */
public class CustomForwardingClient extends ForwardingClient {
	
	/**
	 * When true, a local forwarding is refused if the server answers no to the start request; when
	 * false, the forwarding starts whatever the answer.
	 */
	boolean failOnRemoteUnavailable = false;
	/**
	 * Same connection as the one given to the superclass, kept with its Ssh2Client type because
	 * global requests are sent through it.
	 */
	Ssh2Client ssh2;
	
    /**
     * The global request made by a remote client requesting that this client
     * cancel the remote forwarding that it knows about.
     */
    private static final String CANCEL_REMOTE_FORWARDING_REQUEST = "remote-client-cancelled-remote-forwarding@"
        + System.getProperty("ssh.request.domain", "3sp.com");

    /**
     * Constructor
     * 
     * @param ssh
     * @param failOnRemoteUnavailable
     * @throws SshException
     */
    public CustomForwardingClient(Ssh2Client ssh, boolean failOnRemoteUnavailable) throws SshException {
        super(ssh);
        this.ssh2 = ssh;
        this.failOnRemoteUnavailable = failOnRemoteUnavailable;
        // The listener reports stopped local forwardings back to the server over this same
        // connection.
        addListener(new CustomForwardingClientListener(ssh));
        // Registering the handler here means cancellation requests from the server are acted on
        // for as long as this client's connection lives.
        ssh.addRequestHandler(new ForwardingCancellationHandler());
    }

    @Override
    public void startLocalForwarding(String addressToBind, int portToBind,
            String hostToConnect, int portToConnect) throws SshException {
    	
    	try {
    		 // Field order is target host, target port, bind address, bind port; the listener's
    		 // stop request and the cancellation handler use the same layout.
    		 ByteArrayWriter baw = new ByteArrayWriter();
             baw.writeString(hostToConnect);
             baw.writeInt(portToConnect);
             baw.writeString(addressToBind);
             baw.writeInt(portToBind);
             
             GlobalRequest g = new GlobalRequest(
            		 "local-forwarding-started@" + System.getProperty("ssh.request.domain", "3sp.com"), 
                     baw.toByteArray());
             
             // Passing true waits for the server's reply, and the boolean is whether the server
             // accepted the request.
             boolean response = ssh2.sendGlobalRequest(g, true);
             
             // The server is asked before the local socket is bound, so when a refused request
             // throws there is nothing to undo. Example: a false reply with the flag true throws;
             // a false reply with the flag false still starts the forwarding.
             if(!response && failOnRemoteUnavailable) {
            	 throw new SshException("Remote forwarding for " + addressToBind + ":" + portToBind + 
            			 " is unavailable", 14);
             } else {
            	 super.startLocalForwarding(addressToBind, portToBind, hostToConnect, portToConnect);
             }
    	} catch(IOException ex) {
    		// Only an IOException from building or sending the request lands here, and it is
    		// rethrown as an SshException so callers see one exception type.
    		throw new SshException("Failed to start local forwarding configuration", 
       			 14, ex);
    	}

       
    }
    
    public synchronized void cancelLocalForwarding(String addressToBind,
            int portToBind, boolean closeActive) throws SshException {
        if (!socketlisteners.containsKey(addressToBind + ":" + portToBind)) {
            throw new SshException("Local forwarding has not been started for " +
                addressToBind + ":" + portToBind,
                14);
        }

        SocketListener sl = socketlisteners.get(addressToBind +
                ":" + portToBind);

        // Nothing to do if there is no listener for this forwarding
        if (sl == null) {
            return;
        }

        // Close all the outgoing tunnels as no new connections can be made
        // now that the server socket listening is stopped
        try {
        	if(closeActive) {
	            ActiveTunnel[] t = getLocalForwardingTunnels(addressToBind + ":" +
	                    portToBind);
	
	            if (t != null) {
	                for (int i = 0; i < t.length; i++) {
	                    // A failure on one tunnel is ignored so that the remaining tunnels are
	                    // still stopped.
	                    try {
	                        t[i].stop();
	                    } catch (IOException ex) {
	                    }
	                }
	            }
        	}
        } catch (IOException ex) {
        }

        // The listener is stopped before the map entries are removed and before anyone is
        // notified, so notifications go out only once no new connections are accepted.
        sl.stop();

        // Remove the outgoing tunnel
        outgoingtunnels.remove(addressToBind + ":" + portToBind);
        socketlisteners.remove(addressToBind + ":" + portToBind);

        // Only listeners of the custom type are told; sl is still read here for the target host
        // and port after its map entry was removed.
        for (int i = 0; i < clientlisteners.size(); i++) {
            if ((clientlisteners.elementAt(i) != null) &&
                    clientlisteners.elementAt(i) instanceof CustomForwardingClientListener) {
                ((CustomForwardingClientListener) clientlisteners.elementAt(i)).forwardingCancelled(1,
                    addressToBind + ":" + portToBind, sl.getHostToConnect(),
                    sl.getPortToConnect());
            }
        }
        
        // The event carries the bound endpoint as the tunnel entrance and the target host and port
        // as its exit.
        EventServiceImplementation.getInstance().fireEvent(
                new Event(this, 18, true)
                        .addAttribute(
                                "FORWARDING_TUNNEL_ENTRANCE",
                                addressToBind + ":" + portToBind).addAttribute(
                                "FORWARDING_TUNNEL_EXIT",
                                sl.getHostToConnect() + ":" + sl.getPortToConnect()));
    }

    /**
     * An inner class that handles remotely initiated cancellation requests
     * by cancelling the matching local forwarding.
     */
    class ForwardingCancellationHandler implements GlobalRequestHandler {
        
        /**
         * The supported requests for the handler.
         * 
         * @see GlobalRequestHandler#supportedRequests()
         */
        public String[] supportedRequests() {
            // Only the cancellation request is routed to this handler.
            return new String[] { CANCEL_REMOTE_FORWARDING_REQUEST };
        }

        /**
         * Process the global request.
         * 
         * @param global
         */
        public boolean processGlobalRequest(GlobalRequest global) throws SshException {
            if (global.getName().equals(CANCEL_REMOTE_FORWARDING_REQUEST)) {
                try {
                    // The payload follows the layout written by startLocalForwarding, so the bind
                    // address and port are the second string and the second int.
                    ByteArrayReader bar = new ByteArrayReader(global.getData());
                    // The first host and port are skipped
                    bar.readString();
                    bar.readInt();

                    String addressToBind = bar.readString();
                    int portToBind = (int) bar.readInt();

                    // A cancellation for a forwarding this client does not hold is ignored, so
                    // cancelLocalForwarding never throws for an unknown key; active tunnels are
                    // closed as well.
                    if (hasLocalForwarding(addressToBind, portToBind)) {
                        cancelLocalForwarding(addressToBind, portToBind, true);
                    }
                } catch (IOException ioe) {
                }
            }
            
            return false;
        }
    }
}
