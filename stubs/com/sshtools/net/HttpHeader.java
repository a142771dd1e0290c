// Stand-in for the SSH library's HTTP header: a start line and named fields.
package com.sshtools.net;

import java.util.Map;
import java.util.TreeMap;

public class HttpHeader {
	protected String begin;
	protected Map<String, String> fields = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	public void setHeaderField(String name, String value) {
		fields.put(name, value);
	}
}
