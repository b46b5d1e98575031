package com.drabenix.xquery.fulltext.model;

/**
 * Declares no members and carries no state or behavior.
 */
class AbstractXMLModel$1 {

}
