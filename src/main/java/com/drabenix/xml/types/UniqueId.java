package com.drabenix.xml.types;

/**
 * The identity of a stored node, given to an output sequence by
 * {@link com.drabenix.xml.io.OutputSequence#identifyNode(UniqueId)}.
 */
public interface UniqueId {
}
