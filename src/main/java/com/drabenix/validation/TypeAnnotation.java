package com.drabenix.validation;

/**
 * The schema type given to an attribute value by validation; events pass null for an untyped
 * value.
 */
public interface TypeAnnotation {
}
