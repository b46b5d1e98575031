/*
 * Turns a stream of parsed HTML events into full-text input for an FTConsumer. It decides which
 * content is indexed and reports titles, hyperlinks, robots policies and customization
 * recommendations. Every element, attribute, text, comment or PI event first runs checkDepth,
 * which closes pending plain-text, hyperlink and virtual-paragraph state and resizes the m_include
 * stack to one IncludeExclude entry per open depth. storeElement then pushes the entry for the new
 * element, and storeAttribute may replace it because of style display:none, role or a nosearch
 * rel. Attribute values and text can arrive in chunks flagged by last, so one shared m_buffer
 * gathers the pieces until the final chunk. initialize must run before any event so that QNames
 * and element sets are resolved against the runtime's name table.
 */
package com.drabenix.xquery.fulltext.model;

import com.drabenix.error.TLException;
import com.drabenix.util.BitVector;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.Stack;
import com.drabenix.util.Strings;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.log.Log;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xquery.ContentType;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.common.URI;
import com.drabenix.xquery.common.URL;
import com.drabenix.xquery.framework.deployment.SingletonDeploymentListener;
import com.drabenix.xquery.fulltext.FTComparator;
import com.drabenix.xquery.fulltext.FTConsumer;
import com.drabenix.xquery.fulltext.common.Trie;
import com.drabenix.xquery.fulltext.quality.FTQualityModel.Type;
import com.drabenix.xquery.semantic.Concepts;
import com.drabenix.xquery.semantic.SemanticModel;
import com.drabenix.xquery.streaming.parser.text.DefaultTextModel;
import com.drabenix.xquery.streaming.parser.text.TextModel;
import com.drabenix.xquery.web.Hyperlink;
import com.drabenix.xquery.web.Relationship;
import com.drabenix.xquery.web.RobotsPolicy;
import com.drabenix.xquery.web.WebConcepts;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

public class HTMLModel extends MixedElementModel implements Relationship.Listener {

    /**
     * Boolean query option in the XHTML namespace. When true, a and area elements start hyperlink
     * tracking even inside excluded content, though their text is still not passed on. initialize
     * reads it with a default of false.
     */
    public static final QName INCLUDE_NAV_LINKS = XQueryOptions.addBooleanOption("http://www.w3.org/1999/xhtml", "include-nav-links");

    /**
     * Namespace used to look up every HTML element name; attribute names are looked up with no
     * namespace.
     */
    private final String m_namespace;
    /**
     * Unique ids of elements whose whole subtree is excluded; testIgnored consults it.
     */
    private final BitVector m_ignoredElements;
    /**
     * Ids of p, ul, ol and table; starting one of these while included calls
     * markHasDistinctQuality.
     */
    private final BitVector m_qualityDistinct;
    /**
     * Holds one entry per open depth plus the entry of the element just started, and the top
     * decides whether current content is indexed. The bottom INCLUDE entry stands for the document
     * itself.
     */
    private final Stack<IncludeExclude> m_include;

    /**
     * Most recently started element at any depth; storeAttribute and storeText use it to know
     * whose data they receive, so storeElement updates it only at its end.
     */
    QName m_lastElementName;
    /**
     * Depth of that element; onRelationship excludes from this depth, and the br and title checks
     * compare against it.
     */
    private int m_lastElementDepth;
    /**
     * Event id of that element, compared with m_lastMetaID to detect that a new meta element has
     * started.
     */
    private int m_lastElementID;
    QName m_body;
    private QName m_br;
    private QName m_p;
    private QName m_a;
    private QName m_area;
    private QName m_href;
    private QName m_rel;
    private QName m_style;
    private QName m_target;
    /**
     * Set by the second of two sibling br elements with no words between them; the next checkDepth
     * consumes it and may mark a virtual paragraph boundary.
     */
    private boolean m_introduceVirtualElement;
    /**
     * True only while that boundary is being marked, so code reached from
     * markVirtualParagraphBoundary can tell through isIntroducingVirtualElement.
     */
    private boolean m_isIntroducingVirtualElement;
    /**
     * Parent depth of the two br elements that requested the virtual paragraph.
     */
    private int m_virtualElementDepth;
    /**
     * Ids of inline formatting elements, which go to storeIgnoredElement instead of the hyperlink,
     * block, br and pre handling.
     */
    private final BitVector m_formatElements;
    private QName m_pre;
    /**
     * Depth of the open pre element; plain-text mode ends at the first event at this depth or
     * shallower.
     */
    private int m_preElementDepth;
    /**
     * Consumer word count at the last br, used to tell whether two br elements enclose any words.
     */
    private int m_lastWordCountAtLineBreak;
    private boolean m_isInPlainText;
    private TextModel m_textModel;
    /**
     * True when the current child of the root element is body; it gates the paragraph boundary for
     * text directly in body.
     */
    private boolean m_isInBody;
    /**
     * True while a text node is still arriving in chunks, so its later chunks do not mark another
     * paragraph boundary.
     */
    private boolean m_isStreamingBodyContent;
    QName m_title;
    private QName m_role;
    /**
     * Reusable match states for the two role tries, reset before each match.
     */
    private Trie.State m_inclusive;
    private Trie.State m_ignorable;
    private QName m_link;
    private QName m_linkTitle;
    private QName m_type;
    /**
     * Whether the tracked link element has a feed content type. Together with m_linkRel this
     * decides whether a link element is reported as a hyperlink.
     */
    private boolean m_isFeedLink;
    private Relationship m_linkRel;
    /**
     * Value of INCLUDE_NAV_LINKS for the current runtime.
     */
    private boolean m_includeNavLinks;
    private QName m_meta;
    private QName m_name;
    private QName m_content;
    /**
     * Event id of the meta element that the generator, robots and content state below belong to.
     */
    private int m_lastMetaID;
    /**
     * Null while undecided; TRUE once name is generator, FALSE once name is anything else or
     * another non-content attribute appears.
     */
    private Boolean m_isGenerator;
    /**
     * Null until name is seen; TRUE only for a robots name while the consumer wants the robots
     * policy.
     */
    private Boolean m_isRobots;
    /**
     * Copy of a content value that arrived before the name attribute, kept until name decides how
     * it is used.
     */
    private CharArrayReference m_metaContent;
    private boolean m_usingQualityInformation;
    /**
     * Quality type of the text now being streamed. It is LOCAL_LINK from an a or area start until
     * its href is assessed, then the assessed type, and RAW_TEXT once the link is left.
     */
    private Type m_qualityOfCurrentContent;
    /**
     * Depth of the open a, area or tracked link element, or -1 when none is open; that element's
     * attributes arrive at this depth plus one.
     */
    private int m_depthOfA;
    /**
     * Shared accumulator for chunked attribute values and title text. Each branch clears it after
     * the last chunk so the next value starts empty.
     */
    private final UnsyncStringBuffer m_buffer;
    private QueryRuntime m_queryRuntime;
    /**
     * Base for resolving hyperlink URLs, taken from the document URL and replaced by a base
     * element's href.
     */
    private CharArrayReference m_baseURL;
    private QName m_base;
    /**
     * Interest flags cached from the consumer in initialize, so nothing is built for concepts the
     * consumer does not want.
     */
    private boolean m_isHyperlinkTitleOfInterest;
    private boolean m_isHyperlinkURIOfInterest;
    private boolean m_isHyperlinkOfInterest;
    private boolean m_isRobotsOfInterest;
    /**
     * Reused hyperlink that collects href, target, rel, the link title and link text. It is
     * created only when hyperlinks are of interest and reset for each new link.
     */
    private Hyperlink m_hyperlink;
    private boolean m_isTitleOfInterest;
    private boolean m_isHyperLinkBeginOfInterest;

