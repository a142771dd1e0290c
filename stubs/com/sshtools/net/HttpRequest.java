// Stand-in for the SSH library's HTTP request, as sent to a proxy.
package com.sshtools.net;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

public class HttpRequest extends HttpHeader {
	public void setHeaderBegin(String begin) {
		this.begin = begin;
	}

	public void setBasicAuthentication(String username, String password) {
		byte[] credentials = (username + ":" + password).getBytes(StandardCharsets.UTF_8);
		setHeaderField("Proxy-Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials));
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(begin).append("\r\n");
		for (Map.Entry<String, String> f : fields.entrySet()) {
			sb.append(f.getKey()).append(": ").append(f.getValue()).append("\r\n");
		}
		return sb.append("\r\n").toString();
	}
}
