/*
 * Opens an SSH session over the TLS transport and forwards a loopback port through it to the
 * target until Enter is pressed. It also prints every event the library fires, with that event's
 * tunnel entrance and exit. The true flag makes a server's refusal of the forwarding announcement
 * fail the start rather than be ignored.
 */
import com.maverick.events.EventServiceImplementation;
import com.maverick.ssh.custom.CustomForwardingClient;
import com.maverick.ssh.custom.CustomSocketTransport;
import com.maverick.ssh2.Ssh2Client;

/** Args: host tlsPort user password bindPort targetHost targetPort. */
public class ForwardingExample {
	public static void main(String[] args) throws Exception {
		Ssh2Client ssh = new Ssh2Client(new CustomSocketTransport(args[0], Integer.parseInt(args[1])), args[2], args[3]);
		CustomForwardingClient forwarding = new CustomForwardingClient(ssh, true);
		EventServiceImplementation.getInstance().addListener(evt -> System.out.println("event " + evt.getId() + ": "
				+ evt.getAttribute("FORWARDING_TUNNEL_ENTRANCE") + " -> " + evt.getAttribute("FORWARDING_TUNNEL_EXIT")));
		int bindPort = Integer.parseInt(args[4]);
		forwarding.startLocalForwarding("127.0.0.1", bindPort, args[5], Integer.parseInt(args[6]));
		System.out.println("Forwarding 127.0.0.1:" + bindPort + " to " + args[5] + ":" + args[6] + "; press Enter to stop");
		System.in.read();
		// The server can cancel the forwarding on its own, and cancelling one that is already gone
		// throws SshException, hence the check.
		if (forwarding.hasLocalForwarding("127.0.0.1", bindPort)) {
			forwarding.cancelLocalForwarding("127.0.0.1", bindPort, true);
		}
		ssh.disconnect();
	}
}
