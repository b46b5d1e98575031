// Stand-in for TagSoup's ScriptProcessor, which the served TagSoup 1.2.1 lacks; written from HTMLParser's calls.
package org.ccil.cowan.tagsoup;

import com.drabenix.util.CharArrayReference;

/**
 * Runs the scripts of a page while it is parsed: the parser reads no further until a script has run, so
 * the text that it writes is parsed right after its end tag.
 */
public interface ScriptProcessor {

	/**
	 * Called at the start tag of a script that names its source.
	 *
	 * @param url the value of the script's src attribute
	 */
	void includeScriptUrl(CharArrayReference url);

	/**
	 * Called with each piece of a script's text, then once at its end tag with no text and complete set.
	 *
	 * @param fragment the characters, or null at the end tag
	 * @param offset where the piece starts in fragment
	 * @param length the length of the piece
	 * @param complete whether the script has ended
	 */
	void executeScript(char[] fragment, int offset, int length, boolean complete);
}
