package com.drabenix.xquery;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.log.Log;
import com.drabenix.xquery.framework.deployment.DeploymentListener;
import com.drabenix.xquery.framework.protocol.ProtocolHandler;
import com.drabenix.xquery.internal.InternalExecutionContext;
import com.drabenix.xquery.streaming.ParserFactory;
import com.drabenix.xquery.streaming.parser.xml.XMLParserFactory;
import com.drabenix.xquery.streaming.protocol.chrome.ChromeProtocolHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The library's start: creates the internal context and registers the protocol handlers and the
 * parser factories of the engine's parts.
 */
public class XQueryEngine {

	private static final String DEPLOYMENT_PROPERTIES = "deployment.properties";

	private static Properties s_deploymentProperties;

	private final InternalExecutionContext m_context =
			new InternalExecutionContext(new Log(Logger.getLogger("com.drabenix.xquery")));

	private final Map<CharArrayReference, ParserFactory> m_parserFactories =
			new HashMap<CharArrayReference, ParserFactory>();

	private final ParserFactory m_xmlParserFactory = new XMLParserFactory();

	/**
	 * Creates an engine with every part registered.
	 */
	public XQueryEngine() {
		register(ChromeProtocolHandler.getInstance());
		register("text/xml", m_xmlParserFactory);
		register("application/xml", m_xmlParserFactory);
	}

	private void register(ProtocolHandler handler) {
		m_context.register(handler);
	}

	private void register(String contentType, ParserFactory factory) {
		m_parserFactories.put(new CharString(contentType), factory);
	}

	/**
	 * @return the context that the engine's parts share
	 */
	public InternalExecutionContext getInternalContext() {
		return m_context;
	}

	/**
	 * @param contentType a content type, with or without parameters
	 * @return the factory of the parsers for it, or null when the engine has none; any type ending
	 *         in "+xml" is read as XML
	 */
	public ParserFactory getParserFactory(CharArrayReference contentType) {
		String type = contentType.toString();
		int parameters = type.indexOf(';');
		type = (parameters < 0 ? type : type.substring(0, parameters)).trim().toLowerCase();
		ParserFactory factory = m_parserFactories.get(new CharString(type));
		return factory == null && type.endsWith("+xml") ? m_xmlParserFactory : factory;
	}

	/**
	 * @return the deployment properties, read once from the classpath resource beside this class
	 */
	public static synchronized Properties getDeploymentProperties() {
		if (s_deploymentProperties == null) {
			Properties properties = new Properties();
			try (InputStream in = XQueryEngine.class.getResourceAsStream(DEPLOYMENT_PROPERTIES)) {
				properties.load(in);
			} catch (IOException e) {
				throw new IllegalStateException("Cannot read " + DEPLOYMENT_PROPERTIES, e);
			}
			s_deploymentProperties = properties;
		}
		return s_deploymentProperties;
	}

	/**
	 * Hands each deployment property whose key starts with the listener's prefix to the listener,
	 * with the prefix stripped from the key.
	 *
	 * @param listener the listener
	 */
	public static void getDeploymentProperties(DeploymentListener listener) {
		String prefix = listener.getPrefix();
		Properties properties = getDeploymentProperties();
		for (String key : properties.stringPropertyNames()) {
			if (key.startsWith(prefix)) {
				listener.onProperty(key.substring(prefix.length()), properties.getProperty(key));
			}
		}
	}
}
