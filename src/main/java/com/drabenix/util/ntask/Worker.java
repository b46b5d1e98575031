package com.drabenix.util.ntask;

/**
 * A unit of work that a {@link Processor} runs on its thread.
 */
public interface Worker {

	/**
	 * Does the work.
	 */
	void execute();

	/**
	 * @return a name for the work, used when reporting its failure
	 */
	String getId();
}
