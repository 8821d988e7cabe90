package com.priverix.navajo.monitor.repository;

import java.util.Date;
import java.util.Set;

import org.bson.Document;

/**
 * What the statistics need of the deployment's script repository.
 */
public interface StatisticsRepository {

	/**
	 * The scripts (as service names, e.g. "club/ClubGet") committed between the two dates, in
	 * either order.
	 */
	public Set<String> getRecentlyChangedFiles(Date from, Date to);

	/**
	 * Adds the last commit of the file (a path in the repository) to the message: commitedTs
	 * (epoch millis), commitAuthor and commitMessage. Nothing is added when it has none.
	 */
	public void addCommitData(Document message, String path);
}
