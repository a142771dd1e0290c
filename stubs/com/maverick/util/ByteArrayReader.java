// Stand-in for the SSH library's reader of SSH encoding: big-endian uint32 and length-prefixed UTF-8.
package com.maverick.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class ByteArrayReader {
	private final DataInputStream in;

	public ByteArrayReader(byte[] data) {
		in = new DataInputStream(new ByteArrayInputStream(data));
	}

	public long readInt() throws IOException {
		return in.readInt() & 0xFFFFFFFFL;
	}

	public String readString() throws IOException {
		long len = readInt();
		if (len > in.available()) {
			throw new EOFException("String runs past the end");
		}
		byte[] b = new byte[(int) len];
		in.readFully(b);
		return new String(b, StandardCharsets.UTF_8);
	}
}
