// Stand-in for TagSoup's HTMLNoCleanSchema, which the served TagSoup 1.2.1 lacks: its HTMLSchema (relocated by
// stubs/tagsoup-served) with content models that let every element hold every other.
package org.ccil.cowan.tagsoup;

/**
 * The HTML schema that leaves elements where the page put them: an element that is not empty may contain any
 * element, and text where HTML allows it, and no element is restarted after it was closed.
 */
public class HTMLNoCleanSchema extends org.ccil.cowan.tagsoup121.HTMLSchema {

	/**
	 * Declares the element type with a model that takes any element, unless it is empty or one of TagSoup's own
	 * types (named in angle brackets), and without restarting.
	 */
	public void elementType(String name, int model, int memberOf, int flags) {
		super.elementType(name, model == M_EMPTY || name.startsWith("<") ? model : M_ANY & ~M_PCDATA | model & M_PCDATA, memberOf, flags & ~F_RESTART);
	}
}
