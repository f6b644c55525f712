/*
 * Stream helpers: copying an input stream into an output stream through a buffer, closing
 * resources while ignoring IOException, and disconnecting HTTP connections. The static block
 * stores the file separator and the platform line separator, which it captures by writing one
 * println into a string writer.
 */
package org.apache.a.a;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URLConnection;

public class a_2 {
	public static final char a;
	public static final String b;

	static {
		a = File.separatorChar;
		org.apache.commons.io.output.StringBuilderWriter buf = new org.apache.commons.io.output.StringBuilderWriter(4);
		PrintWriter out = new PrintWriter(buf);
		out.println();
		b = buf.toString();
		out.close();
	}

	public static int a(InputStream input, OutputStream output) throws IOException {
		long count = b(input, output);
		// A count above Integer.MAX_VALUE cannot fit an int, so -1 is returned. For a
		// 3,000,000,000-byte copy, every byte is still written but the result is -1.
		if (count > 0x7fffffffL) {
			return -1;
		}
		return (int) count;
	}

	public static long a(InputStream input, OutputStream output, byte[] buffer) throws IOException {
		long count = 0;
		while (true) {
			// The loop reads until read returns -1, and a zero-length read adds nothing to the
			// count.
			int n = input.read(buffer);
			if (-1 == n) {
				break;
			}
			output.write(buffer, 0, n);
			count += (long) n;
		}
		return count;
	}

	public static void a(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException ignored) {
			}
		}
	}

	public static void a(InputStream in) {
		a((Closeable) in);
	}

	public static void a(OutputStream out) {
		a((Closeable) out);
	}

	public static void a(URLConnection urlConnection) {
		if (urlConnection instanceof HttpURLConnection) {
			((HttpURLConnection) urlConnection).disconnect();
		}
	}

	public static long b(InputStream input, OutputStream output) throws IOException {
		// Each call allocates a fresh 4096-byte buffer.
		return a(input, output, new byte[4096]);
	}
}
