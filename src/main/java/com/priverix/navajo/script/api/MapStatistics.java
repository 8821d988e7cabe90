package com.priverix.navajo.script.api;

/**
 * The time a script spent in one adapter (map) at one line.
 */
public class MapStatistics {

	public String mapName;
	public int levelId;
	public long totalTime;
	public int linenr;
	public boolean isArrayElement;
	public int elementCount;
}
