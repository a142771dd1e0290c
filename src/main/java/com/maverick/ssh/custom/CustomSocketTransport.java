/*
 * Opens TLS socket transports whose handshake checks the server certificate against the host name,
 * either directly to the SSH host or through an HTTP proxy reached over TLS. connectViaProxy
 * builds a proxy-connected instance and sends a CONNECT request for the remote host. If the proxy
 * demands authentication it retries once with basic credentials, and it accepts the socket only on
 * a 2xx status. The fields recorded by the constructors and by connectViaProxy let duplicate open
 * a fresh connection of the same kind. getHost reports the remote host, not the proxy.
 */
package com.maverick.ssh.custom;

import com.maverick.ssh.SshTransport;
import com.sshtools.net.HttpHeader;
import com.sshtools.net.HttpRequest;
import com.sshtools.net.HttpResponse;
import com.sshtools.net.SocketWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class CustomSocketTransport extends SocketWrapper {

	private String proxyHost;
	private int proxyPort;
	private String remoteHost;
	private int remotePort;
	private String username;
	private String password;
	private String userAgent;
	private HttpResponse responseHeader;
	
	/**
	 * Left null by the default-factory constructor, which tells duplicate to use the default
	 * factory again.
	 */
	private SSLSocketFactory sslSocketFactory;
	/**
	 * Set only by the proxy constructor; duplicate uses it to choose between going through the
	 * proxy again and connecting directly.
	 */
	boolean isProxied = false;

	public CustomSocketTransport(String host, int port) throws
	IOException {
		// Endpoint checking is set before any data is exchanged, so the certificate check applies
		// to the first handshake.
		super(verifyHost(
                ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(host,
                    port)));
		sslSocketFactory = null;
		this.remoteHost = host;
		this.remotePort = port;
	}
	
	public CustomSocketTransport(SSLSocketFactory factory, String host, int port) throws 
		IOException {
		super(verifyHost(factory.createSocket(host, port)));
		this.remoteHost = host;
		this.remotePort = port;
		this.sslSocketFactory = factory;
	}
	
	public static CustomSocketTransport connectViaProxy(
            String remoteHost, int remotePort, String proxyHost,
            int proxyPort, String username, String password, String userAgent) throws IOException, UnknownHostException {

		// This socket is a TLS connection to the proxy itself; the remote host and port appear
		// only in the CONNECT line.
		CustomSocketTransport proxySocket = new CustomSocketTransport(
                remoteHost, remotePort, proxyHost, proxyPort);
		
		try {
			InputStream in = proxySocket.getInputStream();
			OutputStream out = proxySocket.getOutputStream();

            HttpRequest httpRequest = new HttpRequest();
            httpRequest.setHeaderBegin("CONNECT " + remoteHost + ":" + remotePort
                    + " HTTP/1.0");
            httpRequest.setHeaderField("User-Agent", userAgent);
            httpRequest.setHeaderField("Pragma", "No-Cache");
            httpRequest.setHeaderField("Proxy-Connection", "Keep-Alive");

            // Attempt to send the CONNECT request
            out.write(httpRequest.toString().getBytes());
            // Flushing before building the HttpResponse matters because that response is read from
            // the same connection and the proxy answers only once the full request has arrived.
            out.flush();

            // Get the reply
            proxySocket.responseHeader = new HttpResponse(in);

            // Check the response. If the proxy is requesting authentication then
            // attempt to send the basic
            // authentication response for the supplied realm
            if (proxySocket.responseHeader.getStatus() == 407) {
                String realm = proxySocket.responseHeader.getAuthenticationRealm();
                String method = proxySocket.responseHeader.getAuthenticationMethod();

                if (realm == null) {
                	realm = "";
                }

                // Basic Authentication
                if (method.equalsIgnoreCase("basic")) {

                    // This proxy would appear to request authentication
                    // Close the socket as the basic authentication request must
                    // be made using a fresh connection...
                    proxySocket.close();

                    // Reconnect and setup the proxy tunnel
                    proxySocket = new CustomSocketTransport(
                            remoteHost, remotePort, proxyHost, proxyPort);
    			    in = proxySocket.getInputStream();
    			    out = proxySocket.getOutputStream();

                    // Send the request again with basic authentication
                    httpRequest.setBasicAuthentication(username, password);
                    // The same CONNECT request now carries a basic credential header built from
                    // username and password and is sent on the new connection; a second 407 is not
                    // retried and fails the status check below.
                    out.write(httpRequest.toString().getBytes());
                    out.flush();

                    // Get the reply
                    proxySocket.responseHeader = new HttpResponse(in);
                } else {
                    // Any other scheme closes the socket and fails, since only basic credentials
                    // can be sent.
                    proxySocket.close();
                    throw new IOException("'" + method
                            + "' authentication is not supported");
                }
            }
		} catch(SocketException ex) {
			// Socket errors are rethrown with the proxy's host and port added, so the message says
			// which hop failed.
			proxySocket.close();
			throw new SocketException("Error communicating with proxy server "
					+ proxyHost + ":" + proxyPort + " (" + ex.getMessage() + ")");
		}

		// Get the status code
		int statusCode = proxySocket.responseHeader.getStatus();

		// Successful connect will return 2XX
		if ((statusCode < 200) || (statusCode > 299)) {
			// A status outside 200 to 299 closes the socket: 403 or a repeated 407 fails here,
			// while 200 keeps it.
			proxySocket.close();
			throw new IOException("Proxy tunnel setup failed: " + 
                    proxySocket.responseHeader.getStartLine());
		}

		// Credentials and user agent are stored only after success, so duplicate can repeat the
		// same exchange on a fresh proxy connection.
		proxySocket.username = username;
		proxySocket.password = password;
		proxySocket.userAgent = userAgent;
		return proxySocket;
	}
	
    /**
     * Connects to the proxy server for a tunnel to the given remote host.
     * 
     * @param host
     * @param port
     * @param proxyHost
     * @param proxyPort
     * @throws IOException
     * @throws UnknownHostException
     */
    CustomSocketTransport(String host, int port, String proxyHost, int proxyPort)
    	throws IOException, UnknownHostException {
    
        super(verifyHost(
    		((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(proxyHost, proxyPort)));
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.remoteHost = host;
        this.remotePort = port;
        this.isProxied = true;
    }
    /**
     * Get the response header used to setup a proxy tunnel
     * 
     * @return ResponseHeader
     */
    HttpHeader getResponseHeader() {
        return responseHeader;
    }

	@Override
	public String getHost() {
		return this.remoteHost;
	}

	@Override
	public SshTransport duplicate() throws IOException {
		// Each branch opens a new socket and handshake rather than sharing this one.
		if(isProxied) {
			return CustomSocketTransport.connectViaProxy(remoteHost, remotePort, proxyHost, 
					proxyPort, username, password, userAgent);
		} else {
			if(sslSocketFactory == null) {
				return new CustomSocketTransport(remoteHost, remotePort);
			} else {
				return new CustomSocketTransport(sslSocketFactory, remoteHost, remotePort);
			}
		}
	}

	private static Socket verifyHost(Socket socket) {
		// Setting the HTTPS endpoint identification algorithm makes the TLS handshake check the
		// server certificate against the host name the socket was opened with, including a proxy
		// host.
		SSLParameters parameters = ((SSLSocket) socket).getSSLParameters();
		parameters.setEndpointIdentificationAlgorithm("HTTPS");
		((SSLSocket) socket).setSSLParameters(parameters);
		return socket;
	}
}
