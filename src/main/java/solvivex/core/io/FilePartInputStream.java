/*
 * Reads a window of a file as a stream. The constructor seeks to offset, and each read is capped
 * by the bytes still left, so reading stops at offset plus length or at the end of the file,
 * whichever comes first.
 */
package solvivex.core.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Reads one part of a file: length bytes from offset, then end of stream.
 */
public class FilePartInputStream extends InputStream {

	private final RandomAccessFile file;
	private long remaining;

	public FilePartInputStream(String path, long offset, long length) throws IOException {
		file = new RandomAccessFile(path, "r");
		file.seek(offset);
		remaining = length;
	}

	@Override
	public int read() throws IOException {
		byte[] one = new byte[1];
		// Masking maps the byte to 0 to 255, so a 0xff byte is not read as end of stream.
		return read(one, 0, 1) == 1 ? one[0] & 0xff : -1;
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		if (remaining <= 0) {
			return -1;
		}
		int read = file.read(buffer, offset, (int) Math.min(length, remaining));
		if (read > 0) {
			remaining -= read;
		}
		return read;
	}

	@Override
	public void close() throws IOException {
		file.close();
	}
}
