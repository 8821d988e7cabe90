package com.priverix.navajo.document.types;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.lang.ref.Cleaner;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.priverix.navajo.document.NavajoFactory;

/**
 * Binary data of a property, kept in a temp file (binary_object*navajo) in the factory's temp
 * folder. The file goes with dispose(), with the object when it is collected, or with the sweep
 * of stale files; a file handed out by getTempFileName(true) stays until removeRef().
 */
public class Binary {

	private static final Logger logger = LoggerFactory.getLogger(Binary.class);

	private static final String TEMP_PREFIX = "binary_object";
	private static final String TEMP_SUFFIX = "navajo";
	private static final int MIN_BUFFER = 8 * 1024;
	private static final int MAX_BUFFER = 32 * 1024;

	private static final Cleaner CLEANER = Cleaner.create();
	private static final AtomicLong tempFilesDeleted = new AtomicLong();
	private static ScheduledExecutorService reaper;

	private TempFile tempFile;
	private long length;
	private byte[] digest;
	private String mimeType;
	private String extension;

	/**
	 * The file of one write, shared with the Cleaner, so it must not refer back to the Binary.
	 */
	private static final class TempFile implements Runnable {
		final File file;
		volatile boolean referenced;
		private boolean deleted;

		TempFile(File file) {
			this.file = file;
		}

		@Override
		public synchronized void run() {
			if (!deleted && !referenced) {
				deleted = true;
				if (file.delete()) {
					tempFilesDeleted.incrementAndGet();
				}
			}
		}
	}

	private Cleaner.Cleanable cleanable;

	public Binary() {
	}

	public Binary(byte[] data) {
		try (OutputStream out = getOutputStream()) {
			out.write(data);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Copies the stream (through an 8 KiB buffer: its available() is only a hint) and closes it;
	 * a failing close of the stream is logged, the data stays.
	 */
	public Binary(InputStream in) throws IOException {
		OutputStream out = getOutputStream();
		try {
			byte[] buffer = new byte[MIN_BUFFER];
			int read;
			while ((read = in.read(buffer, 0, buffer.length)) != -1) {
				out.write(buffer, 0, read);
			}
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				logger.warn("Closing the source of a binary failed: {}", e.getMessage());
			} finally {
				out.close();
			}
		}
	}

	/**
	 * A new content: the previous file is released when the returned stream is closed.
	 */
	public OutputStream getOutputStream() throws IOException {
		File dir = NavajoFactory.getInstance().getTempDir();
		File file = File.createTempFile(TEMP_PREFIX, TEMP_SUFFIX, dir);
		MessageDigest md5;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
		TempFile next = new TempFile(file);
		Cleaner.Cleanable nextCleanable = CLEANER.register(this, next);
		return new FilterOutputStream(new DigestOutputStream(new FileOutputStream(file), md5)) {
			private long count;
			private boolean closed;

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
				count += len;
			}

			@Override
			public void write(int b) throws IOException {
				out.write(b);
				count++;
			}

			@Override
			public void close() throws IOException {
				if (closed) {
					return;
				}
				closed = true;
				super.close();
				dispose();
				tempFile = next;
				cleanable = nextCleanable;
				length = count;
				digest = md5.digest();
			}
		};
	}

	public long getLength() {
		return length;
	}

	/**
	 * The MD5 of the data in upper case hex; null before any data was written.
	 */
	public String getHexDigest() {
		if (digest == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : digest) {
			sb.append(String.format("%02X", b));
		}
		return sb.toString();
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public InputStream getDataAsStream() throws IOException {
		return tempFile == null ? InputStream.nullInputStream() : new FileInputStream(tempFile.file);
	}

	public byte[] getData() throws IOException {
		try (InputStream in = getDataAsStream()) {
			return in.readAllBytes();
		}
	}

	/**
	 * Copies the data through a buffer of the data's size, kept between 8 and 32 KiB.
	 */
	public void write(OutputStream out, boolean close) throws IOException {
		try (InputStream in = getDataAsStream()) {
			byte[] buffer = new byte[(int) Math.max(MIN_BUFFER, Math.min(MAX_BUFFER, length))];
			int read;
			while ((read = in.read(buffer, 0, buffer.length)) != -1) {
				out.write(buffer, 0, read);
			}
		} finally {
			if (close) {
				out.close();
			}
		}
	}

	/**
	 * Writes the data base64 encoded, in MIME lines or as one line; the writer stays open.
	 */
	public void writeBase64(Writer w, boolean newlines) throws IOException {
		OutputStream encoder = newlines ? org.priverix.utils.Base64.newEncoder(w) : org.priverix.utils.Base64.newEncoder(w, 0, "");
		write(encoder, true);
	}

	/**
	 * The path of the data's file; with addRef the file outlives this object until removeRef().
	 */
	public String getTempFileName(boolean addRef) {
		if (tempFile == null) {
			return null;
		}
		if (addRef) {
			tempFile.referenced = true;
		}
		return tempFile.file.getAbsolutePath();
	}

	public void removeRef() {
		if (tempFile != null) {
			tempFile.referenced = false;
		}
	}

	/**
	 * Deletes the temp file now, unless a reference to it was handed out.
	 */
	public void dispose() {
		if (tempFile != null && !tempFile.referenced) {
			cleanable.clean();
		}
	}

	public static long getTempFilesDeleted() {
		return tempFilesDeleted.get();
	}

	/**
	 * Deletes the binary temp files in the temp folder not modified for maxAgeMillis; returns how
	 * many.
	 */
	public static int sweepStaleTempFiles(long maxAgeMillis) {
		int deleted = 0;
		long limit = System.currentTimeMillis() - maxAgeMillis;
		Path dir = NavajoFactory.getInstance().getTempDir().toPath();
		try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, TEMP_PREFIX + "*" + TEMP_SUFFIX)) {
			for (Path file : files) {
				if (Files.getLastModifiedTime(file).toMillis() < limit && Files.deleteIfExists(file)) {
					tempFilesDeleted.incrementAndGet();
					deleted++;
				}
			}
		} catch (IOException e) {
			logger.warn("Sweeping binary temp files in {} failed: {}", dir, e.getMessage());
		}
		return deleted;
	}

	public static synchronized void startTempFileReaper(long maxAgeMillis, long intervalMillis) {
		if (reaper != null) {
			return;
		}
		reaper = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "navajo-binary-reaper");
			t.setDaemon(true);
			return t;
		});
		reaper.scheduleWithFixedDelay(() -> sweepStaleTempFiles(maxAgeMillis), intervalMillis, intervalMillis, TimeUnit.MILLISECONDS);
	}

	public static synchronized void stopTempFileReaper() {
		if (reaper != null) {
			reaper.shutdownNow();
			reaper = null;
		}
	}
}
