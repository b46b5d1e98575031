package com.drabenix.xquery.streaming;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.PropertyDefinition;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryFeatureSupport;
import com.drabenix.xquery.common.URL;
import com.drabenix.xquery.metadata.DocumentPropertyDefinition;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Base of the stream descriptors: no URL, no random access and no properties unless a subclass
 * gives them.
 */
public abstract class AbstractStreamDescriptor implements StreamDescriptor {

	/**
	 * @return null: the resource has no URL form
	 */
	public URL getDocumentURL() {
		return null;
	}

	/**
	 * @return the content as {@link #getStream(QueryRuntime)} gives it: the caller's copy is not
	 *         compared
	 */
	public InputStream getStream(QueryRuntime runtime, long lastModified, CharArrayReference tag) throws TLException {
		return getStream(runtime);
	}

	/**
	 * @return false: the resource is a document
	 */
	public boolean isCollection(QueryRuntime runtime) throws TLException {
		return false;
	}

	/**
	 * @param namespace the namespace of the feature
	 * @param feature the feature
	 * @param options the options it is asked with, or null
	 * @return how far the resource supports the feature; not at all here
	 */
	public XQueryFeatureSupport isFeatureSupported(QName namespace, QName feature, Object options) {
		return XQueryFeatureSupport.NO_SUPPORT;
	}

	/**
	 * @return false
	 */
	public boolean isRandomAccessCapable() {
		return false;
	}

	/**
	 * Leaves the destination as it is; subclasses attach the properties they know.
	 */
	public void getProperty(TypedValue destination, QName property) throws TLException {
	}

	/**
	 * @return the definitions of {@link #getPropertyDefinitions()}
	 */
	public Iterator<PropertyDefinition> getProperties() {
		List<PropertyDefinition> properties = new ArrayList<PropertyDefinition>();
		for (Iterator<DocumentPropertyDefinition> i = getPropertyDefinitions(); i.hasNext();) {
			properties.add(i.next());
		}
		return properties.iterator();
	}

	/**
	 * @return the properties of the resource; none here
	 */
	public Iterator<DocumentPropertyDefinition> getPropertyDefinitions() {
		return Collections.emptyIterator();
	}
}
