// Stand-in for the SSH library's HTTP response: reads the header only, as the tunnel follows it.
package com.sshtools.net;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class HttpResponse extends HttpHeader {
	public HttpResponse(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		while (sb.indexOf("\r\n\r\n") < 0) {
			int b = in.read();
			if (b == -1) {
				throw new EOFException("Connection closed before the end of the HTTP header");
			}
			sb.append((char) b);
		}
		String[] lines = sb.toString().trim().split("\r\n");
		begin = lines[0];
		for (int i = 1; i < lines.length; i++) {
			int colon = lines[i].indexOf(':');
			if (colon > 0) {
				setHeaderField(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
			}
		}
	}

	public int getStatus() {
		return Integer.parseInt(begin.split(" ")[1]);
	}

	public String getStartLine() {
		return begin;
	}

	public String getAuthenticationMethod() {
		String challenge = fields.get("Proxy-Authenticate");
		return challenge == null ? null : challenge.trim().split(" ")[0];
	}

	public String getAuthenticationRealm() {
		String challenge = fields.get("Proxy-Authenticate");
		int i = challenge == null ? -1 : challenge.indexOf("realm=");
		return i < 0 ? null : challenge.substring(i + 6).split(",")[0].replace("\"", "").trim();
	}
}
