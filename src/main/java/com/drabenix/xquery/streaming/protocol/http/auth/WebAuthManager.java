/*
 * A single shared instance loads stored web authentication documents through XQuery and turns them
 * into credentials for outgoing HTTP requests. initialize must run first: it stores the engine,
 * lists each database scope except admin, and for each scope that has an http_url_web collection,
 * loads every document in it through addWebAuth. Two maps hold the loaded data: one maps a
 * document URI to its WebAuth, and one maps a root URL to that document URI. Every lookup and
 * removal reads the scope and admin flag from the static RUNTIME_USER_CONTEXT. After initialize,
 * that context is left on the last scope processed, with admin set to true.
 */
package com.drabenix.xquery.streaming.protocol.http.auth;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Strings;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xml.io.AbstractOutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.common.BasicCredentials;
import com.drabenix.xquery.common.Credentials;
import com.drabenix.xquery.common.NTLMCredentials;
import com.drabenix.xquery.common.URI;
import com.drabenix.xquery.io.QueryIOException;
import com.drabenix.xquery.streaming.protocol.http.HTTPEngine;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class WebAuthManager {
	/**
	 * Keyed by scope plus document URI; addWebAuth only stores WebAuths that have a credential.
	 */
	private final Map<ScopeURL, WebAuth> m_webAuths = new HashMap<ScopeURL, WebAuth>();
	/**
	 * Keyed by scope, source name and root URL; the value is the document URI, used to find the
	 * matching entry in m_webAuths.
	 */
	private final Map<ScopeURL, CharArrayReference> m_webToDoc = new HashMap<ScopeURL, CharArrayReference>();
	private XQueryEngine m_xqueryEngine;

	private static final WebAuthManager INSTANCE = new WebAuthManager();
	/**
	 * Shared by every caller; setCurrentScope and setAdminUser change the context for all later
	 * lookups.
	 */
	private static final WebAuthBean RUNTIME_USER_CONTEXT = new WebAuthBean();

	private WebAuthManager() {
	}

	public static WebAuthManager getInstance() {
		return INSTANCE;
	}

	public void initialize(final XQueryEngine engine, final QueryRuntime runtime) throws TLException {
		m_xqueryEngine = engine;
		UnsyncStringBuffer buffer = new UnsyncStringBuffer();

		for (final String currentScope: getScopes()) {
			if (webCollectionExists(currentScope, "http_url_web")) {
				// The context must be set before addWebAuth, because addWebAuth keys root URLs by
				// the context scope, not by its scope argument.
				RUNTIME_USER_CONTEXT.setAdminUser(true);
				RUNTIME_USER_CONTEXT.setCurrentScope(currentScope);
				buffer.clear();
				buffer.append("tig:///").append(currentScope).append("/http_url_web/");
				int prefixLength = buffer.length();
				for (final String url: getDocumentIds(buffer)) {
					buffer.setLength(prefixLength);
					try {
						CharArrayReference decodedUrl = URI.decode(url);
						buffer.append(decodedUrl);
						addWebAuth(runtime, currentScope, decodedUrl.toString(), buffer);
					} catch (MalformedURLException e) {
						// One malformed document id stops the whole initialization.
						throw QueryIOException.malformedUri(e, url);
					}
				}
			}
		}
	}
	
	private WebAuth getWebAuth(final CharArrayReference url) {
		ScopeURL scopeUrl = new ScopeURL(RUNTIME_USER_CONTEXT.getCurrentScope(), url);
		return m_webAuths.get(scopeUrl);
	}

	public WebAuth getWebAuthFromRootURI(final CharArrayReference url, final CharArrayReference origin) {
		WebAuth ret = null;
		// A missing or empty origin becomes "", so it matches roots registered under an empty
		// name.
		String originString = Strings.lengthOf(origin) != 0 ? origin.toString() : "";
		CharArrayReference documentUrl = m_webToDoc.get(new ScopeURL(RUNTIME_USER_CONTEXT.getCurrentScope(), originString, url));
		if (documentUrl == null) {
			// no exact match: look for a root URL that is a prefix of the given URL or vice versa
			int urlLength = Strings.lengthOf(url);
			for (Map.Entry<ScopeURL, CharArrayReference> entry: m_webToDoc.entrySet()) {
				if (RUNTIME_USER_CONTEXT.getCurrentScope().equals(entry.getKey().getScope())) {
					CharArrayReference currUrl = entry.getKey().getUrl();
					if (urlLength > Strings.lengthOf(currUrl) ? Strings.startsWithIgnoreCase(url, currUrl)
							: Strings.startsWithIgnoreCase(currUrl, url)) {
						ret = getWebAuth(entry.getValue());
						if (ret != null && ret.getSourceName().equals(originString)) {
							break;
						} else {
							ret = null;
						}
					}
				}
			}
		} else {
			ret = getWebAuth(documentUrl);
		}
		// A result is returned only if it has a credential, belongs to the current scope, and
		// either its credential is marked inherit or the user is an admin.
		if (ret != null && ret.hasCredential()
				&& RUNTIME_USER_CONTEXT.getCurrentScope().equals(ret.getScope()) && (ret.getCredential().isInherit() || RUNTIME_USER_CONTEXT.isAdminUser())) {
			return ret;
		}
		return null;
	}
	/**
	 * retrieveWebAuth fills the WebAuth from the stored document. Root URLs are indexed under this
	 * document's name, which getWebAuthFromRootURI compares with the request origin.
	 */
	public void addWebAuth(final QueryRuntime runtime, final String scope, final String name, final CharArrayReference url) throws TLException {
		WebAuth webAuth = retrieveWebAuth(runtime, scope, name, url);
		if (webAuth.hasCredential()) {
			ScopeURL scopeUrl = new ScopeURL(scope, webAuth.getDocumentUri());
			m_webAuths.put(scopeUrl, webAuth);
			for (WebRootUrl wru: webAuth.getRootUrls()) {
				ScopeURL rootUrlKey = new ScopeURL(RUNTIME_USER_CONTEXT.getCurrentScope(), name, wru.url());
				m_webToDoc.put(rootUrlKey, webAuth.getDocumentUri());
			}
		}
	}

	public void removeWebAuth(final CharArrayReference url) {
		ScopeURL scopeUrl = new ScopeURL(RUNTIME_USER_CONTEXT.getCurrentScope(), url);
		m_webAuths.remove(scopeUrl);
		// values().remove deletes one entry per call, so the loop keeps going until no root URL in
		// any scope points to this document.
		while (m_webToDoc.values().remove(url)) {
		}
	}
	
	/**
	 * An NTLM scheme, matched case-insensitively, builds NTLMCredentials and passes the domain in
	 * two argument positions. Any other scheme builds Basic credentials; the assert checks for
	 * "Basic" only when assertions are enabled. Either way the credentials are stored under the
	 * host name, and the same creds object is returned.
	 */
	private static Credentials doAssociateCredentials(final Credentials creds, final WebAuth webAuth, final String sourceIdentify) {
		WebCredential wc = webAuth.getCredential();
		if (Strings.equalsIgnoreCase(wc.getAuthScheme(), "NTLM")) {
			NTLMCredentials ntlmCreds = new NTLMCredentials();
			String sDomain = wc.getDomain().toString();
			ntlmCreds.setCredentials(sDomain, wc.getHostName().toString(), wc.getUsername().toString(), sDomain, wc.getPassword().toString());
			ntlmCreds.setSourceIdentify(sourceIdentify);
			creds.put(wc.getHostName(), ntlmCreds);
		} else {
			assert wc.getAuthScheme().equals("Basic") : "Invalid auth-scheme: " + wc.getAuthScheme();
			BasicCredentials basicCreds = new BasicCredentials();
			basicCreds.setUserCredentials(wc.getUsername().toString(), wc.getPassword().toString());
			basicCreds.setSourceIdentify(sourceIdentify);
			creds.put(wc.getHostName(), basicCreds);
		}
		return creds;
	}
	
	/**
	 * Goes through the root-URL lookup, so inherit and admin rules apply, and the source identity
	 * is built from the runtime options.
	 */
	public static Credentials associateInheritedCredentials(final QueryRuntime runtime, final Credentials creds, final CharArrayReference documentUri) {
		CharArrayReference origin = runtime.getOption(HTTPEngine.HTTP_ORIGIN);
		WebAuth webAuth = INSTANCE.getWebAuthFromRootURI(documentUri, origin);
		if (webAuth != null && webAuth.hasCredential()) {
			return doAssociateCredentials(creds, webAuth, getCurrentSourceIdentify(runtime));
		} else {
			return creds;
		}
	}
	
	/**
	 * Looks up the exact document URI with no inherit or admin check. The source identity becomes
	 * the scope, a colon, and the given sourceIdentify.
	 */
	public static Credentials associateCredentials(final Credentials creds, final CharArrayReference documentUri, final String sourceIdentify) {
		WebAuth webAuth = INSTANCE.getWebAuth(documentUri);
		if (webAuth != null && webAuth.hasCredential()) {
			doAssociateCredentials(creds, webAuth, RUNTIME_USER_CONTEXT.getCurrentScope() + ':' + sourceIdentify);
		}
		return creds;
	}

	public static void setAdminUser(final boolean isAdminUser) {
		RUNTIME_USER_CONTEXT.setAdminUser(isAdminUser);
	}

	public static void setCurrentScope(final String scope) {
		RUNTIME_USER_CONTEXT.setCurrentScope(scope);
	}

	/**
	 * Uses the HTTP origin, or the auth group id when no origin is set. With scope "yode" and
	 * origin "c1", the result is "yode:c1"; with neither option set, it is "yode:".
	 */
	public static String getCurrentSourceIdentify(final QueryRuntime runtime) {
		CharArrayReference origin = runtime.getOption(HTTPEngine.HTTP_ORIGIN);
		if (Strings.lengthOf(origin) == 0) {
			origin = runtime.getOption(BasicCredentials.AUTH_GROUPID);
		}
		if (Strings.lengthOf(origin) != 0) {
			return RUNTIME_USER_CONTEXT.getCurrentScope() + ':' + origin;
		} else {
			return RUNTIME_USER_CONTEXT.getCurrentScope() + ':';
		}
	}

	/**
	 * Keeps only the last typed value it receives, as a string.
	 */
	private static class TypedValueOutputSequence extends AbstractOutputSequence {
		String m_value = null;
		TypedValueOutputSequence() {
		}
		public void storeTypedValue(final TypedValue tv) {
			m_value = tv.toString();
		}

	}
	
	/**
	 * The WebAuth itself is the output sequence for this query, so the query result fills it in.
	 */
	private static final String DOC_QUERY = "declare variable $documentUrl as string external;\n doc($documentUrl) ";
	private static final String SCOPE_QUERY = "for $i in tig:list-databases() where $i//*:name != 'admin' return $i//*:name/string()";
	private static final String DOC_IDS_QUERY = "declare variable $collectionUrl as string external;\n for $i in collection($collectionUrl)  return document-uri($i)";
	/**
	 * Evaluates to true when the admin collection holds a collection descriptor with the given
	 * parent database and name.
	 */
	private static final String WEB_COL_EXIST_QUERY = "declare variable $databaseName as string external;\n" +
	"declare variable $collectionName as string external;\n" +
			"count( for $i in collection('tig:///admin/collection')\n" +
			"		where $i/tig:collection-descriptor/@parent-database = $databaseName and\n" +
			"			$i/tig:collection-descriptor/tig:name = $collectionName\n" +
			"return tig:get-property( 'tig:document-unique-id', $i) ) > 0\n";

	private WebAuth retrieveWebAuth(final QueryRuntime runtime, final String scope,
			final String name, final CharArrayReference url) throws TLException {
		WebAuth ret = new WebAuth(runtime, scope, name, url);
		// Each binding row lists the variable name, its type, and its value.
		final String[][] bindings = new String[][] {{"documentUrl", "string", url.toString()}};
		m_xqueryEngine.xquery(ret, DOC_QUERY, bindings);
		return ret;
	}

	private List<String> getScopes() throws TLException {
		final List<String> ret = new ArrayList<String>();
		AbstractOutputSequence aos = new AbstractOutputSequence() {
			public void storeTypedValue(TypedValue tv) {
				ret.add(tv.toString());
			}
		};
		m_xqueryEngine.xquery(aos, SCOPE_QUERY);
		return ret;
	}


	private List<String> getDocumentIds(final CharArrayReference collection) throws TLException {
		final List<String> ret = new ArrayList<String>();
		AbstractOutputSequence aos = new AbstractOutputSequence() {
			public void storeTypedValue(TypedValue tv) {
				String curr = tv.toString();	
				int last = curr.lastIndexOf('/');
				if (last != -1) {
					ret.add(curr.substring(last + 1));
				}
			}
		};
		final String[][] bindings = new String[][] {{"collectionUrl", "string", collection.toString()}};
		m_xqueryEngine.xquery(aos, DOC_IDS_QUERY, bindings);
		return ret;
	}


	private boolean webCollectionExists(String database, String collection) throws TLException {
		TypedValueOutputSequence aos = new TypedValueOutputSequence(); 
		final String[][] bindings = new String[][] {
				{"databaseName", "string", database},
				{"collectionName", "string", collection}
		};
		m_xqueryEngine.xquery(aos, WEB_COL_EXIST_QUERY, bindings);
		// The boolean query result arrives as text, so it is compared with "true".
		return Strings.equals("true", aos.m_value);
	}

}
