/*
 * Checks that an Include object makes a round trip through the XML binding library. Unmarshalling
 * sets url and ignore-robots and leaves ignore-sitemap unset. Marshalling through a SAX
 * transformer writes back the same element, with only the attributes that were set.
 */
package com.drabenix.xquery.dataobjects;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.junit.jupiter.api.Test;

class IncludeTest {

	@Test
	void unmarshalsAndMarshalsBack() throws Exception {
		Include include = (Include) Unmarshaller.unmarshal(Include.class, new StringReader(
				"<Include xmlns='http://www.rainingdata.com/TigerLogic/namespaces/tig' url='http://127.0.0.1/' ignore-robots='true'/>"));
		// The has and get methods report presence and value separately, hence true true for
		// ignore-robots and false false for the absent ignore-sitemap.
		assertEquals("http://127.0.0.1/ true true false false", include.getUrl() + " " + include.hasIgnoreRobots() + " "
				+ include.getIgnoreRobots() + " " + include.hasIgnoreSitemap() + " " + include.getIgnoreSitemap());
		StringWriter xml = new StringWriter();
		TransformerHandler handler = ((SAXTransformerFactory) TransformerFactory.newInstance()).newTransformerHandler();
		handler.setResult(new StreamResult(xml));
		new Marshaller(handler).marshal(include);
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Include xmlns=\"http://www.rainingdata.com/TigerLogic/namespaces/tig\""
				+ " url=\"http://127.0.0.1/\" ignore-robots=\"true\"/>", xml.toString());
	}
}
