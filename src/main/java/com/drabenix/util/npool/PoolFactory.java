package com.drabenix.util.npool;

import com.drabenix.error.PoolException;

/**
 * Creates named pools of a class given by name, such as
 * {@link com.drabenix.util.concurrent.ThreadPool}.
 */
public final class PoolFactory {

	private static final PoolFactory INSTANCE = new PoolFactory();

	private PoolFactory() {
	}

	/**
	 * @return the shared factory
	 */
	public static PoolFactory getInstance() {
		return INSTANCE;
	}

	/**
	 * @param name the name of the new pool
	 * @param className the pool's class; it has a public constructor that takes the name
	 * @return a new pool of that class
	 * @throws PoolException if the class cannot be loaded or constructed
	 */
	public Object createPool(String name, String className) throws PoolException {
		try {
			return Class.forName(className).getConstructor(String.class).newInstance(name);
		} catch (ReflectiveOperationException e) {
			throw new PoolException("pool-00001", "Cannot create pool " + name + " of class " + className, e);
		}
	}
}