    /**
     * Strings and lengths that checkDisplayNone matches within a style declaration.
     */
    private static final String DISPLAY = "display";
    private static final int DISPLAY_LENGTH = DISPLAY.length();
    private static final String DISPLAY_NONE = "none";
    private static final int DISPLAY_NONE_LENGTH = DISPLAY_NONE.length();
    /**
     * Customizations registered as deployment properties, in the order they were delivered;
     * checkCustomModel and checkLink both take the first match.
     */
    private static final HTMLModelCustomization[] CUSTOMIZATIONS;
    /**
     * Role values whose element is excluded, and role values that switch to exclusive inclusion.
     */
    private static final Trie IGNORABLE_ROLES;
    private static final Trie INCLUSIVE_ROLES;

    static {
        // Filled by the listener below, which keeps each value passed to onProperty that is an
        // HTMLModelCustomization and skips all others.
        final List<HTMLModelCustomization> customizations = new ArrayList<HTMLModelCustomization>();
        XQueryEngine.getDeploymentProperties(new SingletonDeploymentListener() {

            @Override
            public String getPrefix() {
                return "fulltext.model-alternate.";
            }

            @Override
            protected void onProperty(String key, Object value) {
                if (value instanceof HTMLModelCustomization) {
                    customizations.add((HTMLModelCustomization)value);
                }
            }
        });
        CUSTOMIZATIONS = customizations.toArray(new HTMLModelCustomization[customizations.size()]);
        // Each trie is completed with build before any match uses it; matching runs through
        // per-instance Trie.State objects.
        IGNORABLE_ROLES = new Trie(FTComparator.DEFAULT);
        IGNORABLE_ROLES.add("banner");
        IGNORABLE_ROLES.add("complementary");
        IGNORABLE_ROLES.add("contentinfo");
        IGNORABLE_ROLES.add("navigation");
        IGNORABLE_ROLES.add("search");
        IGNORABLE_ROLES.build(false, true);
        INCLUSIVE_ROLES = new Trie(FTComparator.DEFAULT);
        INCLUSIVE_ROLES.add("main");
        INCLUSIVE_ROLES.add("article");
        INCLUSIVE_ROLES.build(false, true);
    }

    /**
     * QNames and element sets stay unresolved until initialize supplies a runtime.
     */
    public HTMLModel(String namespace) {
        m_namespace = namespace;
        m_ignoredElements = new BitVector();
        m_formatElements = new BitVector();
        m_buffer = new UnsyncStringBuffer();
        m_qualityDistinct = new BitVector();
        m_include = new Stack();
        m_inclusive = INCLUSIVE_ROLES.newState();
        m_ignorable = IGNORABLE_ROLES.newState();
        m_include.push(IncludeExclude.INCLUDE); // document is included
        inhibitSentenceModeling();
    }

    /**
     * Name-dependent setup runs only when the runtime changes, because the cached QNames and ids
     * come from that runtime's name table and elements are compared by reference. The consumer
     * interest flags are refreshed on every call.
     */
    public void initialize(QueryRuntime runtime, FTConsumer consumer) {
        if (m_queryRuntime != runtime) {
            m_queryRuntime = runtime;
            buildParaElements(runtime);
            buildIgnoredElements(runtime);
            buildFormatElements(runtime);
        }
        super.initialize(runtime, consumer);
        m_isHyperlinkTitleOfInterest = consumer.isOfInterest(Concepts.HYPERLINK_TITLE);
        m_isHyperlinkURIOfInterest = consumer.isOfInterest(Concepts.HYPERLINK_URI);
        m_isHyperlinkOfInterest = consumer.isOfInterest(WebConcepts.HYPERLINK);
        m_isHyperLinkBeginOfInterest = consumer.isOfInterest(WebConcepts.HYPERLINK_BEGIN);
        m_isRobotsOfInterest = consumer.isOfInterest(WebConcepts.ROBOTS_POLICY);
        // The hyperlink is created on first need and kept afterwards, even if a later consumer is
        // not interested.
        m_hyperlink = m_isHyperlinkOfInterest && m_hyperlink == null ? new Hyperlink() : m_hyperlink;
        m_isTitleOfInterest = consumer.isOfInterest(Concepts.TITLE);
        try {
            m_includeNavLinks = XQueryOptions.getBooleanOption(runtime, INCLUDE_NAV_LINKS, false);
        }
        catch (TLException tlException) {
            // keep the previous setting
        }
    }

