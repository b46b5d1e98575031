/*
 * Runs short scripts through one ECMAProcessor and checks what reaches its bound "host" object,
 * which records every method call as text, along with the lexer's tokens and the error codes of
 * bad scripts. The constructor binds "host" before any test runs. Each test then calls process(),
 * which runs a script and returns the list of recorded calls.
 */
package com.obbetec.ecmascript;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.drabenix.error.TLException;
import com.drabenix.error.ecmascript.ECMAEngineException;
import com.drabenix.error.ecmascript.ECMALexxerException;
import com.drabenix.util.CharString;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.framework.DefaultSystemContext;
import com.obbetec.ecmascript.types.AbstractECMAObject;
import com.obbetec.ecmascript.types.ECMAIdentifier;
import com.obbetec.ecmascript.types.ECMAType;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ECMAProcessorTest {

	/**
	 * Filled by the host object and returned by process(); JUnit 5 by default makes a new test
	 * instance for each test method, so each test starts with an empty list.
	 */
	private final List<String> m_calls = new ArrayList<String>();

	private final ECMAProcessor m_processor = new ECMAProcessor(new DefaultSystemContext(new XQueryEngine()));

	/**
	 * Binds, as "host", an object that records each call as method(arguments).
	 */
	ECMAProcessorTest() {
		m_processor.bind(new CharString("host"), new AbstractECMAObject() {
			public ECMAType getType() {
				return ECMAType.OBJECT;
			}

			public void call(ECMAIdentifier method, ECMAArgStack arguments) {
				LinkedList<String> values = new LinkedList<String>();
				// Pops getLimit() arguments, and addFirst puts each popped value ahead of the
				// earlier ones, so the list is in reverse pop order: popping "b" then "a" gives
				// [a, b].
				for (int i = arguments.getLimit(); i > 0; i--) {
					values.addFirst(arguments.popArgument().asString().toString());
				}
				// A call of log with the single value 7 is recorded as "log(7)", and a call
				// without arguments as "log()".
				m_calls.add(method.asString() + "(" + String.join(", ", values) + ")");
			}
		});
	}

	private List<String> process(String script) throws TLException, IOException {
		m_processor.process(new StringReader(script));
		// Returns the same list each time, so calls from several process() calls in one test
		// accumulate.
		return m_calls;
	}

	@Test
	void arithmeticAndConcatenationReachTheHost() throws TLException, IOException {
		// 1 + 2 * 3 must give 7, not 9, so multiplication binds tighter than addition; two strings
		// joined by + must concatenate.
		assertEquals(Arrays.asList("log(7)", "log(ab)"), process("host.log(1 + 2 * 3);\nhost.log(\"a\" + \"b\");"));
	}

	@Test
	void functionRunsOnEachCall() throws TLException, IOException {
		assertEquals(Arrays.asList("log(3)", "log(7)"),
				process("function add(a, b) { return a + b; }\nhost.log(add(1, 2));\nhost.log(add(3, 4));"));
	}

	@Test
	void assignmentsSetTheirVariables() throws TLException, IOException {
		// host.log(x = 3) expects the assignment expression itself to yield the assigned value, 3.
		assertEquals(Arrays.asList("log(2)", "log(3)", "log(3)", "log(5)"),
				process("var x = 1;\nx = 2;\nhost.log(x);\nhost.log(x = 3);\nhost.log(x);\nfor (var i = 5; ; ) host.log(i);"));
	}

	@Test
	void parameterWithoutArgumentIsUndefined() throws TLException, IOException {
		assertEquals(Arrays.asList("log(Undefined)"),
				process("var b = 9;\nfunction pair(a, b) { return b; }\nhost.log(pair(1));"));
	}

	@Test
	void decimalLiteralIsANumber() throws TLException, IOException {
		assertEquals(Arrays.asList("log(1.5)"), process("host.log(0.5 + 1);"));
	}

	@Test
	void resetKeepsTheBuiltInNamesAndTheBoundObjects() throws TLException, IOException {
		// A one-element array lets the anonymous object pass the method id back to the test.
		int[] ids = new int[1];
		m_processor.bind(new CharString("doc"), new AbstractECMAObject() {
			public ECMAType getType() {
				return ECMAType.OBJECT;
			}

			public void call(ECMAIdentifier method, ECMAArgStack arguments) {
				ids[0] = method.getUniqueId();
			}
		});
		// reset() comes after bind, so the script can only reach "doc" and "host" if bindings
		// survive the reset.
		m_processor.reset();
		assertEquals(Arrays.asList("log(2)"), process("var y = 2;\ndoc.writeln();\nhost.log(y);"));
		// writeln must still resolve to the built-in identifier id after reset().
		assertEquals(ECMAConstants.WRITE_LN_ID, ids[0]);
	}

	@Test
	void tokensHaveTheirSpelling() throws IOException, TLException {
		// "..." must lex as one DOT_3 token, not as three dots.
		assertEquals(ECMASymbols.DOT_3, new ECMALexxerImpl(new StringReader("...")).nextToken().sym);
		assertEquals("implements", new ECMAToken(ECMASymbols.IMPLEMENTS, 0, 10).getLiteral());
	}

	@Test
	void includedScriptSuppliesAFunction() throws TLException, IOException {
		// include() runs before process(), so the function the included script defines is callable
		// by the later script.
		m_processor.include(new CharString("chrome://test/lib.js"));
		assertEquals(Arrays.asList("log(hello world)"), process("greet(\"world\");"));
	}

	@Test
	void illegalCharacterIsALexerError() {
		// '#' is no token character, so the lexer fails before any call reaches the host.
		ECMALexxerException e = assertThrows(ECMALexxerException.class, () -> process("host.log(1 # 2);"));
		assertEquals("ecmascript-unsupported-00001", e.getCode());
	}

	@Test
	void syntaxErrorFailsTheScript() {
		// The lexer accepts "1 +)", and the failure comes from the engine, with a different code
		// than the lexer error.
		ECMAEngineException e = assertThrows(ECMAEngineException.class, () -> process("host.log(1 +);"));
		assertEquals("ecmascript-unsupported-00000", e.getCode());
	}
}
