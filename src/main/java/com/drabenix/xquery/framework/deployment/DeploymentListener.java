package com.drabenix.xquery.framework.deployment;

/**
 * Receives the deployment properties whose keys start with a prefix.
 */
public interface DeploymentListener {

	/**
	 * @return the prefix of the keys to receive
	 */
	String getPrefix();

	/**
	 * @param key the key, without the prefix
	 * @param value the value
	 */
	void onProperty(String key, String value);
}
