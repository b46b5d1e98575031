package com.drabenix.xquery.framework.deployment;

/**
 * Receives deployment properties whose values name singleton classes, as the instance that each
 * class's static {@code getInstance()} gives.
 */
public abstract class SingletonDeploymentListener implements DeploymentListener {

	/**
	 * Passes on the instance of the class that the value names.
	 *
	 * @throws IllegalStateException when the class has no instance to give
	 */
	public final void onProperty(String key, String value) {
		String className = value.trim();
		try {
			onProperty(key, Class.forName(className).getMethod("getInstance").invoke(null));
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("No instance of " + className, e);
		}
	}

	/**
	 * @param key the key, without the prefix
	 * @param value the instance of the class that the property names
	 */
	protected abstract void onProperty(String key, Object value);
}
