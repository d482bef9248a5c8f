package solvivex.core.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Writes one part of a file, at most length bytes from offset. The file is created when missing
 * and never truncated, so parts can be written in any order.
 */
public class FilePartOutputStream extends OutputStream {

	private final RandomAccessFile file;
	private long remaining;

	public FilePartOutputStream(String path, long offset, long length) throws IOException {
		file = new RandomAccessFile(path, "rw");
		file.seek(offset);
		remaining = length;
	}

	@Override
	public void write(int b) throws IOException {
		write(new byte[] { (byte) b }, 0, 1);
	}

	@Override
	public void write(byte[] buffer, int offset, int length) throws IOException {
		if (length > remaining) {
			throw new IOException("Write past the end of the file part");
		}
		file.write(buffer, offset, length);
		remaining -= length;
	}

	@Override
	public void close() throws IOException {
		file.close();
	}
}
