package com.priverix.navajo.mongo.replication;

/**
 * A generation of replicated topics: a name with '@' stands for the topic of this generation.
 */
public class Generation {

	private final String generation;

	public Generation(String generation) {
		this.generation = generation;
	}

	/**
	 * "@club" in generation "g2" is "club-g2".
	 */
	public String generationalGroup(String name) {
		return name.replace("@", "") + "-" + generation;
	}
}
