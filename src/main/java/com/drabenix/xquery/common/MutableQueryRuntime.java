package com.drabenix.xquery.common;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.framework.QueryRuntimeProxy;

import java.util.HashMap;
import java.util.Map;

/**
 * A runtime over another whose options can be set; options it does not hold are the other's.
 */
public class MutableQueryRuntime extends QueryRuntimeProxy {

	private final Map<QName, CharArrayReference> m_options = new HashMap<QName, CharArrayReference>();

	/**
	 * @param runtime the runtime underneath
	 */
	public MutableQueryRuntime(QueryRuntime runtime) {
		super(runtime);
	}

	/**
	 * @param name the option
	 * @param value its value here, kept as given
	 */
	public void setOption(QName name, CharArrayReference value) {
		m_options.put(name, value);
	}

	/**
	 * {@inheritDoc}
	 */
	public CharArrayReference getOption(QName name) {
		return m_options.containsKey(name) ? m_options.get(name) : super.getOption(name);
	}
}
