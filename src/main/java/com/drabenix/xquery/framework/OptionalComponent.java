package com.drabenix.xquery.framework;

import com.drabenix.error.TLException;
import com.drabenix.xquery.XQueryEngine;

/**
 * A part of the engine that is present only in some builds, set up once the engine exists.
 */
public interface OptionalComponent {

	/**
	 * Sets the component up for the engine.
	 *
	 * @param engine the engine the component serves
	 * @throws TLException when the component cannot be set up
	 */
	void initialize(XQueryEngine engine) throws TLException;
}
