package solvivex.core.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a given number of bytes between streams.
 */
public class StreamCopier {

	/**
	 * Copies length bytes, or fewer when the input ends first. The streams stay open.
	 */
	public static void copy(InputStream in, OutputStream out, long length) throws IOException {
		byte[] buffer = new byte[32768];
		while (length > 0) {
			int read = in.read(buffer, 0, (int) Math.min(buffer.length, length));
			if (read < 0) {
				break;
			}
			out.write(buffer, 0, read);
			length -= read;
		}
	}
}