    /**
     * Clears link tracking and rebuilds the include stack with only the document entry; m_depthOfA
     * becomes -1, so no hyperlink is open.
     */
    public void refresh() {
        super.refresh();
        m_isFeedLink = false;
        m_linkRel = null;
        m_depthOfA = -1;
        m_include.clear();
        m_include.push(IncludeExclude.INCLUDE); // document is included
    }

    /**
     * Accepts plain MixedElementModel in addition to whatever the superclass accepts.
     */
    public boolean isCompatibleWith(Class<? extends SemanticModel> modelClass) {
        return super.isCompatibleWith(modelClass) || modelClass == MixedElementModel.class;
    }

    public boolean hasQualityInformation() {
        return true;
    }

    /**
     * Enables href quality assessment in storeAttribute.
     */
    public void usingQualityInformation() {
        m_usingQualityInformation = true;
    }

    protected Type getQualityMetric() {
        return m_qualityOfCurrentContent;
    }

    /**
     * Listener callback for rel values parsed outside a tracked hyperlink. A nosearch relation
     * replaces the include entry of the last started element with EXCLUDE.
     */
    public void onRelationship(Relationship relationship) {
        if (relationship == Relationship.NOSEARCH) {
            markIgnored(m_lastElementDepth);
        }
    }
 
    /**
     * The document URL becomes the hyperlink base in its getBase form.
     */
    public void storeDocument(CharArrayReference url, PropertyAccessor accessor) throws TLException {
        super.storeDocument(url, accessor);
        if (url != null) {
            base(url, true);
        }
    }

    public void identify(CharArrayReference url, PropertyAccessor metadata) throws TLException {
        super.identify(url, metadata);
        if (url != null) {
            base(url, true);
        }
    }

    /**
     * Routes the element after checkDepth and after pushing its include entry: formatting elements
     * go to storeIgnoredElement, a and area to hyperlink tracking, other included elements to the
     * superclass, and excluded link elements to hyperlink tracking only. br and pre are handled
     * whether or not they are included. Example: script inside an included body is in the ignored
     * set, so EXCLUDE is pushed and storeText drops its text.
     */
    public void storeElement(int elementID, CharArrayReference prefix, QName elementName, int depth, ElementAnnotation annotation, boolean empty) throws TLException {
        checkDepth(depth, Node.ELEMENT_NODE);
        // Depth 1 is a child of the root element, so m_isInBody is true only for a body there and
        // false for head or any other child.
        if (depth == 1) {
            m_isInBody = elementName == m_body;
        }
        // Ignored means either the scope is already excluded or the element is in the ignored set;
        // an ignored pre still ends the paragraph before it.
        if (checkIgnored(elementName, depth)) {
            if (elementName == m_pre) {
                m_ftConsumer.markVirtualParagraphBoundary(null, m_p, true);
            }
            // Inside an all-in-scope region the exclusion keeps the in-scope flag, so nested
            // ignored elements keep inheriting it.
            m_include.push(isScopeInherited() ? IncludeExclude.EXCLUDE_ALL_IN_SCOPE : IncludeExclude.EXCLUDE);
        }
        else {
            // Otherwise the element inherits its parent's entry unchanged.
            m_include.push(m_include.peek());
        }
        if (m_formatElements.test(elementName.getUniqueId())) {
            storeIgnoredElement(elementID, prefix, elementName, depth, annotation, empty);
        }
        else {
            // Read after the push, so it reflects this element's own entry.
            boolean included = m_include.peek().m_include;
            if (elementName == m_a || elementName == m_area) {
                if (included || m_includeNavLinks) {
                    if (m_isHyperlinkTitleOfInterest) {
                        m_ftConsumer.onSemanticInfo(Concepts.HYPERLINK_TITLE, null);
                    }
                    if (m_isHyperlinkOfInterest) {
                        m_hyperlink.reset();
                    }
                    // Only the outermost link opens tracking; the test holds for -1 after refresh
                    // and for the field's initial 0, and a nested a keeps the outer depth.
                    if (m_depthOfA <= 0) {
                        m_qualityOfCurrentContent = Type.LOCAL_LINK;
                        // tag with the default metric assuming the HREF is not included
                        m_depthOfA = depth;
                        if (m_isHyperLinkBeginOfInterest) {
                          m_ftConsumer.onSemanticInfo(WebConcepts.HYPERLINK_BEGIN, null);
                        }
                    }
                }
                // Included links go on to storeFormattingElement; a nav link admitted only by the
                // option is tracked but produces no element.
                if (included) {
                    storeFormattingElement(elementID, prefix, elementName, depth, annotation, empty);
                }
            }
            else if (included) {
                if (m_qualityDistinct.test(elementName.getUniqueId())) {
                    markHasDistinctQuality();
                }
                super.storeElement(elementID, prefix, elementName, depth, annotation, empty);
            }
            else if (elementName == m_link) {
                if (m_isHyperlinkOfInterest) {
                    m_isFeedLink = false;
                    m_depthOfA = depth;
                    m_hyperlink.reset();
                }
                m_linkRel = null;
            }
            // Example: two sibling br at depth 3 with no words between them leave the word count
            // equal to the value stored at the first one. The next event at depth 3 therefore
            // marks a virtual paragraph under the parent at depth 2.
            if (elementName == m_br) {
                m_ftConsumer.markWordBoundary();
                if (m_lastElementName == m_br && m_lastElementDepth == depth) {
                    m_introduceVirtualElement = m_ftConsumer.getWordCount() == m_lastWordCountAtLineBreak;
                    m_virtualElementDepth = depth - 1;
                }
                m_lastWordCountAtLineBreak = m_ftConsumer.getWordCount();
            }
            else if (elementName == m_pre && !empty) {
                m_isInPlainText = true;
                m_preElementDepth = depth;
                m_ftConsumer.beginPlainText(getTextModel(), m_p);
            }
        }
        // Updated last, so the checks above still see the previous element.
        m_lastElementName = elementName;
        m_lastElementDepth = depth;
        m_lastElementID = elementID;
    }

