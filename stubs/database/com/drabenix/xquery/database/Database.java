// Stand-in for the database of the XQuery engine that this library belongs to, which is not in the tree: a folder
// (one subfolder a database, one folder in it a collection, one XML file a document) served to Saxon as the
// engine's tig:/// documents and collections, with tig:list-databases() and tig:get-property().
package com.drabenix.xquery.database;

import net.sf.saxon.Configuration;
import net.sf.saxon.lib.CollectionFinder;
import net.sf.saxon.lib.Resource;
import net.sf.saxon.lib.ResourceCollection;
import net.sf.saxon.lib.ResourceResolver;
import net.sf.saxon.resource.XmlResource;
import net.sf.saxon.s9api.BuildingStreamWriter;
import net.sf.saxon.s9api.ExtensionFunction;
import net.sf.saxon.s9api.ItemType;
import net.sf.saxon.s9api.OccurrenceIndicator;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.SequenceType;
import net.sf.saxon.s9api.XdmEmptySequence;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.trans.XPathException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.transform.stream.StreamSource;

/**
 * The engine's databases, read from a folder: the document {@code tig:///db/coll/name} is the file
 * {@code db/coll/name.xml} of the folder, and the collection {@code tig:///db/coll} the XML files of
 * {@code db/coll}.
 */
public class Database {

	private static final String SCHEME = "tig:///";

	private static final String NAMESPACE = "http://www.rainingdata.com/TigerLogic/namespaces/tig";

	private final File m_folder;

	private final Processor m_processor;

	/**
	 * @param folder the folder of the databases
	 * @param processor the Saxon processor that the engine's queries run in
	 */
	public Database(File folder, Processor processor) {
		m_folder = folder;
		m_processor = processor;
	}

	/**
	 * Serves the databases to the queries of the processor.
	 */
	public void plugIn() {
		Configuration configuration = m_processor.getUnderlyingConfiguration();
		CollectionFinder collections = configuration.getCollectionFinder();
		configuration.setCollectionFinder((context, uri) -> uri != null && uri.startsWith(SCHEME)
				? collection(uri) : collections.findCollection(context, uri));
		ResourceResolver resources = configuration.getResourceResolver();
		configuration.setResourceResolver(request -> request.uri != null && request.uri.startsWith(SCHEME)
				? source(request.uri) : resources.resolve(request));
		m_processor.registerExtensionFunction(new ExtensionFunction() {
			public QName getName() {
				return new QName(NAMESPACE, "list-databases");
			}

			public SequenceType getResultType() {
				return SequenceType.makeSequenceType(ItemType.ANY_NODE, OccurrenceIndicator.ZERO_OR_MORE);
			}

			public SequenceType[] getArgumentTypes() {
				return new SequenceType[0];
			}

			public XdmValue call(XdmValue[] arguments) throws SaxonApiException {
				List<XdmNode> databases = new ArrayList<XdmNode>();
				for (File database : files(m_folder, true)) {
					databases.add(describe(database.getName()));
				}
				return new XdmValue(databases);
			}
		});
		m_processor.registerExtensionFunction(new ExtensionFunction() {
			public QName getName() {
				return new QName(NAMESPACE, "get-property");
			}

			public SequenceType getResultType() {
				return SequenceType.makeSequenceType(ItemType.STRING, OccurrenceIndicator.ZERO_OR_ONE);
			}

			public SequenceType[] getArgumentTypes() {
				return new SequenceType[] { SequenceType.makeSequenceType(ItemType.STRING, OccurrenceIndicator.ONE),
						SequenceType.makeSequenceType(ItemType.ANY_NODE, OccurrenceIndicator.ONE) };
			}

			public XdmValue call(XdmValue[] arguments) {
				XdmNode node = (XdmNode) arguments[1].itemAt(0);
				return arguments[0].itemAt(0).getStringValue().equals("tig:document-unique-id") && node.getDocumentURI() != null
						? new net.sf.saxon.s9api.XdmAtomicValue(node.getDocumentURI().toString()) : XdmEmptySequence.getInstance();
			}
		});
	}

	private XdmNode describe(String name) throws SaxonApiException {
		try {
			BuildingStreamWriter writer = m_processor.newDocumentBuilder().newBuildingStreamWriter();
			writer.writeStartElement("database");
			writer.writeStartElement("name");
			writer.writeCharacters(name);
			writer.writeEndElement();
			writer.writeEndElement();
			return (XdmNode) writer.getDocumentNode().children().iterator().next();
		} catch (XMLStreamException e) {
			throw new SaxonApiException(e);
		}
	}

	private ResourceCollection collection(String uri) {
		String path = uri.substring(SCHEME.length()).replaceAll("/+$", "");
		return new ResourceCollection() {
			public String getCollectionURI() {
				return uri;
			}

			public Iterator<String> getResourceURIs(net.sf.saxon.expr.XPathContext context) {
				List<String> uris = new ArrayList<String>();
				for (File document : files(new File(m_folder, path), false)) {
					uris.add(SCHEME + path + '/' + document.getName().replaceAll("\\.xml$", ""));
				}
				return uris.iterator();
			}

			public Iterator<? extends Resource> getResources(net.sf.saxon.expr.XPathContext context) throws XPathException {
				List<Resource> resources = new ArrayList<Resource>();
				for (Iterator<String> i = getResourceURIs(context); i.hasNext();) {
					try {
						resources.add(new XmlResource(m_processor.newDocumentBuilder().build(source(i.next())).getUnderlyingNode()));
					} catch (SaxonApiException e) {
						throw new XPathException(e);
					}
				}
				return resources.iterator();
			}

			public boolean isStable(net.sf.saxon.expr.XPathContext context) {
				return true;
			}
		};
	}

	private StreamSource source(String uri) throws XPathException {
		try {
			return new StreamSource(new FileInputStream(new File(m_folder, uri.substring(SCHEME.length()) + ".xml")), uri);
		} catch (FileNotFoundException e) {
			throw new XPathException("No document " + uri, "FODC0002");
		}
	}

	private static List<File> files(File folder, boolean directories) {
		File[] files = folder.listFiles(file -> directories ? file.isDirectory() : file.getName().endsWith(".xml"));
		List<File> sorted = new ArrayList<File>(Arrays.asList(files == null ? new File[0] : files));
		sorted.sort(null);
		return sorted;
	}
}
