package com.drabenix.error;

/**
 * Something that can hand a message to a runtime, which decides by priority whether to take it.
 */
public interface TLMessageEnabled {
}
