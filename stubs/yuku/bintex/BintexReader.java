// Working replacement, written for this project, for the reader of the maker's yuku.bintex library
// (not served by any registry). Its binary format is this project's own: raw numbers are big-endian
// (uint8, uint16, 4-byte int); a value is a type tag followed by its data: TYPE_INT and a 4-byte
// int, or TYPE_STRING, a 4-byte byte length and that many bytes of UTF-8.
package yuku.bintex;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class BintexReader {
	static final int TYPE_INT = 1;
	static final int TYPE_STRING = 2;

	private final InputStream in;

	public BintexReader(InputStream in) {
		this.in = in;
	}

	public int readUint8() throws IOException {
		int b = in.read();
		if (b < 0) throw new EOFException();
		return b;
	}

	public int readUint16() throws IOException {
		return (readUint8() << 8) | readUint8();
	}

	public int readInt() throws IOException {
		return (readUint16() << 16) | readUint16();
	}

	public int readValueInt() throws IOException {
		readType(TYPE_INT);
		return readInt();
	}

	public String readValueString() throws IOException {
		readType(TYPE_STRING);
		byte[] buf = new byte[readInt()];
		readRaw(buf, 0, buf.length);
		return new String(buf, StandardCharsets.UTF_8);
	}

	private void readType(int expected) throws IOException {
		int type = readUint8();
		if (type != expected) throw new IOException("value type " + type + " where " + expected + " was expected");
	}

	public void readRaw(byte[] buf, int off, int len) throws IOException {
		while (len > 0) {
			int read = in.read(buf, off, len);
			if (read < 0) throw new EOFException();
			off += read;
			len -= read;
		}
	}

	public void close() {
		try {
			in.close();
		} catch (IOException ignored) {
		}
	}
}
