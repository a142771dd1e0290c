// Stand-in for the SSH library's global request: a name and the bytes after want-reply.
package com.maverick.ssh2;

public class GlobalRequest {
	private final String name;
	private final byte[] data;

	public GlobalRequest(String name, byte[] data) {
		this.name = name;
		this.data = data;
	}

	public String getName() {
		return name;
	}

	public byte[] getData() {
		return data;
	}
}
