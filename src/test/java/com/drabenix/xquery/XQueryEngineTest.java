/*
 * Tests the query engine's input reading, option lookup, query execution and deployment properties
 * against one shared default runtime. The read helpers pass a single URI to InputUtility with
 * automatic content-type detection and return the EventRecorder. Each test then compares the
 * recorded lines or checks the code of the TLException thrown.
 */
package com.drabenix.xquery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.SingletonIterator;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xquery.common.MutableQueryRuntime;
import com.drabenix.xquery.framework.DefaultSystemContext;
import com.drabenix.xquery.framework.deployment.DeploymentListener;
import com.drabenix.xquery.io.InputUtility;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class XQueryEngineTest {

	private final QueryRuntime m_runtime = new DefaultSystemContext(new XQueryEngine());

	private EventRecorder read(String uri) throws TLException {
		return read(null, uri);
	}

	/**
	 * Relative URIs are resolved against the base, as the relative-URI test shows; the
	 * one-argument form passes null.
	 */
	private EventRecorder read(CharArrayReference base, String uri) throws TLException {
		EventRecorder recorder = new EventRecorder();
		InputUtility.read(m_runtime, base, new SingletonIterator<CharArrayReference>(new CharString(uri)),
				ContentType.AUTO, recorder);
		return recorder;
	}

	@Test
	void chromeResourceIsParsedAsXml() throws TLException {
		// The root is at level 0. Its namespace, attribute, comment and children are at 1, and a
		// child's attribute and text are at 2. The comment keeps its leading and trailing spaces.
		assertEquals(Arrays.asList(
				"document chrome://test/sample.xml",
				"0 element catalog",
				"1 namespace x=urn:x",
				"1 attribute version=2",
				"1 comment  two books ",
				"1 element book",
				"2 attribute {urn:x}id=b1",
				"2 text Dune",
				"1 element book",
				"end"), read("chrome://test/sample.xml").m_events);
	}

	@Test
	void relativeUriIsResolvedAgainstTheBase() throws TLException {
		// Resolving sample.xml against other.xml replaces the last path segment.
		assertEquals("document chrome://test/sample.xml",
				read(new CharString("chrome://test/other.xml"), "sample.xml").m_events.get(0));
	}

	@Test
	void contentTypeIsSniffedWhenTheResourceHasNone() throws TLException {
		// Neither .data name gives the type, so the XML and XHTML readings come from the content.
		// The namespaced root of the second one shows this.
		assertEquals(Arrays.asList("document chrome://test/feed.data", "0 element feed", "1 element title",
				"2 text News", "end"), read("chrome://test/feed.data").m_events);
		assertEquals("0 element {http://www.w3.org/1999/xhtml}html", read("chrome://test/page.data").m_events.get(1));
	}

	@Test
	void malformedXmlFailsTheRead() {
		TLException e = assertThrows(TLException.class, () -> read("chrome://test/broken.xml"));
		assertEquals("xq-xml-00001", e.getCode());
	}

	@Test
	void missingChromeResourceIsNotFound() {
		TLException e = assertThrows(TLException.class, () -> read("chrome://test/missing.xml"));
		assertEquals(InputUtility.PATH_NOT_FOUND_EXCEPTION, e.getCode());
	}

	@Test
	void unknownSchemeIsRefused() {
		assertThrows(TLException.class, () -> read("gopher://example/a.xml"));
	}

	@Test
	void optionsOverlayTheRuntimeTheyWrap() throws TLException {
		// Each name is registered as a boolean option before use. The unset option yields false,
		// which is the value passed as the last argument.
		QName set = XQueryOptions.addBooleanOption("urn:test", "set");
		QName inherited = XQueryOptions.addBooleanOption("urn:test", "inherited");
		// The wrapped runtime answers only the inherited option, comparing names by identity. The
		// mutable runtime falls back to it for names it has not set.
		MutableQueryRuntime runtime = new MutableQueryRuntime(new DefaultSystemContext(new XQueryEngine()) {
			public CharArrayReference getOption(QName name) {
				return name == inherited ? XSBoolean.TRUE : null;
			}
		});
		runtime.setOption(set, XSBoolean.TRUE);
		assertTrue(XQueryOptions.getBooleanOption(runtime, set, false));
		assertTrue(XQueryOptions.getBooleanOption(runtime, inherited, false));
		assertFalse(XQueryOptions.getBooleanOption(runtime, XQueryOptions.addBooleanOption("urn:test", "unset"), false));
		// A value that is not a boolean makes the getter throw.
		runtime.setOption(set, new CharString("maybe"));
		assertThrows(TLException.class, () -> XQueryOptions.getBooleanOption(runtime, set, false));
		// Setting an option on the wrapper leaves the shared runtime without it.
		assertNull(m_runtime.getOption(set));
	}

	@Test
	void xqueryBindsItsVariablesAndPassesEachItemOn() throws TLException {
		EventRecorder recorder = new EventRecorder();
		// The name, type and value triple binds $n to 2. The loop hands on the typed values 2 and
		// 4, and the constructed element then arrives as its own document with a null URI.
		m_runtime.getXQueryEngine().xquery(recorder,
				"declare variable $n as integer external; (for $i in 1 to $n return $i * 2, <b xmlns=''>{$n}</b>)",
				new String[][] { { "n", "integer", "2" } });
		assertEquals(Arrays.asList("value 2", "value 4", "document null", "0 element b", "1 text 2", "end"),
				recorder.m_events);
	}

	@Test
	void deploymentPropertiesReachListenersWithoutTheirPrefix() {
		Map<String, String> received = new HashMap<String, String>();
		// The listener receives only the properties under its prefix, keyed by the rest of the
		// name. So the blogspot key matches the full property, and there are exactly three such
		// entries.
		XQueryEngine.getDeploymentProperties(new DeploymentListener() {
			public String getPrefix() {
				return "fulltext.model-alternate.";
			}

			public void onProperty(String key, String value) {
				received.put(key, value);
			}
		});
		assertEquals(XQueryEngine.getDeploymentProperties().getProperty("fulltext.model-alternate.blogspot"),
				received.get("blogspot"));
		assertEquals(3, received.size());
	}
}