    /**
     * An attribute may arrive as several chunks with last set on the final one. If m_buffer
     * already holds earlier chunks, the new chunk is appended and the combined value is used; the
     * last chunk is acted on and clears the buffer, otherwise the chunk is stored. Branches are
     * tested in order, so href, rel and style are handled on any element before meta, link, target
     * and role.
     */
    public void storeAttribute(int elementID, CharArrayReference prefix, QName attributeName, CharArrayReference value, int depth, TypeAnnotation annotation, AttributeMarkup markup, boolean last) throws TLException {
        if (attributeName == m_href) {
            if (m_isHyperlinkURIOfInterest) {
                m_ftConsumer.onSemanticInfo(Concepts.HYPERLINK_URI, null);
            }
            // A base element's href replaces the hyperlink base in its asString form.
            if (m_lastElementName == m_base) {
                boolean buffered = m_buffer.length() > 0;
                if (buffered) {
                    value = m_buffer.append(value);
                }
                if (last) {
                    base(value, false);
                    if (buffered) {
                        m_buffer.clear();
                    }
                }
                else if (!buffered) {
                    m_buffer.append(value);
                }
            }
            else if (depth == m_depthOfA + 1) {
                // only include href, provided it is immediately under <a>
                boolean buffered = m_buffer.length() > 0;
                if (buffered) {
                    value = m_buffer.append(value);
                }
                if (last) {
                    // Fragment-only hrefs are not set as hyperlink URLs. Others are trimmed and
                    // resolved against m_baseURL, and a resolution failure resets the hyperlink.
                    if (m_isHyperlinkOfInterest && value.length() > 0 && value.charAt(0) != '#') {
                        CharArrayReference trimmed = Strings.trim(value.copy(true));
                        try {
                            m_hyperlink.setURL(new URI(m_queryRuntime, m_baseURL, trimmed).getURI());
                        }
                        catch(TLException tlException) {
                            m_hyperlink.reset();
                        }
                    }
                    if (m_lastElementName == m_link) {
                        checkLink(value);
                    }
                    if (m_usingQualityInformation) {
                        // some things we can detect only the first time we know we have complete text
                        m_qualityOfCurrentContent = assessQualityOfHRef(value);
                    }
                    if (buffered) {
                        m_buffer.clear();
                    }
                }
                else if (!buffered) {
                    m_buffer.append(value);
                }
            }
            else if (m_lastElementName == m_link) {
                boolean buffered = m_buffer.length() > 0;
                if (buffered) {
                    value = m_buffer.append(value);
                }
                if (last) {
                    checkLink(value);
                    if (buffered) {
                        m_buffer.clear();
                    }
                }
                else if (!buffered) {
                    m_buffer.append(value);
                }
            }
        }
        else if (attributeName == m_rel) {
            if (last) {
                boolean buffered = m_buffer.length() > 0;
                if (buffered) {
                    value = m_buffer.append(value);
                }
                if (m_lastElementName == m_link) {
                    m_linkRel = Relationship.getInstance(value);
                }
                if (m_isHyperlinkOfInterest && depth == m_depthOfA + 1) {
                    Relationship.parse(m_hyperlink, value);
                    if (m_hyperlink.isNoSearch()) {
                        markIgnored(depth - 1);
                    }
                }
                else {
                    Relationship.parse(this, value);
                }
                if (buffered) {
                    m_buffer.clear();
                }
            }
            else {
                m_buffer.append(value);
            }
        }
        else if (attributeName == m_style) {
            if (last) {
                boolean buffered = m_buffer.length() > 0;
                if (buffered) {
                    value = m_buffer.append(value);
                }
                if (checkDisplayNone(value)) {
                    markIgnored(depth - 1);
                }
                if (buffered) {
                    m_buffer.clear();
                }
            }
            else {
                m_buffer.append(value);
            }
        }
        else if (m_lastElementName == m_meta) {
            // A new meta element resets the state collected for the previous one.
            if (m_lastMetaID != m_lastElementID) {
                m_isGenerator = null;
                m_isRobots = null;
                m_metaContent = null;
                m_lastMetaID = m_lastElementID;
            }
            if (attributeName == m_name) {
                if (last) {
                    boolean buffered = m_buffer.length() > 0;
                    if (buffered) {
                        value = m_buffer.append(value);
                    }
                    if (Strings.equalsIgnoreCase(value, "generator")) {
                        m_isGenerator = Boolean.TRUE;
                        if (m_metaContent != null) {
                            try {
                                checkCustomModel(m_metaContent, depth - 3); // std:root, html, head, meta/@name
                            }
                            finally {
                                m_isGenerator = null;
                                m_metaContent = null;
                            }
                        }
                    }
                    else {
                        m_isGenerator = Boolean.FALSE;
                        // robots is considered only when the consumer wants the robots policy;
                        // otherwise any stored content is dropped.
                        if (m_isRobotsOfInterest && Strings.equalsIgnoreCase(value, "robots")) {
                            m_isRobots = Boolean.TRUE;
                            if (m_metaContent != null) {
                                try {
                                    m_ftConsumer.onSemanticInfo(WebConcepts.ROBOTS_POLICY, new RobotsPolicy().parseMetaContent(m_metaContent, false));
                                }
                                finally {
                                    m_isRobots = null;
                                    m_metaContent = null;
                                }
                            }
                        }
                        else {
                            m_isRobots = Boolean.FALSE;
                            m_metaContent = null;
                        }
                    }
                    m_buffer.clear();
                }
                else {
                    m_buffer.append(value);
                }
            }
            else if (attributeName == m_content) {
                if (last) {
                    boolean buffered = m_buffer.length() > 0;
                    if (buffered) {
                        value = m_buffer.append(value);
                    }
                    if (Boolean.TRUE.equals(m_isGenerator)) {
                        if (m_isGenerator) {
                            try {
                                checkCustomModel(value, depth - 3); // std:root, html, head, meta/@name
                            }
                            finally {
                                m_isGenerator = null;
                                m_metaContent = null;
                            }
                        }
                    }
                    else if (m_isRobots != null) {
                        if (m_isRobots) {
                            try {
                                m_ftConsumer.onSemanticInfo(WebConcepts.ROBOTS_POLICY, new RobotsPolicy().parseMetaContent(value, false));
                            }
                            finally {
                                m_isRobots = null;
                                m_metaContent = null;
                            }
                        }
                    }
                    else {
                        m_metaContent = value.copy(true);
                    }
                    m_buffer.clear();
                }
                else {
                    m_buffer.append(value);
                }
            }
            else {
                // Any other attribute rules out a generator but leaves robots undecided, so a
                // later content value is stored.
                m_isGenerator = Boolean.FALSE;
            }
        }
        else if (m_lastElementName == m_link && m_isHyperlinkOfInterest) {
            if (attributeName == m_linkTitle) {
                // Chunks are appended to the title directly, so no buffering is needed.
                m_hyperlink.appendToTitle(value);
            }
            else if (attributeName == m_type) {
                if (last) {
                    boolean buffered = m_buffer.length() > 0;
                    if (buffered) {
                        value = m_buffer.append(value);
                    }
                    // A feed link is one whose type equals the RSS or the Atom content type
                    // exactly.
                    m_isFeedLink = value.equals(ContentType.APPLICATION_RSS_XML) || value.equals("application/atom+xml");
                    if (buffered) {
                        m_buffer.clear();
                    }
                }
                else {
                    m_buffer.append(value);
                }
            }
        }
        else if (attributeName == m_target) {
            // Recorded only for the tracked element's own attribute.
            if (m_isHyperlinkOfInterest && depth == m_depthOfA + 1) {
                if (last) {
                    boolean buffered = m_buffer.length() > 0;
                    if (buffered) {
                        value = m_buffer.append(value);
                    }
                    m_hyperlink.setTarget(value.copy(true));
                    if (buffered) {
                        m_buffer.clear();
                    }
                }
                else {
                    m_buffer.append(value);
                }
            }
        }
        else if (attributeName == m_role) {
            if (last) {
                boolean buffered = m_buffer.length() > 0;
                if (buffered) {
                    value = m_buffer.append(value);
                }
                m_inclusive.reset();
                m_ignorable.reset();
                if (IGNORABLE_ROLES.match(value, m_ignorable).isAccepting()) {
                    markIgnored(depth - 1, true);
                }
                else if (INCLUSIVE_ROLES.match(value, m_inclusive).isAccepting()) {
                    markIncluded(depth - 1, false);
                }
                if (buffered) {
                    m_buffer.clear();
                }
            }
            else {
                m_buffer.append(value);
            }
        }
    }

