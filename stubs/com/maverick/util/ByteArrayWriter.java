// Stand-in for the SSH library's writer of SSH encoding: big-endian uint32 and length-prefixed UTF-8.
package com.maverick.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class ByteArrayWriter extends ByteArrayOutputStream {
	public void writeInt(long i) throws IOException {
		write(new byte[] { (byte) (i >> 24), (byte) (i >> 16), (byte) (i >> 8), (byte) i });
	}

	public void writeString(String s) throws IOException {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		writeInt(b.length);
		write(b);
	}
}
