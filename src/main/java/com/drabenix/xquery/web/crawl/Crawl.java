/*
 * Declares Crawl, a public class with no fields or methods.
 */
package com.drabenix.xquery.web.crawl;

public class Crawl {
}