    /**
     * Title text is gathered and reported whether or not it is included, while the hyperlink title
     * and the superclass only see included text.
     */
    public void storeText(int elementID, CharArrayReference text, int depth, boolean last) throws TLException {
        checkDepth(depth, Node.TEXT_NODE);
        // Depth 2 is text directly inside body; its first chunk opens a virtual paragraph when it
        // contains non-whitespace.
        if (depth == 2) {
            if (m_isInBody && !m_isStreamingBodyContent && hasNonWhiteSpace(text)) {
                m_ftConsumer.markVirtualParagraphBoundary(null, m_p, false);
            }
        }
        else if (m_isTitleOfInterest && m_lastElementName == m_title && depth > m_lastElementDepth) {
            if (last) {
                boolean buffered = m_buffer.length() > 0;
                if (buffered) {
                    text = m_buffer.append(text);
                }
                m_ftConsumer.onSemanticInfo(Concepts.TITLE, text);
                if (buffered) {
                    m_buffer.clear();
                }
            }
            else {
                m_buffer.append(text);
            }
        }
        // Text at any depth inside an open link adds to its title.
        if (m_isHyperlinkOfInterest && m_depthOfA >= 0) {
            if (m_include.peek().m_include) {
                m_hyperlink.appendToTitle(text);
            }
        }
        if (m_include.peek().m_include) { 
            super.storeText(elementID, text, depth, last);
        }
        // Set after every text event, so the next event knows whether this text is still
        // streaming.
        m_isStreamingBodyContent = !last;
    }

    /**
     * CDATA is handled exactly like text.
     */
    public void storeCData(int elementID, CharArrayReference text, int depth, boolean last) throws TLException {
        storeText(elementID, text, depth, last);
    }

    /**
     * Comments contribute no content; the depth check still runs so pending closing state is
     * applied.
     */
    public void storeComment(int elementID, CharArrayReference text, int depth, boolean last) throws TLException {
        checkDepth(depth, Node.COMMENT_NODE);

    }

    /**
     * Processing instructions likewise only drive checkDepth.
     */
    public void storePI(int elementID, CharArrayReference target, CharArrayReference data, int depth, CharArrayReference uri, boolean last) throws TLException {
        checkDepth(depth, Node.PROCESSING_INSTRUCTION_NODE);
    }

    protected final String getNamespace() {
        return m_namespace;
    }

    /**
     * Classifies a complete href. Scanning starts after any scheme prefix and stops at the first #
     * or ?. A dot counts only after a slash, or anywhere in a relative href, so dots in a host
     * name are ignored. Examples: docs/guide.html gives PAGE_LINK, /news and docs/a/ give
     * NAVIGATION_LINK, docs/ gives SITE_LINK, and #top gives ANCHOR_LINK.
     */
    private static Type assessQualityOfHRef(CharSequence href) {
        final int hrefLength = href.length();
        int lastDotPosition = -1;
        int lastSlashPosition = -1;
        int slashCount = 0;
        int offset = findStartOfHref(href);
        if (hrefLength > 0 && href.charAt(0) == '#') {
            return Type.ANCHOR_LINK;
        }
        for (int i = offset; i < hrefLength; ++i) {
            switch (href.charAt(i)) {
                case '#':
                case '?':
                    // Setting i to the length ends the loop once the switch breaks.
                    i = hrefLength;
                    break;
                case '.':
                    // With a scheme, dots before the first slash belong to the host.
                    if (lastSlashPosition >= 0 || offset == 0) {
                        lastDotPosition = i;
                    }
                    break;
                case '/':
                    lastDotPosition = -1;
                    lastSlashPosition = i;
                    ++slashCount;
                    break;
            }
        }
        if (lastDotPosition > lastSlashPosition) {
            return Type.PAGE_LINK;
        }
        else if (slashCount != 0 && (slashCount != 1 || href.charAt(hrefLength - 1) != '/')) {
            return Type.NAVIGATION_LINK;
        }
        else {
            return Type.SITE_LINK;
        }
    }

