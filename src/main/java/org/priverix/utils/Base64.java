package org.priverix.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * Base64 encoding onto a Writer, as a stream of bytes in and characters out.
 */
public final class Base64 {

	private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

	private Base64() {
	}

	/**
	 * MIME style: lines of 76 characters, each ended by a newline.
	 */
	public static OutputStream newEncoder(Writer out) {
		return newEncoder(out, 76, "\n");
	}

	/**
	 * A line length of 0 writes one line without any separator. Closing the encoder writes the
	 * last group and the last separator; it does not close the writer.
	 */
	public static OutputStream newEncoder(Writer out, int lineLength, String separator) {
		return new Encoder(out, lineLength, separator);
	}

	private static final class Encoder extends OutputStream {

		private final Writer out;
		private final int lineLength;
		private final String separator;
		private int group;
		private int groupSize;
		private int column;
		private boolean closed;

		Encoder(Writer out, int lineLength, String separator) {
			this.out = out;
			this.lineLength = lineLength;
			this.separator = separator;
		}

		@Override
		public void write(int b) throws IOException {
			if (closed) {
				throw new IOException("encoder closed");
			}
			group = (group << 8) | (b & 0xff);
			if (++groupSize == 3) {
				emit(4);
			}
		}

		private void emit(int chars) throws IOException {
			for (int i = 0; i < 4; i++) {
				char c = i < chars ? ALPHABET[(group >> (18 - 6 * i)) & 0x3f] : '=';
				out.write(c);
				if (lineLength > 0 && ++column == lineLength) {
					out.write(separator);
					column = 0;
				}
			}
			group = 0;
			groupSize = 0;
		}

		@Override
		public void close() throws IOException {
			if (closed) {
				return;
			}
			closed = true;
			if (groupSize > 0) {
				int chars = groupSize + 1;
				group <<= 8 * (3 - groupSize);
				emit(chars);
			}
			if (lineLength > 0 && column > 0) {
				out.write(separator);
			}
		}
	}
}
