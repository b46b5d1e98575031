package com.drabenix.xquery.common;

import com.drabenix.xquery.Writeable;

/**
 * Base of the writeables that protocol handlers give out.
 */
public abstract class AbstractWriteable implements Writeable {
}