    private static int findStartOfHref(CharSequence href) {
        final int hrefLength = href.length();
        int result = 0;
        if (hrefLength > 0 && CharacterClasses.isAlpha(href.charAt(0))) {
            for (int i = 1; i < hrefLength; ++i) {
                char c = href.charAt(i);
                if (c == ':') {
                    result = ++i;
                    if (i < hrefLength && href.charAt(i) == '/') {
                        ++result;
                        if (++i < hrefLength && href.charAt(i) == '/') {
                            ++result;
                        }
                    }
                    break;
                }
                else if (!CharacterClasses.isAlpha(c) && !CharacterClasses.isDecimalDigit(c) && c != '+' && c != '-' && c != '.') {
                    // we are past the protocol:
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Runs at the start of every event with that event's depth. It ends plain-text mode once the
     * pre is left and reports and closes the open hyperlink once the event is at or above its
     * depth. It then fires a pending virtual paragraph and resizes m_include to exactly depth + 1
     * entries.
     */
    protected void checkDepth(int depth, int node) throws TLException {
        // leave plain text mode once the <pre> element is closed:
        if (m_isInPlainText) {
            if (depth <= m_preElementDepth) {
                m_isInPlainText = false;
                m_ftConsumer.endPlainText();
            }
        }
        // Leaving the tracked element reports the hyperlink if it has a URL. A link element counts
        // only as a feed with rel alternate, and m_lastElementName still names the previous
        // element here because storeElement updates it afterwards.
        if (depth <= m_depthOfA) {
            if (m_depthOfA > 0 && m_isHyperlinkOfInterest) {
                if (m_hyperlink.hasURL()) {
                    if (m_lastElementName != m_link || (m_isFeedLink && m_linkRel == Relationship.ALTERNATE)) {
                        m_ftConsumer.onSemanticInfo(WebConcepts.HYPERLINK, m_hyperlink);
                        m_hyperlink.reset();
                    }
                }
                m_isFeedLink = false;
                m_linkRel = null;
            }
            // The consumer is told that following text is raw again.
            m_qualityOfCurrentContent = Type.RAW_TEXT;
            m_depthOfA = -1;
            m_ftConsumer.assign(CharArrayReference.NULL_REFERENCE, m_qualityOfCurrentContent);
        }
        if (m_introduceVirtualElement) {
            m_introduceVirtualElement = false;
            m_isIntroducingVirtualElement = true;
            // A deeper event, or non-element content at the parent's depth, gets the boundary; the
            // request is consumed either way.
            if (depth > m_virtualElementDepth || (depth == m_virtualElementDepth && node != Node.ELEMENT_NODE)) {
                m_ftConsumer.markVirtualParagraphBoundary(null, m_p, true);
            }
            m_isIntroducingVirtualElement = false;
        }
        // Example: with 3 entries and depth 4, two copies of the top are pushed to reach 5; with 6
        // entries and depth 2, three entries of closed elements are removed to leave 3.
        int includeSize = m_include.size();
        if (depth >= includeSize) {
            for (int i = depth; i >= includeSize; --i) {
                m_include.push(m_include.peek());
            }
        }
        if (depth + 1 < includeSize) {
            m_include.deleteLast(includeSize - Math.max(0, depth) - 1);
        }
    }

    /**
     * Resolves every element and attribute QName the event handlers compare against and sets the
     * listed block elements in the vector from loadParaElements. p, ul, ol and table also go into
     * the distinct-quality set.
     */
    private void buildParaElements(QueryRuntime runtime) {
        BitVector paraElements = loadParaElements();
        QNameTable table = runtime.getNameTable();
        m_br = table.get(m_namespace, "br");
        m_p = table.get(m_namespace, "p");
        m_pre = table.get(m_namespace, "pre");
        m_a = table.get(m_namespace, "a");
        m_area = table.get(m_namespace, "area");
        m_href = table.get(null, "href");
        m_rel = table.get(null, "rel");
        m_style = table.get(null, "style");
        m_body = table.get(m_namespace, "body");
        m_meta = table.get(m_namespace, "meta");
        m_name = table.get(null, "name");
        m_content = table.get(null, "content");
        m_base = table.get(m_namespace, "base");
        m_title = table.get(m_namespace, "title");
        m_link = table.get(m_namespace, "link");
        m_type = table.get(null, "type");
        m_linkTitle = table.get(null, "title");
        m_target = table.get(null, "target");
        QName ul = table.get(m_namespace, "ul");
        QName ol = table.get(m_namespace, "ol");
        QName table_ = table.get(m_namespace, "table");
        m_role = table.get(null, "role");
        paraElements.set(m_body.getUniqueId());
        paraElements.set(m_p.getUniqueId());
        paraElements.set(ul.getUniqueId());
        paraElements.set(ol.getUniqueId());
        paraElements.set(table_.getUniqueId());
        m_qualityDistinct.set(m_p.getUniqueId());
        m_qualityDistinct.set(ul.getUniqueId());
        m_qualityDistinct.set(ol.getUniqueId());
        m_qualityDistinct.set(table_.getUniqueId());
        paraElements.set(table.get(m_namespace, "div").getUniqueId());
        paraElements.set(table.get(m_namespace, "tr").getUniqueId());
        paraElements.set(table.get(m_namespace, "td").getUniqueId());
        paraElements.set(table.get(m_namespace, "th").getUniqueId());
        paraElements.set(table.get(m_namespace, "li").getUniqueId());
        paraElements.set(table.get(m_namespace, "h1").getUniqueId());
        paraElements.set(table.get(m_namespace, "h2").getUniqueId());
        paraElements.set(table.get(m_namespace, "h3").getUniqueId());
        paraElements.set(table.get(m_namespace, "h4").getUniqueId());
        paraElements.set(table.get(m_namespace, "h5").getUniqueId());
        paraElements.set(table.get(m_namespace, "h6").getUniqueId());
        paraElements.set(table.get(m_namespace, "dd").getUniqueId());
        paraElements.set(table.get(m_namespace, "dt").getUniqueId());
        paraElements.set(table.get(m_namespace, "blockquote").getUniqueId());
        paraElements.set(table.get(m_namespace, "center").getUniqueId());
        paraElements.set(table.get(m_namespace, "textarea").getUniqueId());
        paraElements.set(table.get(m_namespace, "section").getUniqueId());
        paraElements.set(table.get(m_namespace, "article").getUniqueId());
    }

    /**
     * Sets the elements whose subtree storeElement excludes; bits are only added, and the field
     * itself is returned.
     */
    protected BitVector buildIgnoredElements(QueryRuntime runtime) {
        QNameTable table = runtime.getNameTable();
        m_ignoredElements.set(table.get(m_namespace, "script").getUniqueId());
        m_ignoredElements.set(table.get(m_namespace, "noscript").getUniqueId());
        m_ignoredElements.set(table.get(m_namespace, "style").getUniqueId());
        m_ignoredElements.set(table.get(m_namespace, "option").getUniqueId());
        m_ignoredElements.set(table.get(m_namespace, "input").getUniqueId());
        m_ignoredElements.set(table.get(m_namespace, "legend").getUniqueId());
        m_ignoredElements.set(table.get(m_namespace, "wbr").getUniqueId());
        m_ignoredElements.set(table.get(m_namespace, "head").getUniqueId());
        m_ignoredElements.set(table.get(m_namespace, "aside").getUniqueId());
        return m_ignoredElements;
    }

    /**
     * Sets the inline formatting elements that storeElement passes to storeIgnoredElement.
     */
    private void buildFormatElements(QueryRuntime runtime) {
        QNameTable table = runtime.getNameTable();
        m_formatElements.set(table.get(m_namespace, "i").getUniqueId());
        m_formatElements.set(table.get(m_namespace, "b").getUniqueId());
        m_formatElements.set(table.get(m_namespace, "font").getUniqueId());
        m_formatElements.set(table.get(m_namespace, "em").getUniqueId());
        m_formatElements.set(table.get(m_namespace, "u").getUniqueId());
        m_formatElements.set(table.get(m_namespace, "strong").getUniqueId());
        m_formatElements.set(table.get(m_namespace, "span").getUniqueId());
        m_formatElements.set(table.get(m_namespace, "sub").getUniqueId());
        m_formatElements.set(table.get(m_namespace, "sup").getUniqueId());
        m_formatElements.set(table.get(m_namespace, "strike").getUniqueId());
        m_formatElements.set(table.get(m_namespace, "s").getUniqueId());
        m_formatElements.set(table.get(m_namespace, "tt").getUniqueId());
        m_formatElements.set(table.get(m_namespace, "small").getUniqueId());
        m_formatElements.set(table.get(m_namespace, "big").getUniqueId());
        m_formatElements.set(table.get(m_namespace, "blink").getUniqueId());
        m_formatElements.set(table.get(m_namespace, "marquee").getUniqueId());
        m_formatElements.set(table.get(m_namespace, "blackface").getUniqueId());
        m_formatElements.set(table.get(m_namespace, "shadow").getUniqueId());
        m_formatElements.set(table.get(m_namespace, "rb").getUniqueId());
        m_formatElements.set(table.get(m_namespace, "rt").getUniqueId());
        m_formatElements.set(table.get(m_namespace, "ruby").getUniqueId());
        m_formatElements.set(table.get(m_namespace, "mark").getUniqueId());
        m_formatElements.set(table.get(m_namespace, "ins").getUniqueId());
        m_formatElements.set(table.get(m_namespace, "del").getUniqueId());
    }

    /**
     * True when the current scope is excluded, or when it is included and testIgnored reports the
     * element; testIgnored is consulted only in the included case.
     */
    private boolean checkIgnored(QName elementName, int depth) {
        if ((!m_include.peek().m_include || !testIgnored(elementName, depth)) && m_include.peek().m_include) {
            return false;
        }
        return true;
    }

    protected final void markIgnored(int depth) {
        markIgnored(depth, true);
    }

    /**
     * Replaces the entry at depth + 1 with EXCLUDE. Example: for an element at depth 3 the stack
     * holds 5 entries after storeElement; scopeInclude(3) removes one and the push restores 5.
     */
    protected final void markIgnored(int depth, boolean removeFromIncludeFor1c) {
        scopeInclude(depth);
        m_include.push(IncludeExclude.EXCLUDE);
    }

    protected final boolean include() {
        return m_include.peek().m_include;
    }

    /**
     * Keeps at most depth + 1 entries and does nothing when the stack is already that short.
     */
    private void scopeInclude(int depth) {
        int size = m_include.size() - 1;
        if (depth < size) {
            m_include.deleteLast(size - depth);
        }
    }

    /**
     * Non-additive inclusion walks entries through peek(i), stops at the first explicit one and
     * turns every included entry before it into EXCLUDE. The pushed INCLUDE_EXPLICIT is explicit,
     * so a later walk stops there.
     */
    protected final void markIncluded(int depth, boolean additive) {
        scopeInclude(depth);
        if (!additive) {
            // exclusive inclusion: exclude enclosing content up to the nearest explicit marking
            for (int i = 0, size = m_include.size(); i < size; ++i) {
                IncludeExclude includeExclude = m_include.peek(i);
                if (includeExclude.m_isExplicit) {
                    break;
                }
                else if (includeExclude.m_include) {
                    m_include.replace(i, IncludeExclude.EXCLUDE);
                }
            }
        }
        m_include.push(additive ? IncludeExclude.INCLUDE : IncludeExclude.INCLUDE_EXPLICIT);
    }

    /**
     * Overridable; here the depth plays no part and only the ignored set decides.
     */
    protected boolean testIgnored(QName elementName, int depth) {
        return m_ignoredElements.test(elementName.getUniqueId());
    }

    /**
     * Created once and reused for every pre.
     */
    private TextModel getTextModel() {
        if (m_textModel == null) {
            m_textModel = new DefaultTextModel(true);
        }
        return m_textModel;
    }

    private static boolean hasNonWhiteSpace(CharSequence chars) {
        boolean result = false;
        for (int i = 0, length = chars.length(); i < length; ++i) {
            if (!CharacterClasses.isWhitespace(chars.charAt(i))) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Walks the declarations separated by ; and returns at the first one that begins with display,
     * optional whitespace and a colon: true if none follows after whitespace. Example: for
     * color:red; display: none the second declaration starts at 10, display matches at 11, the
     * colon sits at 18 and none at 20 to 23, so it returns true.
     */
    private static boolean checkDisplayNone(CharArrayReference style) {
        int i = 0;
        int length = style.length();
        int startOfDeclaration = 0;
        int nextToken = startOfDeclaration;
        // Acts as an if: with no ; the declaration runs to the end of the value.
        for (nextToken = style.indexOf(';'); nextToken < 0; ) {
            nextToken = length;
        }
        while (startOfDeclaration < length) {
            // skip white space:
            for (i = startOfDeclaration; i < length && CharacterClasses.isWhitespace(style.charAt(i)); ++i) {
            }
            // look at a possible use of "display":
            if ((i + DISPLAY_LENGTH) < length && Strings.equalsSubsequence(style, i, i + DISPLAY_LENGTH, DISPLAY)) {
                // skip white space:
                for (i += DISPLAY_LENGTH; i < length && CharacterClasses.isWhitespace(style.charAt(i)); ++i) {
                }
                if (i < length && style.charAt(i) == ':') {
                    // skip white space:
                    while (++i < length && CharacterClasses.isWhitespace(style.charAt(i))) {
                    }
                    return (i + DISPLAY_NONE_LENGTH) <= length && Strings.equalsSubsequence(style, i, i + DISPLAY_NONE_LENGTH, DISPLAY_NONE);
                }
            }
            // look at next token:
            for (startOfDeclaration = nextToken + 1, nextToken = style.indexOf(';', startOfDeclaration); nextToken < 0; ) {
                nextToken = length;
            }
        }
        return false;
    }

    /**
     * depth is passed on to the consumer's recommendation.
     */
    private void checkCustomModel(CharArrayReference generator, int depth) throws TLException {
        // Recommends only the first customization whose matchesGenerator accepts the value.
        for (int i = 0; i < CUSTOMIZATIONS.length; ++i) {
            HTMLModelCustomization customization;
            if ((customization = CUSTOMIZATIONS[i]).matchesGenerator(generator)) {
                m_ftConsumer.recommend(customization, depth);
                break;
            }
        }
    }

    /**
     * Recommends the first customization that matches the current link's rel and href, always with
     * depth 0.
     */
    protected void checkLink(CharArrayReference href) throws TLException {
        for (int i = 0; i < CUSTOMIZATIONS.length; ++i) {
            HTMLModelCustomization customization;
            if ((customization = CUSTOMIZATIONS[i]).matchesLink(m_linkRel, href)) {
                m_ftConsumer.recommend(customization, 0);
                break;
            }
        }
    }

    /**
     * True only during markVirtualParagraphBoundary calls made from checkDepth.
     */
    protected final boolean isIntroducingVirtualElement() {
        return m_isIntroducingVirtualElement;
    }

    /**
     * document selects getBase for the document URL and asString for a <base href>. The base URL
     * matters only for resolving hyperlinks, so nothing happens otherwise. A malformed base is
     * logged and the previous base is kept.
     */
    private void base(CharArrayReference href, boolean document) {
        if (m_isHyperlinkOfInterest) {
            try {
                URL base = new URI(m_queryRuntime, href).resolve(m_queryRuntime);
                if (base != null) {
                    m_baseURL = document ? base.getBase() : base.asString();
                }
            }
            catch (TLException tlException) {
                Log log = m_queryRuntime.getSystemLog();
                if (log.isLoggingEnabledForError()) {
                    log.error("Malformed base URL " + href + ".", tlException);
                }
            }
        }
    }

    /**
     * Replaces the entry at depth with an included entry that marks the scope, so ignored elements
     * inside push EXCLUDE_ALL_IN_SCOPE.
     */
    protected final void includeAllInScope(int depth) {
        scopeInclude(depth);
        m_include.push(IncludeExclude.INCLUDE_ALL_IN_SCOPE);
    }

    /**
     * Replaces the entry at depth with an excluded in-scope entry; descendants inherit it, and
     * ignored ones keep the in-scope flag.
     */
    protected final void excludeAllInScope(int depth) {
        scopeInclude(depth);
        m_include.push(IncludeExclude.EXCLUDE_ALL_IN_SCOPE);
    }

    protected final boolean isScopeInherited() {
        // False on an empty stack instead of reading a missing top.
        return !m_include.isEmpty() && m_include.peek().m_overridesInScope;
    }

    /**
     * include says whether content is indexed, explicit stops the walk in markIncluded, and
     * overridesInScope makes isScopeInherited true.
     */
    protected enum IncludeExclude {

        INCLUDE(true, false, false),
        INCLUDE_EXPLICIT(true, true, false),
        EXCLUDE(false, true, false),
        INCLUDE_ALL_IN_SCOPE(true, false, true),
        EXCLUDE_ALL_IN_SCOPE(false, false, true);

        private final boolean m_include;
        private final boolean m_isExplicit;
        private final boolean m_overridesInScope;

        IncludeExclude(boolean include, boolean explicit, boolean overridesInScope) {
            m_include = include;
            m_isExplicit = explicit;
            m_overridesInScope = overridesInScope;
        }

        protected final boolean isInclude() {
            return m_include;
        }
    }
}
