/*
 * Keeps the global state that script execution shares: an identifier store that maps names and
 * URIs to int ids, the function definitions collected so far, the global variables, a registry of
 * executable objects, and a queue of external script URIs. resolveFunction searches the stored
 * functions first. If none matches, it runs the queued scripts one at a time, in the order they
 * were added, until a match appears. While a script runs, its URI id is kept in
 * m_currentResolvingURI, and storeFunctionDefinition stamps every function stored during that time
 * with it. reset clears the scripts, identifiers and functions but keeps the executable objects
 * and the global variables.
 */
package com.obbetec.ecmascript;

import com.drabenix.error.TLException;
import com.drabenix.error.ecmascript.ECMAEngineException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.ChunkArray;
import com.drabenix.util.IntObjectMap;
import com.drabenix.xml.parser.ParserContext;
import com.obbetec.ecmascript.types.ECMAObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ECMARuntimeGlobalPoolImpl implements ECMARuntimeGlobalPool, ECMARuntimeCallBack {
	/**
	 * Identifier ids of the URIs queued by addExternalScript, in insertion order;
	 * processExternalScripts removes each entry once its script has run.
	 */
	private List<Integer> m_externalScripts;
	private ParserContext m_parserContext;
	private ECMAEngine m_engine;
	private ChunkArray<ECMAFunction> m_functionsList;
	private ECMAGlobalIdentifierStore m_identifierStore;
	/**
	 * Id of the script being executed. It is 0 before the first run and is set back to -1 after
	 * each processExternalScripts call.
	 */
	private int m_currentResolvingURI;
	/**
	 * Created lazily by storeGlobalVariables and null until then, which is why
	 * resolveGlobalVariable checks for null.
	 */
	private IntObjectMap<ECMAObject> m_globalVariables;
	private IntObjectMap<ECMAObject> m_executableRegistry;
	/**
	 * The registry's ids, one for each bind.
	 */
	private List<Integer> m_executableIdentifiers;

	public ECMARuntimeGlobalPoolImpl(ParserContext context) {
		this.m_parserContext = context;
		// The engine receives this object in both constructor arguments.
		m_engine = new SimpleECMAEngine(this, this);
		m_externalScripts = new ArrayList<Integer>();
		m_identifierStore = new ECMAGlobalIdentifierStoreImpl();
		m_functionsList = new ChunkArray<ECMAFunction>(ECMAFunction.class);
		m_executableRegistry = new IntObjectMap<ECMAObject>();
		m_executableIdentifiers = new ArrayList<Integer>();
	}

	@Override
	public CharArrayReference resolveIdentifier(int id) {
		return m_identifierStore.resolveIdentifier(id);
	}

	@Override
	public int storeIdentifier(CharArrayReference identifierToStore) {
		return m_identifierStore.storeIdentifier(identifierToStore);
	}

	@Override
	public void deleteIdentifier(int id) {
		m_identifierStore.deleteIdentifier(id);
	}

	@Override
	public int resolveIdentifier(CharArrayReference ref) {
		return m_identifierStore.resolveIdentifier(ref);
	}

	/**
	 * Outside processExternalScripts the stamped id is 0 before the first run, or -1 after any
	 * run.
	 */
	public void storeFunctionDefinition(ECMAFunction function) {
		function.setUriId(m_currentResolvingURI);
		m_functionsList.add(function);
	}

	public synchronized void storeGlobalVariables(IntObjectMap<ECMAObject> variablesMap) {
		if (m_globalVariables == null) {
			m_globalVariables = new IntObjectMap<ECMAObject>();
		}
		// Entries for ids already present are overwritten by the new map.
		m_globalVariables.putAll(variablesMap);
	}

	@Override
	public ECMAObject resolveExecutableObject(int id) {
		return m_executableRegistry.get(id);
	}

	@Override
	public ECMAObject resolveExecutableObject(CharArrayReference name) {
		// The name is turned into an id through the identifier store, then looked up in the
		// registry.
		return m_executableRegistry.get(m_identifierStore.resolveIdentifier(name));
	}

	@Override
	public void registerExecutableObject(CharArrayReference ref, ECMAObject object) {
		int identifier = m_identifierStore.storeIdentifier(ref);
		m_executableRegistry.put(identifier, object);
		// One entry is added per call, so registering the same name twice leaves its id in the
		// list twice.
		m_executableIdentifiers.add(identifier);
	}

	@Override
	public ECMAObject resolveGlobalVariable(int id) {
		return m_globalVariables != null ? m_globalVariables.get(id) : null;
	}

	public void addExternalScript(CharArrayReference uri) {
		int identifier = m_identifierStore.storeIdentifier(uri);
		m_externalScripts.add(identifier);
	}

	public ECMAFunction resolveFunction(int id, int argsCnt) throws TLException {
		// Stored definitions are checked first; external scripts run only on a miss, and null
		// means neither source had a match.
		ECMAFunction func = lookupFunctionInCache(id, argsCnt);
		if (func == null)
			func = processExternalScripts(id, argsCnt);
		return func;
	}

	/**
	 * Global variables and executable objects are not cleared here, only scripts, identifiers and
	 * function definitions. Each executable object is registered again under the new id of its
	 * name.
	 */
	public void reset() {
		m_externalScripts.clear();
		m_identifierStore.reset();
		m_functionsList.clear();
		// Each tracked id is resolved through the store and stored again. The new id replaces the
		// list slot and receives a copy of the registry entry; the entry under the old key stays
		// where it was.
		for (int i = 0; i < m_executableIdentifiers.size(); i++) {
			int identifier = m_executableIdentifiers.get(i);
			m_executableIdentifiers.set(i, m_identifierStore.storeIdentifier(m_identifierStore.resolveIdentifier(identifier)));
			m_executableRegistry.put(m_executableIdentifiers.get(i), m_executableRegistry.get(identifier));
		}
	}

	/**
	 * Executes pending external scripts one by one until the requested
	 * function becomes available; each executed script is removed.
	 */
	private ECMAFunction processExternalScripts(int id, int argsCnt)
			throws TLException {
		ECMALexxer lexxer = null;
		ECMAFunction func = null;
		try {

			// Even on this early return the finally block runs, so the URI id goes to -1 and the
			// engine is reset.
			if (m_externalScripts == null || m_externalScripts.size() <= 0) {
				return null;
			}
			for (Iterator<Integer> iterator = m_externalScripts.iterator(); iterator.hasNext();) {
				// Set before execution so that functions stored while this script runs are stamped
				// with its URI id.
				m_currentResolvingURI = iterator.next();
				m_engine.executeScript(m_parserContext.read(m_identifierStore.resolveIdentifier(m_currentResolvingURI)));
				m_engine.reset();
				// The entry is removed only after the script executes without error; if execution
				// throws, the URI stays queued.
				iterator.remove();
				// Checking after each script means later scripts are not executed once the
				// function has been found.
				func = lookupFunctionInCache(id, argsCnt);
				if (func != null)
					break;
			}
		} catch (IOException io) {
			// Both catch branches raise the same engine exception, naming the failing script's URI
			// and copying the original stack trace.
			ECMAEngineException e = ECMAEngineException.executeScript(m_identifierStore.resolveIdentifier(m_currentResolvingURI).toString());
			e.setStackTrace(io.getStackTrace());
			throw e;
		} catch (Exception e) {
			ECMAEngineException ex = ECMAEngineException.executeScript(m_identifierStore.resolveIdentifier(m_currentResolvingURI).toString());
			ex.setStackTrace(e.getStackTrace());
			throw ex;
		} finally {
			try {
				if (lexxer != null)
					lexxer.yyclose();
				// Cleanup failures are swallowed so that they cannot replace the result or the
				// exception thrown above.
				m_currentResolvingURI = -1;
				m_engine.reset();
			} catch (Exception e) {
			}
		}
		return func;
	}

	/**
	 * Returns the function with an exact parameter count match, otherwise the
	 * last function with the same id declaring more parameters.
	 */
	private ECMAFunction lookupFunctionInCache(int id, int argsCnt) {
		ECMAFunction func = null;
		ECMAFunction widerMatch = null;
		for (Iterator<ECMAFunction> iterator = m_functionsList.iterator(); iterator.hasNext();) {
			func = iterator.next();
			if (func.getParameterSize() == argsCnt && func.getId() ==  id) {
				break;
			}
			if(func.getParameterSize() >  argsCnt && func.getId() == id){
				widerMatch = func;
			}
			// Cleared on every non-breaking pass, so a loop that ends without break leaves func
			// null and falls back to widerMatch.
			func = null;
		}
		if(func == null)
			func = widerMatch;
		return func;
	}

}
