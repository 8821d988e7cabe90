/*
 * Answers repository questions by running the git command against the server's root path: the
 * script names changed within a time window, and the last commit of a path. The git helper merges
 * stderr into stdout and returns the output lines, or an empty list on a nonzero exit, an I/O
 * error or an interrupt. navajoConfig must be set before any call.
 */
package com.priverix.navajo.monitor.repository;

import com.priverix.navajo.server.NavajoConfig;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The StatisticsRepository of the deployment's git repository: the root folder of the server,
 * with its scripts under scripts/. Reads it with the git command.
 */
public class GitStatisticsRepository implements StatisticsRepository {

	private static final Logger logger = LoggerFactory.getLogger(GitStatisticsRepository.class);

	private NavajoConfig navajoConfig;

	public void setNavajoConfig(NavajoConfig navajoConfig) {
		this.navajoConfig = navajoConfig;
	}

	public void clearNavajoConfig(NavajoConfig navajoConfig) {
		this.navajoConfig = null;
	}

	@Override
	public Set<String> getRecentlyChangedFiles(Date from, Date to) {
		// The bounds are ordered, so reversed arguments still work, and converted to epoch seconds
		// for git's "@<seconds>" form: 1700000000500 ms gives @1700000000.
		long start = Math.min(from.getTime(), to.getTime()) / 1000;
		long end = Math.max(from.getTime(), to.getTime()) / 1000;
		Set<String> result = new HashSet<>();
		for (String line : git("log", "--since=@" + start, "--until=@" + end, "--name-only", "--format=", "--", "scripts")) {
			// An empty --format prints only file names and blank lines, and this check drops the
			// blanks: "scripts/club/Init.xml" yields "club/Init".
			if (line.startsWith("scripts/") && line.endsWith(".xml")) {
				result.add(line.substring("scripts/".length(), line.length() - ".xml".length()));
			}
		}
		return result;
	}

	@Override
	public void addCommitData(Document message, String path) {
		// The format prints three lines: commit time in seconds, author name and subject. With
		// fewer lines, as when the path has no commit or git fails, the message is left unchanged.
		List<String> commit = git("log", "-1", "--format=%ct%n%an%n%s", "--", path);
		if (commit.size() < 3) {
			return;
		}
		// Seconds are turned into milliseconds.
		message.put("commitedTs", Long.parseLong(commit.get(0)) * 1000);
		message.put("commitAuthor", commit.get(1));
		message.put("commitMessage", commit.get(2));
	}

	private List<String> git(String... args) {
		List<String> command = new ArrayList<>(Arrays.asList("git", "-C", navajoConfig.getRootPath()));
		command.addAll(Arrays.asList(args));
		try {
			// Merging stderr lets one fully read stream drain all output before waitFor, so git
			// cannot stall on a full error pipe.
			Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
			try (InputStream in = process.getInputStream()) {
				String output = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				if (process.waitFor() != 0) {
					logger.warn("git {} failed: {}", args[0], output);
					return new ArrayList<>();
				}
				return new ArrayList<>(Arrays.asList(output.split("\n")));
			}
		} catch (IOException e) {
			logger.warn("Could not run git: ", e);
		} catch (InterruptedException e) {
			// The interrupt flag is restored before the empty list is returned.
			Thread.currentThread().interrupt();
		}
		return new ArrayList<>();
	}
}
