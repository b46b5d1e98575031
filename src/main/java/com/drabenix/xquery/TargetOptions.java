package com.drabenix.xquery;

/**
 * The options under which a document is targeted in a {@link Writeable}.
 */
public class TargetOptions {
}
