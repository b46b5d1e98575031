/*
 * Declares a checked exception type that carries no message or data.
 */
package com.drabenix.xquery.web.crawl;

public class ThrottleException extends Exception
{
}
