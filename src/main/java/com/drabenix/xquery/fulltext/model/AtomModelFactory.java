/*
 * A singleton factory whose generate method returns a fresh AtomModel on each call, and whose
 * getInstance method returns the one shared factory.
 */
package com.drabenix.xquery.fulltext.model;

import com.drabenix.xquery.QueryRuntime;

public class AtomModelFactory extends FullTextModelFactory {
	private static final AtomModelFactory
		INSTANCE = new AtomModelFactory();
	
	private AtomModelFactory() {		
	}
	
	protected FullTextModel generate(QueryRuntime queryRuntime) {
		return new AtomModel();
	}
	
	public static AtomModelFactory getInstance() {
		return INSTANCE;
	}	
}
