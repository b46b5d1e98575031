/*
 * Supplies the option values a crawl needs on top of the default system context. Frame redirects,
 * frame resolution, XHTML redirects, navigation links and both cache bypasses are forced on, plain
 * HTTP redirects are forced off, and a fixed user agent is sent. Every other option and external
 * object falls back to the superclass, except the system-mode object, which is always true.
 */
package com.drabenix.xquery.web.crawl;

import com.drabenix.error.TLException;
import com.drabenix.error.TLMessageEnabled;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.framework.DefaultSystemContext;
import com.drabenix.xquery.fulltext.model.HTMLModel;
import com.drabenix.xquery.streaming.parser.html.HTMLParser;
import com.drabenix.xquery.streaming.parser.pdfbox.PdfboxParser;
import com.drabenix.xquery.streaming.protocol.http.HTTPEngine;

/**
 * A {@linkplain Runtime runtime} that is configured to support the behavior of the {@linkplain Crawler crawler}.
 */
public class CrawlerRuntime extends DefaultSystemContext {
    
    private final static CharArrayReference YOLINK = new CharString("yolinkBot");

    /**
     * Constructs a {@link CrawlerRuntime}
     * 
     * @param engine
     *            the associated {@link XQueryEngine}
     */
    public CrawlerRuntime(XQueryEngine engine) {
        super(engine);
    }

    @Override
    public CharArrayReference getOption(QName key) {
        // Keys are compared by reference, so only these exact QName constants match, and an equal
        // but distinct QName falls through to the superclass.
        if ((key == HTTPEngine.HTTP_FOLLOW_FRAME_REDIRECTS) || (key == HTMLParser.RESOLVE_FRAMES)
                || (key == HTMLParser.XHTML_FOLLOW_REDIRECTS) || (key == HTMLModel.INCLUDE_NAV_LINKS)|| (key == HTTPEngine.BYPASS_CACHE) || (key ==PdfboxParser.BYPASS_PDF_CACHE) ) {
            return XSBoolean.TRUE;
        } else if(key == HTTPEngine.USER_AGENT){
            return YOLINK;
        }

        else if (key == HTTPEngine.HTTP_FOLLOW_REDIRECTS) {
            return XSBoolean.FALSE;
        } else {
            return super.getOption(key);
        }
    }

    public boolean addMessage(int priority, TLMessageEnabled effector) {
        // Refuses only priority 1 and accepts every other priority.
        return priority != 1;
    }

    @Override
    public Object getExternalObject(String key) throws TLException {
        if (key.equals("system-mode") == true) {
            return Boolean.TRUE;
        } else {
            return super.getExternalObject(key);
        }
    }
    
    
}
