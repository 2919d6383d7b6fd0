// Working replacement, written for this project, for the writer of the maker's yuku.bintex library
// (not served by any registry); it writes the format that BintexReader describes.
package yuku.bintex;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class BintexWriter {
	private final OutputStream out;
	private int pos = 0;

	public BintexWriter(OutputStream out) {
		this.out = new BufferedOutputStream(out);
	}

	public void writeUint8(int v) throws IOException {
		out.write(v & 0xff);
		pos++;
	}

	public void writeUint16(int v) throws IOException {
		writeUint8(v >> 8);
		writeUint8(v);
	}

	public void writeInt(int v) throws IOException {
		writeUint16(v >>> 16);
		writeUint16(v);
	}

	public void writeValueString(String s) throws IOException {
		byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
		writeUint8(BintexReader.TYPE_STRING);
		writeInt(bytes.length);
		writeRaw(bytes);
	}

	public void writeRaw(byte[] bytes) throws IOException {
		out.write(bytes);
		pos += bytes.length;
	}

	public int getPos() {
		return pos;
	}

	public void close() throws IOException {
		out.close();
	}
}
