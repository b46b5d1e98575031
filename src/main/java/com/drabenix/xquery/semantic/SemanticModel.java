package com.drabenix.xquery.semantic;

/**
 * A model that finds meaning in the events of a document.
 */
public interface SemanticModel {

	/**
	 * @param modelClass a class of models
	 * @return whether this model can stand for a model of that class
	 */
	boolean isCompatibleWith(Class<? extends SemanticModel> modelClass);
}
