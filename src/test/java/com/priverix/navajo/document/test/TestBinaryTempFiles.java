/*
 * Tests the temp files of Binary against a fresh directory created for each test and set as the
 * factory's temp dir, with sandbox mode off. A Binary built from bytes is expected to create one
 * file matching binary_object*navajo, and tempFiles lists that glob to show which files remain
 * after dispose, a rewrite, garbage collection, a sweep or a ref change. tearDown points the
 * factory back at java.io.tmpdir, then deletes every remaining entry and the directory.
 */
package com.priverix.navajo.document.test;

import com.priverix.navajo.document.NavajoFactory;
import com.priverix.navajo.document.types.Binary;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Covers the temp files of {@link Binary}: {@code dispose()},
 * {@link Binary#sweepStaleTempFiles(long)}, the Cleaner and the reaper thread.
 */
public class TestBinaryTempFiles {

	/**
	 * A directory per test, so tempFiles sees only this test's files.
	 */
	private Path tempDir;

	@BeforeEach
	public void setUp() throws IOException {
		NavajoFactory.getInstance().setSandboxMode(false);
		tempDir = Files.createTempDirectory("navajo-binary-temp-test");
		NavajoFactory.getInstance().setTempDir(tempDir.toFile());
	}

	@AfterEach
	public void tearDown() throws IOException {
		// Restored first so later code does not keep using the directory about to be deleted.
		NavajoFactory.getInstance().setTempDir(new File(System.getProperty("java.io.tmpdir")));
		// The directory is emptied first, because deleteIfExists throws on a non-empty directory.
		try (DirectoryStream<Path> entries = Files.newDirectoryStream(tempDir)) {
			for (Path entry : entries) {
				Files.deleteIfExists(entry);
			}
		}
		Files.deleteIfExists(tempDir);
	}

	private List<String> tempFiles() throws IOException {
		List<String> names = new ArrayList<>();
		// Returns bare file names; callers resolve them against tempDir when they need a path.
		try (DirectoryStream<Path> entries = Files.newDirectoryStream(tempDir, "binary_object*navajo")) {
			for (Path entry : entries) {
				names.add(entry.getFileName().toString());
			}
		}
		return names;
	}

	@Test
	public void testDisposeDeletesTempFileNow() throws IOException {
		Binary binary = new Binary("hello".getBytes());
		// Constructing from bytes is expected to allocate exactly one file.
		Assertions.assertEquals(1, tempFiles().size(), "writing a Binary allocates a temp file");

		binary.dispose();
		Assertions.assertTrue(tempFiles().isEmpty(), "dispose() deletes the temp file");

		// a second dispose must not count or throw
		long deleted = Binary.getTempFilesDeleted();
		binary.dispose();
		Assertions.assertEquals(deleted, Binary.getTempFilesDeleted(), "dispose() is idempotent");
	}

	/** A rewrite must not orphan the previous temp file. */
	@Test
	public void testRewriteReleasesThePreviousTempFile() throws IOException {
		Binary binary = new Binary("first".getBytes());
		// Recorded so the test can check that this particular file is the one removed.
		String first = tempFiles().get(0);

		// The stream is closed before the checks below run.
		try (OutputStream os = binary.getOutputStream()) {
			os.write("second".getBytes());
		}

		List<String> remaining = tempFiles();
		Assertions.assertEquals(1, remaining.size(), "a rewrite must not orphan the first file");
		Assertions.assertFalse(remaining.contains(first), "the first file is the one deleted");
		// "second" is 6 bytes, so the length comes from the rewritten file.
		Assertions.assertEquals(6L, binary.getLength(), "the rewritten data is still readable");

		binary.dispose();
	}

	@Test
	public void testCleanerDeletesTempFileOfCollectedBinary() throws Exception {
		Binary binary = new Binary("collect me".getBytes());
		Assertions.assertEquals(1, tempFiles().size());

		// Dropping the only reference makes the Binary unreachable so the Cleaner can act.
		binary = null;

		// poll with a deadline, forcing a gc each time
		long deadline = System.currentTimeMillis() + 30_000;
		// System.gc is only a hint, so it is repeated; the loop ends as soon as the file is gone
		// or after 30 seconds.
		while (!tempFiles().isEmpty() && System.currentTimeMillis() < deadline) {
			System.gc();
			Thread.sleep(50);
		}
		Assertions.assertTrue(tempFiles().isEmpty(), "the Cleaner deletes the temp file of an unreachable Binary");
	}

	/** The sweep deletes only the temp files past the max age. */
	@Test
	public void testSweepDeletesOnlyStaleFiles() throws IOException {
		Binary fresh = new Binary("keep me".getBytes());
		Path freshFile = tempDir.resolve(tempFiles().get(0));

		// Same prefix and suffix as a Binary temp file, so the sweep glob matches it.
		Path stale = Files.createTempFile(tempDir, "binary_object", "navajo");
		// Backdated two hours, twice the one-hour max age passed below.
		Files.setLastModifiedTime(stale, FileTime.fromMillis(System.currentTimeMillis() - 2 * 60 * 60 * 1000));

		Assertions.assertEquals(1, Binary.sweepStaleTempFiles(60 * 60 * 1000), "exactly the one file past the max age is swept");
		Assertions.assertFalse(Files.exists(stale), "the stale file is gone");
		Assertions.assertTrue(Files.exists(freshFile), "the fresh file is left alone");

		fresh.dispose();
	}

	/** The sweep must not touch files that are not named like its temp files. */
	@Test
	public void testSweepIgnoresUnrelatedFiles() throws IOException {
		// Neither prefix nor suffix fits the sweep glob.
		Path other = Files.createTempFile(tempDir, "someone_elses", "file");
		Files.setLastModifiedTime(other, FileTime.fromMillis(System.currentTimeMillis() - 2 * 60 * 60 * 1000));

		// With a max age of 1 ms the two-hour-old file is past any age limit, so only its name
		// keeps it.
		Assertions.assertEquals(0, Binary.sweepStaleTempFiles(1), "the sweep only matches binary_object*navajo");
		Assertions.assertTrue(Files.exists(other));
	}

	/**
	 * {@link Binary#getTempFileName(boolean)} with {@code addRef} says the file
	 * is wanted <i>after</i> the object - so {@code dispose()} must leave it.
	 */
	@Test
	public void testDisposeLeavesAPersistedBinaryAlone() throws IOException {
		Binary binary = new Binary("persist me".getBytes());
		// The returned name is used below as a file path.
		String ref = binary.getTempFileName(true);
		Assertions.assertNotNull(ref);

		binary.dispose();
		Assertions.assertTrue(new File(ref).exists(), "getTempFileName(true) asked for the file to outlive the object");

		binary.removeRef();
		// After removeRef the same dispose call is expected to delete the file.
		binary.dispose();
		Assertions.assertFalse(new File(ref).exists(), "removeRef() ends that");
	}

	@Test
	public void testReaperStartAndStopAreIdempotent() {
		try {
			// The second start, made while the reaper may be running, must not throw.
			Binary.startTempFileReaper(60 * 60 * 1000, 3600 * 1000);
			Binary.startTempFileReaper(60 * 60 * 1000, 3600 * 1000);
		} finally {
			// Both stops run in finally, so the reaper is stopped even if a start throws, and the
			// second stop must also be harmless.
			Binary.stopTempFileReaper();
			Binary.stopTempFileReaper();
		}
	}
}
