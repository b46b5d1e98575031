package com.drabenix.xquery.streaming.protocol.http.auth;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.xml.io.AbstractOutputSequence;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.URI;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The stored web source of a site: its credential and its root URLs, read from the events of the
 * source's document. The credential is the document's {@code credential} element and each root
 * URL an {@code include} element, with the attributes that {@link WebCredential#asXML} and
 * {@link WebRootUrl#asXML} write. The credential is the credential of the host of the first root
 * URL.
 */
public final class WebAuth extends AbstractOutputSequence {

	private final String m_scope;
	private final String m_name;
	private final CharArrayReference m_documentUri;
	private final List<WebRootUrl> m_rootUrls = new ArrayList<WebRootUrl>();
	private final QName m_credentialElement;
	private final QName m_includeElement;
	private final UnsyncStringBuffer m_value = new UnsyncStringBuffer();
	private WebCredential m_credential;
	private Object m_element;

	/**
	 * @param runtime the runtime whose names the events use
	 * @param scope the database of the source
	 * @param name the name of the source
	 * @param documentUri the URI of the source's document
	 */
	public WebAuth(QueryRuntime runtime, String scope, String name, CharArrayReference documentUri) {
		QNameTable names = runtime.getNameTable();
		m_scope = scope;
		m_name = name;
		m_documentUri = documentUri.copy(true);
		m_credentialElement = names.get(null, "credential");
		m_includeElement = names.get(null, "include");
	}

	/**
	 * @return whether the source has a credential
	 */
	public boolean hasCredential() {
		return m_credential != null;
	}

	/**
	 * @return the credential, or null
	 */
	public WebCredential getCredential() {
		return m_credential;
	}

	/**
	 * @return the URI of the source's document
	 */
	public CharArrayReference getDocumentUri() {
		return m_documentUri;
	}

	/**
	 * @return the name of the source
	 */
	public String getSourceName() {
		return m_name;
	}

	/**
	 * @return the database of the source
	 */
	public String getScope() {
		return m_scope;
	}

	/**
	 * @return the root URLs of the source
	 */
	public List<WebRootUrl> getRootUrls() {
		return m_rootUrls;
	}

	/**
	 * Starts a credential or a root URL.
	 */
	public void storeElement(int id, CharArrayReference original, QName name, int level, ElementAnnotation annotation,
			boolean empty) throws TLException {
		m_element = null;
		if (name == m_credentialElement) {
			m_element = m_credential = new WebCredential();
		} else if (name == m_includeElement) {
			WebRootUrl rootUrl = new WebRootUrl();
			m_rootUrls.add(rootUrl);
			m_element = rootUrl;
		}
	}

	/**
	 * Sets a field of the credential or root URL that the attribute belongs to.
	 */
	public void storeAttribute(int id, CharArrayReference original, QName name, CharArrayReference value, int level,
			TypeAnnotation type, AttributeMarkup markup, boolean last) throws TLException {
		m_value.append(value);
		if (!last) {
			return;
		}
		CharArrayReference text = m_value.copy(true);
		m_value.clear();
		String attribute = name.toString();
		if (m_element instanceof WebCredential) {
			WebCredential credential = (WebCredential) m_element;
			if (attribute.equals("domain")) {
				credential.setDomain(text);
			} else if (attribute.equals("auth-scheme")) {
				credential.setScheme(text);
			} else if (attribute.equals("username")) {
				credential.setUsername(text);
			} else if (attribute.equals("password")) {
				credential.setPassword(text);
			} else if (attribute.equals("inherit")) {
				credential.setInherit(Boolean.parseBoolean(text.toString().trim()));
			}
		} else if (m_element instanceof WebRootUrl) {
			WebRootUrl rootUrl = (WebRootUrl) m_element;
			if (attribute.equals("url")) {
				try {
					rootUrl.setUrl(URI.decode(text.toString()));
				} catch (MalformedURLException e) {
					rootUrl.setUrl(text);
				}
			} else if (attribute.equals("ignore-robot")) {
				rootUrl.setIgnoreRobot(Boolean.parseBoolean(text.toString().trim()));
			} else if (attribute.equals("ignore-sitemap")) {
				rootUrl.setIgnoreSiteMap(Boolean.parseBoolean(text.toString().trim()));
			}
		}
	}

	/**
	 * Gives the credential the host of the first root URL.
	 */
	public void endDocument() throws TLException {
		if (m_credential != null && !m_rootUrls.isEmpty()) {
			CharArrayReference url = m_rootUrls.get(0).url();
			int start = url.toString().indexOf("://") + 3;
			int end = start;
			while (end < url.length() && ":/?#".indexOf(url.charAt(end)) < 0) {
				end++;
			}
			m_credential.setHostName(new CharString(url.toString().substring(start, end)));
		}
	}
}
