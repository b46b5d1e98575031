/*
 * Turns an SWF byte stream into an HTML-shaped element tree on an OutputSequence, keeping only the
 * visible text and the URLs found in action code. parse resets the per-document state and calls
 * readAllTags, which reads the header, writes html, head and body, and then reads tags one at a
 * time. readOneTag decodes each tag header, and tag() dispatches on the code to a per-tag reader;
 * DefineSprite recurses into its nested tags. Font tags fill m_currentGlyphOffsetTable, so a text
 * tag can only map glyph indexes to characters for fonts defined earlier in the stream. All
 * writers share the running node id m_node and the depth m_depth: each opens an element with
 * m_depth++ and closes it by lowering m_depth, so any edit must keep those pairs balanced.
 */
package com.drabenix.xquery.streaming.parser.flash;

import com.drabenix.error.TLException;
import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.IntObjectMap;
import com.drabenix.util.UnsyncByteBuffer;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.io.IO;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.Property;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.InputSequenceProperties;
import com.drabenix.xquery.io.OutputSequenceDecorator;
import com.drabenix.xquery.streaming.parser.AbstractParser;
import com.drabenix.xquery.streaming.parser.StreamingParserOptions;
import com.drabenix.xquery.streaming.parser.html.HTMLParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 *    This implementation of a streaming parser parses Flash files (SWF).<br>Parsing text is supported for DefineText,
 *        DefineText2, DefineEditText and static text blocks in DefineSprite.  The corresponding fonts must also
 *        be part of the file, otherwise text cannot be parsed for that font.<br>Link extraction is enabled by
 *        default and can be switched with {@link #setExtractLinks(boolean)}.  The parser will look for DoAction,
 *        DoInitAction and button action tags then look for links in GetURL, ConstantPool or ActionPush
 *        actions.<br><p>A note on the character encoding of the Flash file.  When the Flash version is less than 6,
 *        an encoding of ISO-8859-1 is used for extracting Flash string bytes.  When the Flash version is 6 and up,
 *        UTF-8 is used.
 */

public class SWFParser extends AbstractParser {
    /**
     * Wrapper around the caller's stream, created anew by each parse call and closed in its
     * finally block. All readers below share it, and so they share its bit position and its tag
     * and total byte counters.
     */
    protected SWFInputStream m_swfInputStream;

    /**
     * True when the first signature byte is 'C'. readSignature hands it to the stream before any
     * tag is read.
     */
    protected boolean m_compressed;

    protected int m_currentTagLength;

    /**
     * Set by readRemainderOfHeader from the version byte. It decodes all string bytes, and
     * writeHTMLText passes it to the HTML parser as the original encoding.
     */
    protected String m_stringEncoding;

    /**
     * The version byte from the header. Comparisons with FLASH_MX_VERSION choose the string
     * encoding, char or byte text buffers, 32-bit or 16-bit clip event flags, and whether a meta
     * element is written.
     */
    protected int m_flashVersion;

    /**
     * Set by resolveQNames and nulled in parse's finally block. The logging helpers check it for
     * null, so they go silent outside a parse, and the next parse call always re-resolves the
     * names.
     */
    protected QueryRuntime m_queryRuntime;

    /**
     * Key = fontId, value = array with index into glyph table and the value is the code point
     */
    protected IntObjectMap<int[]> m_currentGlyphOffsetTable = new IntObjectMap();

    /**
     * Next node id. It is reset to 1 per document and post-incremented by each store call that
     * creates a node. End-of-text markers reuse the current value without incrementing it.
     */
    private int m_node;

    /**
     * Current nesting depth passed to the OutputSequence. It is 2 after writeHTMLHeader, inside
     * body, and text writers restore it when they finish a block.
     */
    private int m_depth;

    /**
     * Target of every store call. endDocument is sent to it in parse's finally block, so the
     * document is closed even when reading fails.
     */
    protected OutputSequence m_outputSequence;

    /**
     * When false, saveURL still recognises and consumes URLs and still returns true, but writes no
     * div, p or a elements.
     */
    private boolean m_extractLinks = true;

    /**
     * The element names here and below are resolved by resolveQNames in the XHTML namespace.
     * httpEquiv, content and href are attribute names and carry no namespace.
     */
    private QName m_html;

    private QName m_head;

    private QName m_meta;

    private QName m_title;

    private QName m_body;

    private QName m_httpEquiv;

    private QName m_content;

    private QName m_div;

    private QName m_para;

    private QName m_anchor;

    private QName m_href;

    private QName m_break;

    /**
     * Uncompressed length from the header. The tag loops compare the stream's total bytes read
     * against it to stop at the end of the data.
     */
    private long m_fileLength;

    /**
     * Created once and kept across documents. writeHTMLText points it at the current output
     * sequence and sets its depth delta to m_depth, so elements produced by the HTML parser nest
     * under the open div and p.
     */
    private OutputSequenceDecorator m_outSeqDecorator;

    /**
     * Created lazily by the first HTML text field and kept for reuse. Each later parse call
     * restarts it with begin and reopens html and body before any fragment is parsed.
     */
    private HTMLParser m_htmlParser;

    /**
     * True while a div and p opened by writeHTMLText are still open. The next non-HTML writer
     * closes both by lowering m_depth by two before it opens its own div, and then clears the
     * flag.
     */
    private boolean m_isWriteHTMLTextDiv;

    public SWFParser() {}

    /**
     * @see AbstractParser#parse(com.drabenix.xquery.QueryRuntime, com.drabenix.util.CharArrayReference,
     *      com.drabenix.xml.io.OutputSequence, java.io.InputStream,
     *      com.drabenix.xml.io.PropertyAccessor, com.drabenix.xquery.streaming.parser.StreamingParserOptions)
     */
    public void parse(QueryRuntime queryRuntime, CharArrayReference documentName, OutputSequence outputSequence,
            InputStream inputStream, PropertyAccessor properties, StreamingParserOptions options)
            throws IOException, TLException {
        // Resolving first stores the new runtime and refreshes the cached names when the runtime
        // differs from the one held, which it always does here because the previous parse nulled
        // it.
        resolveQNames(queryRuntime);
        try {
            m_queryRuntime = queryRuntime;
            // Node ids, depth and the open-HTML-div flag must start fresh, since one instance may
            // be reused for several documents.
            m_node = 1;
            m_depth = 0;
            m_isWriteHTMLTextDiv = false;

            m_swfInputStream = new SWFInputStream(inputStream);
            m_outputSequence = outputSequence;
            if (m_outSeqDecorator == null) {
                m_outSeqDecorator = new OutputSequenceDecorator(m_outputSequence, 0);
            }
            // A parser kept from an earlier document is restarted here, with html and body pushed,
            // so its next fragment is parsed as body content again.
            if (m_htmlParser != null) {
                Property p = new Property(InputSequenceProperties.ORIGINAL_ENCODING, new XSString(m_stringEncoding));
                m_htmlParser.begin(m_queryRuntime, null, p, null);
                m_htmlParser.pushElement("html");
                m_htmlParser.pushElement("body");
            }
            if (isEnabledForDebug())
                debug("parsing swf : m_extractLinks = " + m_extractLinks);
            // On failure the partly written tree is still closed by endDocument in the finally
            // block below.
            readAllTags(documentName, properties);
        }
        catch (IOException e) {
            // Both failure kinds are logged when error logging is on and then rethrown unchanged.
            if (isEnabledForError())
                errorLog("parsing SWF file: io exception ", e);
            throw e;
        }
        catch (TLException e) {
            if (isEnabledForError())
                errorLog("parsing SWF file: tl exception ", e);
            throw e;
        }
        finally {
            // Font ids are local to one file, so the table is cleared to stop a later document
            // from using this document's code point tables.
            m_currentGlyphOffsetTable.clear();
            m_queryRuntime = null;
            IO.close(m_swfInputStream);
            m_outputSequence.endDocument();
        }
    }

    /**
     * Sets whether links should be extracted and stored in the output.
     * @param extractLinks Identifies whether links should be extracted or not
     */
    public void setExtractLinks(boolean extractLinks) {
        m_extractLinks = extractLinks;
    }

    /**
     * Can the same instance be used multiple times?
     * @return Whether this implementation can be used multiple times or not
     */
    public boolean isReusable() {
        // Reuse works because parse resets the node, depth and flag state on entry and clears the
        // font table and runtime on exit.
        return true;
    }

    /**
     *    Returns the content type
     * @return the MIME type that this implementation handles
     */
    public CharArrayReference getContentType() {
        return SWFParserConstants.SWF_CONTENT_TYPE;
    }

    /**
     * The header is read first because it sets the compression, version, encoding and file length
     * that every tag reader depends on. The document node is stored before the html, head and body
     * elements.
     */
    protected void readAllTags(CharArrayReference filePath, PropertyAccessor properties)
            throws IOException, TLException {
        readHeader();
        m_outputSequence.storeDocument(filePath, properties);
        writeHTMLHeader();
        int tagCode;
        // readOneTag returns -1 for an End tag found before the last byte, so the loop goes on. It
        // stops on an End tag near the end of the data, or once m_fileLength bytes have been read.
        do {
            tagCode = readOneTag();
        } while (tagCode != SWFParserConstants.TAG_END && m_swfInputStream.getTotalBytesRead() < m_fileLength);
    }

    /**
     * @return The tag code read or -1 if the End tag is reached but continuing is possible 
     */
    protected int readOneTag() throws IOException, TLException {
        // The counter is reset so that tag() and the readers it calls measure bytes from the start
        // of this tag's header.
        m_swfInputStream.resetTagBytesRead();
        int tag = m_swfInputStream.readUnsignedInt16();
        // The 16-bit header holds the code in its upper 10 bits and the length in its lower 6
        // bits. For example, 0x0203 gives code 8 and length 3, and 0x0C3F gives code 48 with
        // length 63, which means a 32-bit length follows.
        int code = tag >> 6;
        int length = tag & 63;
        if (length == 0x3f)
            length = (int)m_swfInputStream.readUnsignedInt32();
        if (code == SWFParserConstants.TAG_END) {
            // An End tag with more than one byte still left before m_fileLength is treated as
            // padding: the tag buffer is cleared, and -1 keeps readAllTags reading.
            if (m_swfInputStream.getTotalBytesRead() < m_fileLength - 1) { // more to go
                m_swfInputStream.clearTagBuffer();
                return -1;
            }
            return code;
        }
        // Zero-length tags have no body, so nothing is dispatched. For the others, the position
        // after the body is computed from the total bytes read, the length and the bytes still
        // buffered, and is marked before dispatch. The stream is reset to that mark afterwards, so
        // a reader that stops early does not misplace the next header.
        if (length > 0) {
            long pos = m_swfInputStream.getTotalBytesRead() + length - m_swfInputStream.getAvailableTagBufferSize();
            m_swfInputStream.markNextTagReadPosition(pos + 1, length);
            tag(code, length, pos);
            m_swfInputStream.resetToNextTagReadPosition(true);
        }
        return code;
    }

    /**
     * Same header decoding as readOneTag, but for tags nested in a DefineSprite. The tag byte
     * counter is not reset, and the reset after dispatch passes false instead of true.
     */
    protected int readOneSpriteTag() throws IOException, TLException {
        int tag = m_swfInputStream.readUnsignedInt16();
        int code = tag >> 6;
        int length = tag & 63;
        if (length == 0x3f)
            length = (int)m_swfInputStream.readUnsignedInt32();
        // A nested End tag returns -1, which parseDefineSprite treats as the end of the sprite's
        // tag list.
        if (code == SWFParserConstants.TAG_END)
            return -1;
        if (length > 0) {
            long pos = m_swfInputStream.getTotalBytesRead() + length - m_swfInputStream.getAvailableTagBufferSize();
            m_swfInputStream.markNextTagReadPosition(pos + 1, length);
            tag(code, length, pos);
            m_swfInputStream.resetToNextTagReadPosition(false);
        }
        // Returns the running tag byte counter. parseDefineSprite only checks that it is positive.
        return (int)m_swfInputStream.getTagBytesRead();
    }

    /** 
     * @param pos Position of the given tag
     */
    public void tag(int code, int length, long pos) throws IOException, TLException {
        // startPos lets the finally block work out how much of the body the reader consumed.
        // Example: length 20 and 12 bytes read leaves 8 to skip. Codes not listed read nothing, so
        // their whole body is skipped, and a reader that throws still leaves the stream at the tag
        // end.
        long startPos = m_swfInputStream.getTagBytesRead();
        try {
            switch (code) {
                case SWFParserConstants.TAG_DOACTION: // DoAction
                    parseDoAction();
                    break;
                case SWFParserConstants.TAG_DEFINEBUTTON2: // DefineButton2
                    parseDefineButton2();
                    break;
                case SWFParserConstants.TAG_DEFINEBUTTON: // DefineButton
                    parseDefineButton();
                    break;
                case SWFParserConstants.TAG_DOINITACTION: // DoInitAction
                    parseDoInitAction();
                    break;
                case SWFParserConstants.TAG_DEFINEFONT: // DefineFont
                    parseDefineFont(length);
                    break;
                case SWFParserConstants.TAG_DEFINEFONT2: // DefineFont2
                    parseDefineFont2();
                    break;
                case SWFParserConstants.TAG_DEFINEFONTINFO: // DefineFontInfo
                    parseFontInfo(length, false);
                    break;
                case SWFParserConstants.TAG_DEFINEFONTINFO2: // DefineFontInfo2
                    parseFontInfo(length, true);
                    break;
                case SWFParserConstants.TAG_DEFINETEXT: // DefineText
                case SWFParserConstants.TAG_DEFINETEXT2: // DefineText2
                    // Both text tag versions share one reader. The code is passed on so that style
                    // records read an RGBA color for DefineText2 and an RGB color otherwise.
                    parseDefineText(code);
                    break;
                case SWFParserConstants.TAG_DEFINESPRITE: // DefineSprite
                    parseDefineSprite(length);
                    break;
                case SWFParserConstants.TAG_PLACEOBJECT2: // PlaceObject2
                    parsePlaceObject2();
                    break;
                case SWFParserConstants.TAG_DEFINETEXTFIELD: // DefineEditText
                    parseDefineTextField();
                    break;
                default:
                    break;
            }
        }
        finally {
            // Make sure to read the right number of bytes
            int nPending = length - (int)(m_swfInputStream.getTagBytesRead() - startPos);
            if (nPending > 0)
                m_swfInputStream.skip(nPending);
        }
    }

    /**
     *    Skips a 2-byte field and parses the actions that follow
     */
    private void parseDoInitAction() throws IOException, TLException {
        // The action records that follow the skipped field have the same layout as a DoAction
        // body, so they go through the same reader.
        m_swfInputStream.readUnsignedInt16();
        parseDoAction();
    }

    /**
     *    Actions list
     */
    private void parseDoAction() throws IOException, TLException {
        // Reads action records until a zero code. Only codes with the SACTIONHASLENGTH bit carry a
        // 16-bit payload length; the others are one byte. linkFound makes only the first URL in
        // the list open a div, so later URLs share it, and the depth saved here closes that div at
        // the end.
        int currentDepth = m_depth;
        boolean linkFound = false;
        do {
            int code = m_swfInputStream.readUnsignedInt8();
            if (code == 0)
                break;
            int length = 0;
            if ((code & SWFParserConstants.SACTIONHASLENGTH) != 0)
                length = m_swfInputStream.readUnsignedInt16();
            long totalBytesRead = m_swfInputStream.getTotalBytesRead();
            long startPos = m_swfInputStream.getTagBytesRead();
            // Records without a payload, or with a zero length, read nothing more. For the rest,
            // the payload end is marked the same way readOneTag marks a tag end.
            if (length > 0) {
                long pos = totalBytesRead + length - m_swfInputStream.getAvailableTagBufferSize();
                m_swfInputStream.markNextTagReadPosition(pos + 1, length);

                switch (code) {
                    case SWFParserConstants.SACTIONGOTOFRAME: 
                        m_swfInputStream.readUnsignedInt16(); // frame
                        break;
                    case SWFParserConstants.SACTIONGETURL: { // GetURL
                        // saveURL gets true only until the first URL is found. It returns true for
                        // any URL, so the flag also turns on when link extraction is off.
                        if (saveURL(!linkFound) && !linkFound)
                            linkFound = true;
                    }
                        break;
                    case SWFParserConstants.SACTIONCONSTANTPOOL: { // ConstantPool
                        // Each constant pool entry is a string, and each one is checked for a URL
                        // in turn.
                        int count = m_swfInputStream.readUnsignedInt16();
                        for (int j = 0; j < count; j++) {
                            if (saveURL(!linkFound) && !linkFound)
                                linkFound = true;
                        }
                    }
                        break;
                    case SWFParserConstants.SACTIONGOTOFRAME2: 
                        m_swfInputStream.readUnsignedInt8();
                        break;
                    case SWFParserConstants.SACTIONWAITFORFRAME: 
                        m_swfInputStream.readUnsignedInt16(); // frame
                        m_swfInputStream.readUnsignedInt8(); // skipCount
                        break;
                    case SWFParserConstants.SACTIONWAITFORFRAME2:
                        m_swfInputStream.readUnsignedInt8();
                        break;
                    // Values are read until the payload length is used up. Each value is one type
                    // byte plus data: 4 bytes for float and integer, 8 for double, 1 for register,
                    // boolean and constant8, 2 for constant16, and a terminated string. Types not
                    // listed consume only their type byte.
                    case SWFParserConstants.SACTIONPUSH: { // ActionPush
                        long startOfValues = m_swfInputStream.getTagBytesRead();
                        while (m_swfInputStream.getTagBytesRead() - startOfValues < length) {
                            int type = m_swfInputStream.readUnsignedInt8();
                            switch (type) {
                                case SWFParserConstants.KPUSHSTRINGTYPE:
                                    if (saveURL(!linkFound) && !linkFound)
                                        linkFound = true;
                                    break;
                                case SWFParserConstants.KPUSHFLOATTYPE:
                                    m_swfInputStream.readUnsignedInt32();
                                    break;
                                case SWFParserConstants.KPUSHREGISTERTYPE:
                                    m_swfInputStream.readUnsignedInt8();
                                    break;
                                case SWFParserConstants.KPUSHBOOLEANTYPE:
                                    m_swfInputStream.readUnsignedInt8();
                                    break;
                                case SWFParserConstants.KPUSHDOUBLETYPE:
                                    m_swfInputStream.readUnsignedInt32();
                                    m_swfInputStream.readUnsignedInt32();
                                    break;
                                case SWFParserConstants.KPUSHINTEGERTYPE:
                                    m_swfInputStream.readUnsignedInt32();
                                    break;
                                case SWFParserConstants.KPUSHCONSTANT8TYPE:
                                    m_swfInputStream.readUnsignedInt8();
                                    break;
                                case SWFParserConstants.KPUSHCONSTANT16TYPE:
                                    m_swfInputStream.readUnsignedInt16();
                                    break;
                            }
                        }
                    }
                        break;
                    case SWFParserConstants.SACTIONJUMP: 
                        m_swfInputStream.readUnsignedInt16();
                        break;
                    case SWFParserConstants.SACTIONGETURL2: {
                        m_swfInputStream.readUnsignedInt8();
                    }
                        break;
                    case SWFParserConstants.SACTIONDEFINEFUNCTION: { // DefineFunction
                        // Only the name and the argument names are read. The rest of the function
                        // record is left for the pending skip below.
                        m_swfInputStream.readString(m_stringEncoding); // function name
                        int nArgs = m_swfInputStream.readUnsignedInt16();
                        for (int j = 0; j < nArgs; j++)
                            m_swfInputStream.readString(m_stringEncoding); // argument
                    }
                        break;
                    case SWFParserConstants.SACTIONIF: 
                        m_swfInputStream.readUnsignedInt16();
                        break;
                }

                // Skips whatever the switch left unread. Example: a length-7 GetURL2 record reads
                // 1 byte, so 6 are skipped.
                int nPending = length - (int)(m_swfInputStream.getTagBytesRead() - startPos);
                if (nPending > 0)
                    m_swfInputStream.skip(nPending);
                m_swfInputStream.resetToNextTagReadPosition(false);
            }
        } while (true);
        // The first saveURL opened a div with m_depth++. Restoring the saved depth closes it,
        // since writeHTMLLink already undid its own increments.
        if (linkFound)
            m_depth = currentDepth;
    }

    /**
     * Skips the optional fields in the order their flag bits declare them. Its only output comes
     * from clip event actions, which are passed to parseDoAction so that URLs in event handlers
     * are found.
     */
    private void parsePlaceObject2() throws IOException, TLException {
        int flags = m_swfInputStream.readUnsignedInt8();
        m_swfInputStream.readUnsignedInt16(); // depth

        if ((flags & SWFParserConstants.SPLACECHARACTER) != 0)
            m_swfInputStream.readUnsignedInt16();
        if ((flags & SWFParserConstants.SPLACEMATRIX) != 0)
            readMatrix();
        if ((flags & SWFParserConstants.SPLACECOLORTRANSFORM) != 0)
            readColorTransform();
        if ((flags & SWFParserConstants.SPLACERATIO) != 0)
            m_swfInputStream.readUnsignedInt16(); // ratio
        if ((flags & SWFParserConstants.SPLACENAME) != 0)
            m_swfInputStream.skipStringBytes();
        if ((flags & SWFParserConstants.SPLACEDEFINECLIP) != 0)
            m_swfInputStream.readUnsignedInt16(); // ClipDepth

        // At FLASH_MX_VERSION and later, event flag fields are 32 bits wide and key-press events
        // carry an extra key code byte. Earlier versions use 16-bit flags.
        boolean longVersion = m_flashVersion >= SWFParserConstants.FLASH_MX_VERSION;
        if ((flags & SWFParserConstants.SPLACEDEFINEACTIONS) != 0) {
            // The reserved field and the all-events flags are read and discarded. Each clip action
            // record then starts with its own event flags, and a zero value ends the list.
            m_swfInputStream.readUnsignedInt16();
            if (longVersion)
                m_swfInputStream.readUnsignedInt32();
            else
                m_swfInputStream.readUnsignedInt16();
            int clipEventFlags;
            do {
                clipEventFlags = longVersion ? (int)m_swfInputStream.readUnsignedInt32() : m_swfInputStream
                        .readUnsignedInt16();
                if (clipEventFlags == 0)
                    break;
                // The 32-bit record size is discarded, because parseDoAction finds the end of the
                // actions from their zero terminator.
                m_swfInputStream.readUnsignedInt32();
                if (longVersion && (clipEventFlags & SWFParserConstants.CLIP_ACTION_KEY_PRESS) != 0)
                    m_swfInputStream.readUnsignedInt8();
                parseDoAction();
            } while (true);
        }
    }

    /**
     * endOfTag is an absolute stream position. Nested tags are read until an End tag, a
     * non-positive result, or the end of this tag's bytes. Nested tags go through tag(), so text
     * and fonts inside sprites are handled, and a sprite inside a sprite recurses.
     */
    private void parseDefineSprite(int length) throws IOException, TLException {
        long endOfTag = m_swfInputStream.getTotalBytesRead() + length;
        m_swfInputStream.readUnsignedInt16(); // id
        m_swfInputStream.readUnsignedInt16(); // frames
        do {
            int subtagLength = readOneSpriteTag();
            if (subtagLength <= 0)
                break;
        } while (m_swfInputStream.getTotalBytesRead() < endOfTag);
    }

    /**
     *    Registers the font id without a code point table and skips the rest of the tag
     */
    private void parseDefineFont(int length) throws IOException, TLException {
        // A null entry records the font id without codes. parseDefineText then gets a null table
        // and drops the glyphs of this font, unless a later font info tag with the same id
        // replaces the entry.
        int fontId = m_swfInputStream.readUnsignedInt16();
        m_currentGlyphOffsetTable.put(fontId, null); // we could not produce the code point index;

        // The 2 skipped bytes are the font id already read, so the skip reaches exactly the end of
        // the tag.
        m_swfInputStream.skip(length - 2); // skip all others to ensure the next tag is read correctly
    }

    /**
     *    Reads the code point table of a font from its font info tag
     */
    private void parseFontInfo(int length, boolean version2) throws IOException, TLException {
        // Layout: 2-byte font id, 1-byte name length, the name, a flags byte, and in version 2 a
        // further byte. Every byte after these is a code table entry whose index is the glyph
        // index.
        int fontId = m_swfInputStream.readUnsignedInt16();
        int codeLen = m_swfInputStream.readUnsignedInt8();
        m_swfInputStream.skip(codeLen);
        int flags = m_swfInputStream.readUnsignedInt8();
        if (version2)
            m_swfInputStream.readUnsignedInt8();
        // Example: length 30 with a 6-byte name leaves 20 bytes. With wide codes these are 10
        // two-byte entries, otherwise 20 one-byte entries. A negative remainder gives an empty
        // table.
        length = length - (4 + codeLen);
        if (length < 0)
            length = 0;
        boolean isWideCodes = (flags & SWFParserConstants.FONT_WIDECHARS) != 0;
        if (isWideCodes)
            length = length >> 1;
        // The array starts at no more than 1024 entries and doubles, capped at length, as entries
        // are actually read. A length of 3000 grows 1024 to 2048 to 3000, so a large declared
        // length is not allocated in one go.
        int[] glyphTable = new int[Math.min(length, 1024)];
        for (int i = 0; i < length; ++i) {
            if (i == glyphTable.length)
                glyphTable = Arrays.copyOf(glyphTable, (int)Math.min(length, glyphTable.length * 2L));
            glyphTable[i] = isWideCodes ? m_swfInputStream.readUnsignedInt16() : m_swfInputStream
                    .readUnsignedInt8();
        }
        m_currentGlyphOffsetTable.put(fontId, glyphTable);
    }

    /**
     *    This reads the code point mapping tables for the given font.
     */
    private void parseDefineFont2() throws IOException, TLException {
        // Reads only what is needed to reach the code table: font id, flags, reserved byte, name
        // and glyph count. Layout and kerning data after the code table are left for tag()'s
        // pending skip.
        int fontId = m_swfInputStream.readUnsignedInt16();
        int flags = m_swfInputStream.readUnsignedInt8();
        m_swfInputStream.readUnsignedInt8(); // reserved, must be zero
        int fontNameLen = m_swfInputStream.readUnsignedInt8();
        m_swfInputStream.skip(fontNameLen); // skip the font name
        int glyphCount = m_swfInputStream.readUnsignedInt16();
        // With no glyphs, nothing is stored for this id, so text using it finds no table.
        if (glyphCount <= 0)
            return; // no code point table

        // More than 256 glyphs cannot be indexed by one-byte codes, so a large glyph count forces
        // two-byte codes even without the flag.
        boolean isWideCodes = (flags & SWFParserConstants.FONT2_WIDECHARS) != 0 || glyphCount > 256;

        // Read the offsets into the glyphs and skip over the glyphs
        int[] offsets = new int[glyphCount + 1];
        boolean isWideOffsets = (flags & SWFParserConstants.FONT2_32OFFSETS) != 0;
        for (int i = 0; i <= glyphCount; ++i) {
            offsets[i] = isWideOffsets ? (int)m_swfInputStream.readUnsignedInt32() : m_swfInputStream
                    .readUnsignedInt16();
        }
        for (int i = 1; i <= glyphCount; ++i) {
            // We don't use the glyph shape table but we still have to read it to get the proper code point map
            m_swfInputStream.skip(offsets[i] - offsets[i - 1]);
        }

        // The code point table!
        int[] codeTable = new int[glyphCount];
        for (int i = 0; i < glyphCount; i++) {
            codeTable[i] = isWideCodes ? m_swfInputStream.readUnsignedInt16() : m_swfInputStream
                    .readUnsignedInt8();
        }
        // The stored array maps glyph index to code point, replacing any earlier entry for this
        // font id.
        m_currentGlyphOffsetTable.put(fontId, codeTable);
    }

    /**
     *    Get the text and writes an HTML element for each block of text.  This tag can 
     *        store links and text: text that has a relationship between it and the one before
     *        or after it are written in the same para element.  if HTML tags, we should process them.
     */
    private void parseDefineTextField() throws IOException, TLException {
        // The field bounds and flags are followed by optional parts, each read only when its flag
        // bit is set, in this fixed order. A password field returns early and writes nothing;
        // tag() skips the rest of it.
        m_swfInputStream.readUnsignedInt16(); // id
        readRect(m_swfInputStream); // bounds
        int flags = m_swfInputStream.readUnsignedInt16();
        if ((flags & SWFParserConstants.TEXTFIELD_IS_PASSWORD) != 0)
            return;
        if ((flags & SWFParserConstants.TEXTFIELD_HAS_FONT) != 0) {
            m_swfInputStream.readUnsignedInt16(); // font
            m_swfInputStream.readUnsignedInt16(); // height
        }
        if ((flags & 0x004) != 0)
            readAlphaColor(); // color
        if ((flags & SWFParserConstants.TEXTFIELD_LIMIT_CHARS) != 0)
            m_swfInputStream.readUnsignedInt16(); // max length
        if ((flags & SWFParserConstants.TEXTFIELD_HAS_LAYOUT) != 0) {
            m_swfInputStream.readUnsignedInt8(); // align
            m_swfInputStream.readUnsignedInt16(); // left margin
            m_swfInputStream.readUnsignedInt16(); // right margin
            m_swfInputStream.readUnsignedInt16(); // indent
            m_swfInputStream.readUnsignedInt16(); // leading
        }

        // The variable name comes before the initial text and must be consumed even though it is
        // not written.
        m_swfInputStream.skipStringBytes(); // skip the variable name

        // Text flagged as HTML goes through the embedded HTML parser. Plain text is split into
        // paragraphs at line feeds.
        if ((flags & SWFParserConstants.TEXTFIELD_HAS_TEXT) != 0) {
            if ((flags & SWFParserConstants.TEXTFIELD_HTML) != 0) {
                writeHTMLText();
            }
            else {
                writeHTMLParasSeparatedByLineFeed();
            }
        }
    }

    /**
     *    This reads the text records of a DefineText or DefineText2 tag.  Style change records set the
     *        font, color and position; glyph records hold the text, which is written inside a div and para.
     *         We keep track of the last style change to figure out if we should write out a break or a para
     * @param tag The tag code, DefineText or DefineText2
     */
    private void parseDefineText(int tag) throws IOException, TLException {
        // Reads text records until a zero flags byte. A record with the top bit clear is a glyph
        // record of len = flags & 0x7f glyphs, and any other record changes the style. The first
        // non-blank text opens a div and p; the final restore of m_depth closes them.
        int currentDepth = m_depth;
        int fontId;
        boolean allBlankText = false;
        boolean isFontEncountered = false;
        boolean isTextInCurrentRun = false;
        int numBreaks = 0;
        int previousStyle = -1;
        fontId = m_swfInputStream.readUnsignedInt16();
        // The table may be null when no font tag defined this id. Glyphs are then dropped until a
        // style record selects a font that has a table.
        int[] glyphTable = m_currentGlyphOffsetTable.get(fontId);
        readRect(m_swfInputStream); // bounds
        readMatrix();
        int glyphBits = m_swfInputStream.readUnsignedInt8();
        int advanceBits = m_swfInputStream.readUnsignedInt8();
        boolean isFirstPara = true;
        boolean isFirstIteration = true;
        UnsyncStringBuffer unicodeTextBuffer = new UnsyncStringBuffer();
        UnsyncByteBuffer ansiTextBuffer = new UnsyncByteBuffer();
        do {
            int flags = m_swfInputStream.readUnsignedInt8();
            if (flags == 0)
                break;
            if ((flags & 0x80) == 0) {
                // We assume that this is text so parse the text
                numBreaks = 0;
                
                // How much is the length of the flags?
                int len = flags & 0x7f;
                int glyphIndex;
                for (int i = 0; i < len; i++) {
                    // Read glyphIndex, code point and advance
                    glyphIndex = (int)m_swfInputStream.readUBits(glyphBits);
                    m_swfInputStream.readSignedBits(advanceBits); // advance
                    if (glyphTable != null && glyphIndex >= 0 && glyphIndex < glyphTable.length) {
                        int codePoint = glyphTable[glyphIndex];
                        // Before FLASH_MX_VERSION a code is one byte, decoded with
                        // m_stringEncoding; from that version on it is a char.
                        if (m_flashVersion >= SWFParserConstants.FLASH_MX_VERSION)
                            unicodeTextBuffer.append((char)codePoint);
                        else
                            ansiTextBuffer.append((byte)codePoint);
                    }
                }
                String text = m_flashVersion >= SWFParserConstants.FLASH_MX_VERSION ? unicodeTextBuffer.toString() : ansiTextBuffer
                        .toString(m_stringEncoding);
                if (isEnabledForDebug())
                    debug("parsing swf: extracted text : " + text);
                // A single blank glyph right after a record that set a font counts as a blank
                // line. Its text is suppressed, and the next line change opens a new p instead of
                // a br.
                if (text.trim().length() == 0 && len == 1 && isFontEncountered)
                    allBlankText = true;
                if (!allBlankText && text.trim().length() > 0) {
                    // If an HTML text field left a div and p open, both are closed first.
                    // currentDepth is reset so the final restore does not reopen them.
                    if (isFirstPara) {
                        //write out div and para
                        if (m_isWriteHTMLTextDiv) {
                            --m_depth;
                            --m_depth;
                            currentDepth = m_depth; // reset the current depth again
                            m_isWriteHTMLTextDiv = false;
                        }
                        m_outputSequence.storeElement(m_node++, null, m_div, m_depth++, null, false);
                        m_outputSequence.storeElement(m_node++, null, m_para, m_depth++, null, false);
                        isFirstPara = false;
                    }
                    m_outputSequence.storeText(m_node++, m_flashVersion >= SWFParserConstants.FLASH_MX_VERSION ? unicodeTextBuffer
                            : new CharString(text), m_depth, false);
                    isTextInCurrentRun = true; // we just stored some text
                }
                unicodeTextBuffer.clear();
                ansiTextBuffer.clear();
            }
            else {
                // The style starts as the previous y offset, and only a Y offset changes it, so a
                // new line is detected when y differs. Color and x offset are read and discarded.
                int textStyle = previousStyle;
                if ((flags & SWFParserConstants.TEXT_HAS_FONT) != 0) { 
                    fontId = m_swfInputStream.readUnsignedInt16();
                    isFontEncountered = true;
                    glyphTable = m_currentGlyphOffsetTable.get(fontId);
                }
                else {
                    isFontEncountered = false;
                }
                if ((flags & SWFParserConstants.TEXT_HAS_COLOR) != 0) { 
                    if (tag == SWFParserConstants.TAG_DEFINETEXT2)
                        readAlphaColor();
                    else
                        readColor();
                }
                if ((flags & SWFParserConstants.TEXT_HAS_XOFFSET) != 0) { 
                    m_swfInputStream.readUnsignedInt16(); // x
                }
                if ((flags & SWFParserConstants.TEXT_HAS_YOFFSET) != 0) { 
                    textStyle = m_swfInputStream.readUnsignedInt16(); // y
                }
                // numBreaks counts line changes since the last glyph record, which resets it.
                // Example: text at y 100, then y 120 gives one change and a br; a further change
                // to y 140 before any text gives two, which replaces the p with a new one.
                if (previousStyle != textStyle && !isFirstIteration) {
                    ++numBreaks;
                    if (!isFirstPara) {
                        // text has been stored so must insert the end text flag
                        if (isTextInCurrentRun) {
                            // The end-text marker closes the current text run before any sibling
                            // element is stored. It reuses m_node without advancing it.
                            m_outputSequence.storeText(m_node, CharArrayReference.NULL_REFERENCE, m_depth, true);
                            isTextInCurrentRun = false;
                        }
                        if (numBreaks == 2) {
                            // new para
                            --m_depth;
                            m_outputSequence.storeElement(m_node++, null, m_para, m_depth++, null, false);
                            numBreaks = 0;
                        }
                        else {
                            if (allBlankText) {
                                --m_depth;
                                m_outputSequence.storeElement(m_node++, null, m_para, m_depth++, null, false);
                            }
                            else {
                                m_outputSequence.storeElement(m_node++, null, m_break, m_depth, null, true);
                            }
                        }
                    }
                    allBlankText = false;
                }
                previousStyle = textStyle;
                // The font height comes after the offsets and is present only together with a font
                // id.
                if ((flags & SWFParserConstants.TEXT_HAS_FONT) != 0) { 
                    m_swfInputStream.readUnsignedInt16(); // font height, only with a font id
                }
                // The first style record never counts as a line change, because no line has been
                // written yet.
                if (isFirstIteration)
                    isFirstIteration = false;
            }
        } while (true);
        
        // Closes the last text run, and the restore below closes the p and div by depth.
        if (isTextInCurrentRun) {
            m_outputSequence.storeText(m_node, CharArrayReference.NULL_REFERENCE, m_depth, true);
        }
        m_depth = currentDepth;
    }

    /**
     *    Skips the button records and parses the actions of the button.
     */
    protected void parseDefineButton() throws IOException, TLException {
        // Button records are read until a zero flags byte. Each holds a character id, a layer and
        // a matrix. A single action list then follows, handled like a DoAction body.
        m_swfInputStream.readUnsignedInt16(); // id
        do {
            int flags = m_swfInputStream.readUnsignedInt8();
            if (flags == 0)
                break;
            m_swfInputStream.readUnsignedInt16(); // character id
            m_swfInputStream.readUnsignedInt16(); // layer
            readMatrix();
        } while (true);
        parseDoAction();
    }

    /**
     *    Skips the button records and parses the actions of each button condition.
     */
    protected void parseDefineButton2() throws IOException, TLException {
        // The action offset counts from the start of its own 2-byte field, hence the - 2. Button
        // records are read and discarded, and any gap before the first action condition is
        // skipped.
        m_swfInputStream.readUnsignedInt16(); // id
        m_swfInputStream.readUnsignedInt8();
        long actionOffset = m_swfInputStream.readUnsignedInt16();
        long startOfActions = m_swfInputStream.getTagBytesRead() + actionOffset - 2;

        do {
            int flags = m_swfInputStream.readUnsignedInt8();
            if (flags == 0)
                break;
            m_swfInputStream.readUnsignedInt16(); // character id
            m_swfInputStream.readUnsignedInt16(); // layer
            readMatrix();
            readColorTransform();
        } while (true);
        if (m_swfInputStream.getTagBytesRead() < startOfActions) {
            m_swfInputStream.skip((int)(startOfActions - m_swfInputStream.getTagBytesRead()));
        }

        // Each action condition starts with a 16-bit offset to the next one, and zero marks the
        // last, so the loop stops after the condition whose offset is zero. An initial offset of
        // zero means no conditions at all.
        long offset = actionOffset; // an offset of zero means there are no actions to read
        long startOfAction;
        while (offset > 0) {
            offset = m_swfInputStream.readUnsignedInt16(false);
            // A negative result from this overload also ends the loop.
            if (offset < 0)
                break;
            startOfAction = m_swfInputStream.getTagBytesRead() + offset - 2;
            m_swfInputStream.readUnsignedInt16(); // conditions
            parseDoAction();
            // Skips bytes left between the end of the action list and the next condition, measured
            // from the offset field.
            if (m_swfInputStream.getTagBytesRead() < startOfAction) {
                m_swfInputStream.skip((int)(startOfAction - m_swfInputStream.getTagBytesRead()));
            }
        }
    }

    /**
     *    Get the file signature (3 single byte signatures), version, file length,
     *        file compression, stage size and frame count, frame rate
     */
    private void readHeader() throws IOException, TLException {
        readSignature();
        readRemainderOfHeader();
    }

    /**
     *    Reads the 3 signature bytes at the beginning of the file and determines whether
     *        the file is compressed or not
     *     Reads the Flash version number and the uncompressed file length
     */
    private void readSignature() throws IOException, TLException {
        // Only FWS and CWS are accepted as signatures, and a short read also fails as an invalid
        // file.
        byte[] bytes = m_swfInputStream.read(3);
        if (bytes == null)
            throw SWFParserException.invalidSwfFile();
        if ((bytes[0] != 'F' && bytes[0] != 'C') || bytes[1] != 'W' || bytes[2] != 'S')
            throw SWFParserException.invalidSwfFile();
        m_compressed = bytes[0] == 'C';
        if (isEnabledForDebug())
            debug("parsing swf : m_compressed = " + m_compressed);
        m_flashVersion = m_swfInputStream.readUnsignedInt8();
        if (isEnabledForDebug())
            debug("parsing swf : m_flashVersion = " + m_flashVersion);
        // The length is read before compression is applied to the stream, because the first 8
        // header bytes are never compressed.
        m_fileLength = m_swfInputStream.readUnsignedInt32();
        m_swfInputStream.readCompressed(m_compressed);
    }

    /**
     *    Reads the stage, frame rate and frame count.  Also determines the string encoding
     */
    private void readRemainderOfHeader() throws IOException, TLException {
        // The stage rectangle, frame rate and frame count are read only to move past them to the
        // first tag.
        readRect(m_swfInputStream); // stage
        m_swfInputStream.readUnsignedInt16(); // frame rate
        m_swfInputStream.readUnsignedInt16(); // frame count
        if (m_flashVersion < SWFParserConstants.FLASH_MX_VERSION)
            m_stringEncoding = SWFParserConstants.STRING_ENCODING_BEFORE_V6;
        else
            m_stringEncoding = SWFParserConstants.STRING_ENCODING_AFTER_V6;
        if (isEnabledForDebug())
            debug("parsing swf : m_stringEncoding = " + m_stringEncoding);
    }

    /**
     * Starting from depth 0: html at 0, head at 1, then meta at 2 with its two attributes at 3
     * (written only from FLASH_MX_VERSION on), then title at 2. Depth falls back to 1 for body and
     * ends at 2, inside body, with html and body left open.
     */
    private void writeHTMLHeader() throws TLException {
        m_outputSequence.storeElement(m_node++, null, m_html, m_depth++, null, false);
        m_outputSequence.storeElement(m_node++, null, m_head, m_depth++, null, false);
        if (m_flashVersion >= SWFParserConstants.FLASH_MX_VERSION) {
            m_outputSequence.storeElement(m_node++, null, m_meta, m_depth++, null, false);
            m_outputSequence.storeAttribute(m_node++, null, m_httpEquiv, SWFParserConstants.CONTENT_TYPE_ATTR,
                    m_depth, null, null, true);
            m_outputSequence.storeAttribute(m_node++, null, m_content, SWFParserConstants.CONTENT_VALUE_ATTR,
                    m_depth, null, null, true);
            --m_depth;
        }
        m_outputSequence.storeElement(m_node++, null, m_title, m_depth, null, false);
        --m_depth;
        m_outputSequence.storeElement(m_node++, null, m_body, m_depth++, null, false);
    }

    private void writeHTMLParasSeparatedByLineFeed() throws IOException, TLException {
        // Text is read in chunks of at most 256 bytes, and writeHTMLPara decides from the stream's
        // line feed state whether each chunk ends a paragraph.
        m_swfInputStream.markForStringBytes(true);
        ByteArrayReference paraText = m_swfInputStream.readStringBytes(256);
        if (paraText.getLength() > 0) {
            //write out div and para
            if (m_isWriteHTMLTextDiv) {
                --m_depth;
                --m_depth;
                m_isWriteHTMLTextDiv = false;
            }
            m_outputSequence.storeElement(m_node++, null, m_div, m_depth++, null, false);
            m_outputSequence.storeElement(m_node++, null, m_para, m_depth++, null, false);
            writeHTMLPara(paraText);
            while (m_swfInputStream.hasMoreStringBytes()) {
                paraText = m_swfInputStream.readStringBytes(256);
                writeHTMLPara(paraText);
            }
            // The last writeHTMLPara call already lowered the depth past the p, so this final
            // decrement closes the div.
            --m_depth; // restore the divelem depth
        }
    }

    /**
     * The whole HTML string is read at once. The first HTML field opens a div and p and leaves
     * them open, so consecutive HTML fields share them until a non-HTML writer closes them.
     */
    private void writeHTMLText() throws IOException, TLException {
        ByteArrayReference paraText = m_swfInputStream.readStringBytes();
        if (paraText != null && paraText.getLength() > 0) {
            if (!m_isWriteHTMLTextDiv) {
                m_outputSequence.storeElement(m_node++, null, m_div, m_depth++, null, false);
                m_outputSequence.storeElement(m_node++, null, m_para, m_depth++, null, false);
                m_isWriteHTMLTextDiv = true;
            }
            m_outSeqDecorator.setOutputSequence(m_outputSequence);
            // The depth delta shifts the HTML parser's depths so its elements nest under the open
            // p in the shared output.
            m_outSeqDecorator.setDepthDelta(m_depth);

            if (m_htmlParser == null) {
                m_htmlParser = new HTMLParser(m_queryRuntime);
                Property p = new Property(InputSequenceProperties.ORIGINAL_ENCODING, new XSString(m_stringEncoding));
                m_htmlParser.begin(m_queryRuntime, null, p, null);
                m_htmlParser.pushElement("html");
                m_htmlParser.pushElement("body");
            }
            try {
                m_htmlParser.parse(m_outSeqDecorator, paraText);
                // A br element follows each parsed fragment, so consecutive fields stay visually
                // separated inside the shared p.
                m_outputSequence.storeElement(m_node++, null, m_break, m_depth, null, true);
            }
            catch (IOException e) {
                assert false : "Should never be thrown because we're dealing with an internal stream that can't throw them.";
            }
        }
    }

    /**
     * A chunk ending at a double line feed closes its p, and when more text follows, a sibling p
     * is opened at the same depth. Otherwise the text continues the current p, which is closed
     * only after the last chunk.
     */
    private void writeHTMLPara(ByteArrayReference paraText) throws IOException, TLException {
        if (isEnabledForDebug())
            debug("parsing swf: extracted text : " + paraText.getLength());
        // When text follows a double line feed, the end-text marker must come before the new p
        // element, so the text run is closed first.
        if (m_swfInputStream.isDoubleLineFeed()) {
            m_outputSequence.storeText(m_node++, new CharString(paraText.toString(m_stringEncoding)), m_depth, false);
            --m_depth; // decrement para element depth
            if (m_swfInputStream.hasMoreStringBytes()) {
                //create a new para
                m_outputSequence.storeText(m_node, CharArrayReference.NULL_REFERENCE, m_depth, true);
                m_outputSequence.storeElement(m_node++, null, m_para, m_depth++, null, false);
            }
        }
        else {
            m_outputSequence.storeText(m_node++, new CharString(paraText.toString(m_stringEncoding)), m_depth, false);
            if (!m_swfInputStream.hasMoreStringBytes()) {
                m_outputSequence.storeText(m_node, CharArrayReference.NULL_REFERENCE, m_depth, true);
                --m_depth; // decrement para element depth when last string is read
            }
        }
    }

    private QName getQName(CharArrayReference localName, boolean isAttr) {
        // Elements are looked up in the XHTML namespace and attributes with no namespace, in the
        // runtime's name table.
        return m_queryRuntime.getNameTable().get(isAttr ? null : Namespaces.XHTML_URI, localName);
    }

    /**
     * Writes p > a with the URL as both the href and the link text. Both depth increments are
     * undone, so the caller's depth is unchanged, and m_node advances by four.
     */
    private void writeHTMLLink(String linkedString) throws TLException {
        if (isEnabledForDebug())
            debug("parsing swf: extracted url : " + linkedString);
        m_outputSequence.storeElement(m_node++, null, m_para, m_depth++, null, false);
        m_outputSequence.storeElement(m_node++, null, m_anchor, m_depth++, null, false);
        m_outputSequence.storeAttribute(m_node++, null, m_href, new CharString(linkedString), m_depth, null, null,
                true);
        m_outputSequence.storeText(m_node++, new CharString(linkedString), m_depth, true);
        --m_depth; // decrement para element depth
        --m_depth; // decrement anchor element depth
    }

    /**
     *    Reads the 4 corner coordinates and throws them away
     */
    private static void readRect(SWFInputStream swfStream) throws IOException {
        // A rectangle starts on a byte boundary and uses a 5-bit size followed by four values of
        // that size. With nbits 15 it spans 65 bits, or 9 bytes.
        swfStream.synchBits();
        int nbits = (int)swfStream.readUBits(5);
        swfStream.readSignedBits(nbits); // xmin
        swfStream.readSignedBits(nbits); // xmax
        swfStream.readSignedBits(nbits);
        swfStream.readSignedBits(nbits);
    }

    /**
     *    Read the scale, rotate and translate coordinates and throws them away
     */
    private void readMatrix() throws IOException {
        // The scale and rotate pairs are each optional behind a one-bit flag, but the translate
        // pair is always present, so both flag bits must be read even when they are zero.
        m_swfInputStream.synchBits();
        if (m_swfInputStream.readUBits(1) == 1) {
            int nbits = (int)m_swfInputStream.readUBits(5);
            m_swfInputStream.readSignedBits(nbits); // scale x
            m_swfInputStream.readSignedBits(nbits); // scale y
        }
        if (m_swfInputStream.readUBits(1) == 1) {
            int nbits = (int)m_swfInputStream.readUBits(5);
            m_swfInputStream.readSignedBits(nbits); // rotate x
            m_swfInputStream.readSignedBits(nbits); // rotate y
        }
        int nbits = (int)m_swfInputStream.readUBits(5);
        m_swfInputStream.readSignedBits(nbits); // translate x
        m_swfInputStream.readSignedBits(nbits); // translate y
    }

    /**
     * The add flag comes before the mult flag in the bits, but the mult terms are stored first.
     * Each of the four components per group uses nbits bits.
     */
    private void readColorTransform() throws IOException {
        m_swfInputStream.synchBits();
        boolean hasAddTerms = m_swfInputStream.readUBits(1) != 0;
        boolean hasMultTerms = m_swfInputStream.readUBits(1) != 0;
        int nbits = (int)m_swfInputStream.readUBits(4); // number of bits for each component 

        if (hasMultTerms) {
            m_swfInputStream.readSignedBits(nbits); // red
            m_swfInputStream.readSignedBits(nbits); // green
            m_swfInputStream.readSignedBits(nbits); // blue
            m_swfInputStream.readSignedBits(nbits); // alpha
        }
        if (hasAddTerms) {
            m_swfInputStream.readSignedBits(nbits); // red
            m_swfInputStream.readSignedBits(nbits); // green
            m_swfInputStream.readSignedBits(nbits); // blue
            m_swfInputStream.readSignedBits(nbits); // alpha
        }
    }

    /**
     * RGBA is used by DefineText2 and DefineEditText; plain RGB is used by DefineText.
     */
    private void readAlphaColor() throws IOException, TLException {
        readColor();
        m_swfInputStream.readUnsignedInt8(); // alpha
    }

    private void readColor() throws IOException, TLException {
        m_swfInputStream.readUnsignedInt8(); // red
        m_swfInputStream.readUnsignedInt8(); // green
        m_swfInputStream.readUnsignedInt8(); // blue
    }

    /**
     *    This method reads a string and writes the string to the output sequence
     * @param isFirstLink Determines whether a div is printed or not.  This is so that when no links are found,
     * a div tag is not printed.
     */
    private boolean saveURL(boolean isFirstLink) throws IOException, TLException {
        m_swfInputStream.markForStringBytes(false);
        String text = m_swfInputStream.readStringBytes(256).toString(m_stringEncoding).trim();

        // It is a URL if it has a protocol, even if it's a javascript
        int index = text.indexOf(":");
        String url = null;
        if (index > 0 && isValidProtocol(text.substring(0, index))) {
            // A URL longer than the first chunk is completed with the rest of the string, so the
            // stored link is whole.
            if (m_swfInputStream.hasMoreStringBytes()) {
                UnsyncStringBuffer buffer = new UnsyncStringBuffer();
                buffer.append(text);
                buffer.append(m_swfInputStream.readString(m_stringEncoding));
                url = buffer.toString();
                buffer.clear();
            }
            else
                url = text;
            if (m_extractLinks) {
                // Only the first URL of an action list opens the div. It first closes any div and
                // p left open by HTML text, and parseDoAction closes the new div by restoring its
                // depth.
                if (isFirstLink) {
                    if (m_isWriteHTMLTextDiv) {
                        --m_depth;
                        --m_depth;
                        m_isWriteHTMLTextDiv = false;
                    }
                    m_outputSequence.storeElement(m_node++, null, m_div, m_depth++, null, false);
                }
                writeHTMLLink(url);
            }
        }
        // A string that is not a URL is skipped to its end, so the next action value is read from
        // the right place.
        if (url == null && m_swfInputStream.hasMoreStringBytes()) {
            m_swfInputStream.skipStringBytes();
        }
        return url != null;
    }

    /**
     * A scheme is a letter followed by letters, digits, '.', '+' or '-'; an empty string fails.
     * Example: "javascript" passes and "a b" fails at the space.
     */
    private static boolean isValidProtocol(String s) {
        int l = s.length();
        if (l < 1)
            return false;
        char c = s.charAt(0);
        if (!Character.isLetter(c))
            return false;
        for (int i = 1; i < l; ++i) {
            c = s.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '.' && c != '+' && c != '-')
                return false;
        }
        return true;
    }

    /**
     * Returns false when no runtime is held, which is the case after parse has finished.
     */
    private boolean isEnabledForError() {
        return m_queryRuntime != null && m_queryRuntime.getSystemLog().isLoggingEnabledForError();
    }

    private boolean isEnabledForDebug() {
        return m_queryRuntime != null && m_queryRuntime.getSystemLog().isLoggingEnabledForDebug();
    }

    private void debug(String message) {
        if (m_queryRuntime != null)
            m_queryRuntime.getSystemLog().debug(message);
    }

    private void errorLog(String message, Throwable t) {
        if (m_queryRuntime != null)
            m_queryRuntime.getSystemLog().error(message, t);
    }

    private void resolveQNames(QueryRuntime queryRuntime) {
        // Names are looked up only when the runtime changes. The runtime is stored before the
        // lookups because getQName reads its name table through m_queryRuntime.
        if (queryRuntime != m_queryRuntime) {
            m_queryRuntime = queryRuntime;
            m_html = getQName(SWFParserConstants.HTML, false);
            m_head = getQName(SWFParserConstants.HEAD, false);
            m_meta = getQName(SWFParserConstants.META, false);
            m_title = getQName(SWFParserConstants.TITLE, false);
            m_body = getQName(SWFParserConstants.BODY, false);
            m_httpEquiv = getQName(SWFParserConstants.HTTP_EQUIV, true);
            m_content = getQName(SWFParserConstants.CONTENT, true);
            m_div = getQName(SWFParserConstants.DIV, false);
            m_para = getQName(SWFParserConstants.PARA, false);
            m_anchor = getQName(SWFParserConstants.ANCHOR, false);
            m_href = getQName(SWFParserConstants.HREF, true);
            m_break = getQName(SWFParserConstants.BREAK, false);
        }
    }
}
