package com.drabenix.xml.parser.markup;

/**
 * How an attribute or namespace declaration was written in the source, for parsers that keep the
 * original markup; events pass null when it is not kept.
 */
public interface AttributeMarkup {
}
