package com.drabenix.xquery.streaming;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.PropertyDefinition;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.common.URL;
import com.drabenix.xquery.metadata.DocumentPropertyDefinition;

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
