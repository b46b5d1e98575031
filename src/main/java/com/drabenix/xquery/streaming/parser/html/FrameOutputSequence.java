package com.drabenix.xquery.streaming.parser.html;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.parser.semtex.NullOutputSequence;
import com.drabenix.xquery.io.OutputSequenceDecorator;

/**
 * Output sequence for frame documents that ignores unnamed documents and
 * the document with the frame's own URI
 */
class FrameOutputSequence extends OutputSequenceDecorator {

	/**
	 * Documents with this name are discarded so the frame does not store itself.
	 */
	private final CharArrayReference m_documentURI;
	private final OutputSequence m_outputSequence;

	FrameOutputSequence(CharArrayReference documentURI,
			OutputSequence outputSequence, int depth) {
		super(outputSequence, depth);
		m_documentURI = documentURI;
		m_outputSequence = outputSequence;
	}

	/**
	 * Discards output and throws FrameIgnoredException if the document name
	 * is null or equals the frame's URI; otherwise restores the output
	 * sequence and stores the document.
	 * 
	 * @see OutputSequenceDecorator#storeDocument(CharArrayReference)
	 */
	public void storeDocument(CharArrayReference aName) throws TLException {
		// A null name is discarded the same way as the frame's own URI.
		if (aName == null || m_documentURI.equals(aName)) {
			// Output is switched to the null sequence before throwing, so whatever the caller
			// writes next is dropped.
			setOutputSequence(NullOutputSequence.getInstance());
			throw new FrameIgnoredException();
		}

		// The original sequence is restored, since an earlier ignored document may have left the
		// null sequence in place.
		setOutputSequence(m_outputSequence);
		super.storeDocument(aName);
	}

	/**
	 * Discards output and throws FrameIgnoredException if the document name
	 * is null or equals the frame's URI; otherwise stores the document.
	 * 
	 * @see OutputSequenceDecorator#storeDocument(CharArrayReference,PropertyAccessor)
	 */
	public void storeDocument(CharArrayReference aName, PropertyAccessor prop)
			throws TLException {
		if (aName == null || m_documentURI.equals(aName)) {
			// Output is retargeted to the null sequence at the current depth before throwing.
			target(NullOutputSequence.getInstance(), m_depth);
			throw new FrameIgnoredException();
		}
		super.storeDocument(aName, prop);
	}
}
