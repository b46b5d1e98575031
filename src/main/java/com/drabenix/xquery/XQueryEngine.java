package com.drabenix.xquery;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.log.Log;
import com.drabenix.xml.io.NullPropertyAccessor;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.database.Database;
import com.drabenix.xquery.database.DatabaseProtocolHandler;
import com.drabenix.xquery.framework.DefaultSystemContext;
import com.drabenix.xquery.framework.deployment.DeploymentListener;
import com.drabenix.xquery.framework.protocol.ProtocolHandler;
import com.drabenix.xquery.internal.InternalExecutionContext;
import com.drabenix.xquery.streaming.ParserFactory;
import com.drabenix.xquery.streaming.parser.FeedParserFactory;
import com.drabenix.xquery.streaming.parser.atom.AtomOutputSequence;
import com.drabenix.xquery.streaming.parser.flash.SWFParserFactory;
import com.drabenix.xquery.streaming.parser.html.HTMLParserFactory;
import com.drabenix.xquery.streaming.parser.rss.RSSOutputSequence;
import com.drabenix.xquery.streaming.parser.xml.XMLParser;
import com.drabenix.xquery.streaming.parser.xml.XMLParserFactory;
import com.drabenix.xquery.streaming.protocol.chrome.ChromeProtocolHandler;
import com.drabenix.xquery.streaming.protocol.ftp.FtpProtocolHandler;
import com.drabenix.xquery.streaming.protocol.http.HTTPEngine;
import com.drabenix.xquery.streaming.protocol.http.HttpProtocolHandler;
import com.drabenix.xquery.streaming.protocol.http.cache.filesystem.FileSystemHTTPCache;
import com.drabenix.xquery.streaming.protocol.https.HTTPSProtocolHandler;

import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.s9api.ItemTypeFactory;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XQueryCompiler;
import net.sf.saxon.s9api.XQueryEvaluator;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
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

	private static final String DATABASE_FOLDER = "database.folder";

	private static final String TIG_NAMESPACE = "http://www.rainingdata.com/TigerLogic/namespaces/tig";

	private static Properties s_deploymentProperties;

	private final InternalExecutionContext m_context =
			new InternalExecutionContext(new Log(Logger.getLogger("com.drabenix.xquery")));

	private final Map<CharArrayReference, ParserFactory> m_parserFactories =
			new HashMap<CharArrayReference, ParserFactory>();

	private final ParserFactory m_xmlParserFactory = new XMLParserFactory();

	private final Processor m_processor = new Processor(false);

	/**
	 * Creates an engine with every part registered. When the deployment property "database.folder"
	 * names a folder, the engine's queries and its tig:/// URIs read their databases from it.
	 */
	public XQueryEngine() {
		register(ChromeProtocolHandler.getInstance());
		register(HttpProtocolHandler.getInstance());
		register(HTTPSProtocolHandler.getInstance());
		register(FtpProtocolHandler.getInstance());
		register("text/xml", m_xmlParserFactory);
		register("application/xml", m_xmlParserFactory);
		register("text/html", new HTMLParserFactory());
		register("application/rss+xml", new FeedParserFactory(RSSOutputSequence::new));
		register("application/atom+xml", new FeedParserFactory(AtomOutputSequence::new));
		register("application/x-shockwave-flash", new SWFParserFactory());
		String database = getDeploymentProperties().getProperty(DATABASE_FOLDER);
		if (database != null) {
			new Database(new File(database), m_processor).plugIn();
			register(new DatabaseProtocolHandler(new File(database)));
		}
		String cacheDirectory = getDeploymentProperties().getProperty("http.cache.directory");
		if (cacheDirectory != null) {
			HTTPEngine.getCache().target(new FileSystemHTTPCache(this, new File(cacheDirectory),
					Long.parseLong(getDeploymentProperties().getProperty("http.cache.expiry", "0"))));
		}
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

	/**
	 * Runs an XQuery query with no external variables.
	 *
	 * @param out where each item of the result goes
	 * @param query the query
	 * @throws TLException when the query cannot be compiled or run
	 */
	public void xquery(OutputSequence out, String query) throws TLException {
		xquery(out, query, new String[0][]);
	}

	/**
	 * Runs an XQuery query through Saxon. Unprefixed type and element names are in the XML Schema
	 * namespace, so that a type written as the engine's queries write it ("as string") is found;
	 * the prefix "tig" is the engine's namespace. An atomic item of the result goes to the output
	 * sequence as a typed value; a node goes as its events, through the engine's XML parser.
	 *
	 * @param out where each item of the result goes
	 * @param query the query
	 * @param bindings the external variables, each as its name, its XML Schema type and its value
	 * @throws TLException when the query cannot be compiled or run
	 */
	public void xquery(OutputSequence out, String query, String[][] bindings) throws TLException {
		DefaultSystemContext runtime = new DefaultSystemContext(this);
		try {
			XQueryCompiler compiler = m_processor.newXQueryCompiler();
			compiler.declareNamespace("tig", TIG_NAMESPACE);
			compiler.getUnderlyingStaticContext().setDefaultElementNamespace(NamespaceUri.SCHEMA);
			XQueryEvaluator evaluator = compiler.compile(query).load();
			for (String[] binding : bindings) {
				evaluator.setExternalVariable(new QName(binding[0]), new XdmAtomicValue(binding[2],
						new ItemTypeFactory(m_processor).getAtomicType(new QName(NamespaceConstant.SCHEMA, binding[1]))));
			}
			for (XdmItem item : evaluator) {
				if (item.isAtomicValue()) {
					out.storeTypedValue(new XSString(item.getStringValue()));
				} else {
					XdmNode node = (XdmNode) item;
					ByteArrayOutputStream xml = new ByteArrayOutputStream();
					m_processor.newSerializer(xml).serializeNode(node);
					new XMLParser(runtime).parse(runtime,
							node.getDocumentURI() == null ? null : new CharString(node.getDocumentURI().toString()), out,
							new ByteArrayInputStream(xml.toByteArray()), NullPropertyAccessor.getInstance(), null);
				}
			}
		} catch (SaxonApiException e) {
			throw new TLException("xq-query-00001", "Query failed: " + e.getMessage(), e);
		} catch (IOException e) {
			throw new TLException(e);
		}
	}
}
