package com.drabenix.xquery.web.crawl;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.Filter;
import com.drabenix.util.Signaller;
import com.drabenix.util.Stack;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.io.IO;
import com.drabenix.util.log.Log;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSDateTime;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.ContentType;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.common.Credentials;
import com.drabenix.xquery.common.MutableQueryRuntime;
import com.drabenix.xquery.common.URI;
import com.drabenix.xquery.common.URL;
import com.drabenix.xquery.dynamic.DynamicUtility;
import com.drabenix.xquery.framework.QueryRuntimeProxy;
import com.drabenix.xquery.framework.protocol.ProtocolHandler;
import com.drabenix.xquery.fulltext.FTLanguage;
import com.drabenix.xquery.fulltext.FullTextListener;
import com.drabenix.xquery.fulltext.NullFTListener;
import com.drabenix.xquery.fulltext.language.English;
import com.drabenix.xquery.fulltext.quality.FTQualityModel;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.InputSequenceProperties;
import com.drabenix.xquery.io.InputUtility;
import com.drabenix.xquery.io.LoadOptions;
import com.drabenix.xquery.io.QueryIOException;
import com.drabenix.xquery.streaming.BinaryParserFactory;
import com.drabenix.xquery.streaming.CompositeParser;
import com.drabenix.xquery.streaming.ParserFactory;
import com.drabenix.xquery.streaming.StreamDescriptor;
import com.drabenix.xquery.streaming.parser.AutoParserFactory;
import com.drabenix.xquery.streaming.parser.StreamingParserOptions;
import com.drabenix.xquery.streaming.protocol.http.HTTPEngine;
import com.drabenix.xquery.web.Hyperlink;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Web crawler that processes crawl roots, honours robots.txt rules and
 * feeds crawled resources to the journal and the full text consumers.
 */
public class Crawler implements RobotsParser.Listener
{

    //=============================================
    // Static members
    //=============================================

    private static final CharArrayReference ROBOTS_TXT       = new CharString("/robots.txt");
    private static final CharArrayReference DUMMY_HOST       = new CharString("DUMMY_HOST");
    private static final CharArrayReference WEB_PROTOCOL     = new CharString("web:///");

    //=============================================
    // Member state
    //=============================================

    private final XQueryEngine        m_engine;
    private QueryRuntime              m_runtime;
	private final Journal 	          m_journal;
    private final Log                 m_log;

    private final RobotsParser            m_robotsParser;
    private final Set<CharArrayReference> m_robots;
    private final CrawlerQueue            m_queue;
    private final Stack<CrawlerConsumer>  m_output;

    private int                             m_active;
    private final Map<CharArrayReference, HostCrawlInfo>  m_hosts;
    private boolean                         m_isHostFiltered;
    private RateLimit                       m_rateLimit;
    private VisitTime                       m_visitTime;
    private final ExecutionModel            m_execution;

    private FTLanguage                      m_language;

    private boolean                         m_isThrottled;
    private boolean                         m_stopped;
    private boolean                         m_traceOn;
    private long                            m_accumulatedProcessTime;
    private long                            m_numOfUrl;
    private boolean                         m_ignoreSiteMap;
    private boolean                         m_forceRecrawl;

    private Signaller                       m_signaller;

    private long                            m_unjournaledCounter;
	private Credentials						m_credentials;

    //=============================================
    // Constructors
    //=============================================

    /**
     * Simple forwarding ctor.
     */
    public Crawler(XQueryEngine engine, Journal journal)
    {
        this(engine, journal, new DistinctList(), SynchronousExecutionModel.getInstance(), null);
    }

    /**
     * Simple forwarding ctor.
     */
    public Crawler(XQueryEngine engine, Journal journal, ExecutionModel execution)
    {
        this(engine, journal, new DistinctList(), execution, null);
    }

    /**
     * Simple forwarding ctor.
     */
    public Crawler(XQueryEngine engine, Journal journal, CrawlerQueue queue)
	{
        this(engine, journal, queue, SynchronousExecutionModel.getInstance(), null);
	}

    /**
     * Ctor.
     */
    public Crawler(XQueryEngine engine, Journal journal, CrawlerQueue queue, ExecutionModel execution, Credentials credentials)
    {
        m_engine    = engine;
        // In the asynchronous model, the journal and the queue are shared by consumer threads, so
        // both are wrapped in synchronized versions.
        m_journal   = execution.isAsynchronous()?new SynchronizedJournal(journal):journal;
        m_execution = execution;
        m_language  = English.getInstance();
        m_log       = m_engine.getInternalContext().getLog();
        m_stopped   = false;
        m_traceOn   = false;

        m_ignoreSiteMap = false;
        m_forceRecrawl = false;
        m_signaller = new Signaller();
		m_credentials = credentials;

        // Exposes the credentials under the external name "credentials" only when they are
        // non-empty. Any other name, or empty credentials, falls through to the base runtime.
        m_runtime   = new CrawlerRuntime(m_engine) {
			public Object getExternalObject(String name) throws TLException {
				if (name.equals("credentials")) {
					if (m_credentials != null  && !m_credentials.isEmpty()) {
						return m_credentials;
					}else {
						return super.getExternalObject(name);
					}
				}
				return super.getExternalObject(name);
			}
		};

		// With credentials present, the runtime is wrapped so HTTP redirects are followed. The
		// robots parser below is built afterwards, so it gets the wrapped runtime.
		if(m_credentials!=null && !m_credentials.isEmpty()) {
			m_runtime = new MutableQueryRuntime(m_runtime);
			((MutableQueryRuntime) m_runtime).setOption(HTTPEngine.HTTP_FOLLOW_REDIRECTS, XSBoolean.TRUE);
		}

		m_robotsParser = new RobotsParser(m_runtime, this);
        m_robots   = new HashSet<CharArrayReference>();

        m_queue    = execution.isAsynchronous()?new SynchronizedCrawlerQueue(queue):queue;
        m_hosts    = new HashMap<CharArrayReference, HostCrawlInfo>();
        m_output   = new Stack<CrawlerConsumer>();

        m_unjournaledCounter = 0;
    }

    public void sitemap(CrawlerLink source, CharArrayReference reference, int line)
    {
    	// Sitemap entries from robots files are enqueued at depth 0, under the group of the link
    	// whose robots file listed them.
    	if(!m_ignoreSiteMap) {
	        Hyperlink link = new Hyperlink(prefixWebUrl(reference.copy(true), source.getGroupId()));
	        enqueue(source, link, 0);
    	}
    }


    public void allow(HostCrawlInfo info, CharArrayReference reference, int line)
    {
        // Robots allow and disallow rules go to the exclusion filter of the host being parsed.
        info.getExclusionFilter().allow(reference, line);
    }


    public void disallow(HostCrawlInfo info, CharArrayReference reference, int line)
    {
        info.getExclusionFilter().disallow(reference, line);
    }


    public void delay(int interval, int line)
    {
        // One request per interval seconds, with a time-of-day window covering the whole day (0 to
        // 86,400,000 ms). Example: interval 5 gives one request per 5000 ms. The multiply is
        // done in long, so large intervals do not overflow int.
        requestRate(1, interval * 1000L, 0L, RateLimit.MIDNIGHT, line);
    }


    public int getQueueSize()
    {
        return m_queue.size();
    }


    public final long getUnjournaledCount()
    {
        return m_unjournaledCounter;
    }


    public final int getTaskCount()
    {
        return m_active;
    }


    /**
     * Parametrize the crawler with a request rate.
     *
     * @param maxCount  the cardinality of the rate limit scale (logical use: 1 or 2).
     * @param units     the units of time of the rate limit scale (logical ms, s, m, h, d)
     * @param start     the start of the optional time-of-day filter, or 0 if not defined.
     * @param end       the end of the optional time-of-day filter, or 0 if not defined.
     */
    public void requestRate(int maxCount, long units, long start, long end, int line)
    {
        RateLimit rate = new RateLimit(
                maxCount, units, start, end);

        // Later limits are combined with earlier ones through chain rather than replacing them.
        // Only processRoots resets the limit to null.
        if(m_rateLimit == null)
            m_rateLimit = rate;
        else
            m_rateLimit = m_rateLimit.chain(rate);
    }


    /**
     * Parametrize the crawler with a preferred visiting window.
     *
     * @param start     the start time offset.
     * @param duration  the duration of the visit window.
     */
    public void visitTime(long start, long duration, int line)
    {
        // The window ends at start + duration. Example: start 3600000 and duration 7200000 give
        // 3600000 to 10800000.
        VisitTime time = new VisitTime(
                start, start + duration);

        // Windows are chained in the same way as rate limits, and only processRoots resets them.
        if(m_visitTime == null)
            m_visitTime = time;
        else
            m_visitTime = m_visitTime.chain(time);
    }

    /**
     * Query the Crawler to determine if a forced recrawl is in progress.
     *
     * @return  true if forced recrawl of changed pages is in progress.
     * false if skipped pages will not be reindexed.
     */
    public boolean isForceRecrawl()
    {
        return m_forceRecrawl;
    }


    /**
     * Returns a Signaller that can be used for intra-thread communication and
     * notification of pending events.
     *
     * @return  the singalling object that can notify the crawling threads of
     * pending operations.
     */
    public Signaller getSignaller()
    {
        return m_signaller;
    }

    public void extend(Iterator<CrawlBean> roots, int mode, Option... options)
    {
        // While the roots are processed, the borrowed consumer keeps m_active above zero.
        // Concurrent waiters therefore still see the crawl as having outstanding work.
        CrawlerConsumer  consumer = getConsumer();
        processRoots(roots, mode, options);
        free(consumer);
    }

    /**
     * Initialize the crawler search.
     */
    public void begin(Iterator<CrawlBean> roots, FTLanguage language, int mode, Option... options)
    {
        m_robots.clear();
        m_hosts.clear();

        if(language != null)
            m_language = language;

        // Must stay false while roots are processed, because no root host is in m_hosts until its
        // root registers it. It is set true afterwards so that discovered links outside the
        // crawled hosts are dropped in enqueue().
        m_isHostFiltered = false;
        processRoots(roots, mode, options);
        m_isHostFiltered = true;
        try
        {
            m_journal.begin();
        } catch(TLException  e)
        {
            if(m_log.isLoggingEnabledForError())
                m_log.error("[Crawler::begin]: Failed to begin() in journal.", e);
        }
    }

    /**
     * Determine if we must stall at this point and wait for processing to
     * complete to add more links to the queue.
     *
     * @return  true if the queue is empty but there are still active tasks
     * that can create more links. false otherwise.
     */
    public boolean mustWaitForLinks()
    {
        boolean retval;

        // Reads the queue and m_active under the same lock that getConsumer, free and enqueue use,
        // so the two values belong to the same moment.
        synchronized(m_output)
        {
            retval = m_queue.isEmpty() && m_active > 0;
        }

        return retval;
    }


    /**
     * Process the next crawled resource in the queue.
     *
     * @param filter    the crawler filter that will qualify content for full text indexing.
     * @param listener  the full text listener that will handle resource indexing events.
     * @return  true if there was a link to process in the crawler queue.
     * false if the queue is currently empty and there are no running
     * background tasks that could create more links.
     * 
     * @throws ThrottleException    if the crawler has been throttled.
     */
    public boolean next(Filter<CrawlerLink> filter, FullTextListener listener) throws ThrottleException
    {
        CrawlerLink link = null;

        //
        // If we have been throttled, throw a ThrottleException back to the client
        // so that it can stop the crawl operation.
        //
        synchronized(m_execution)
        {
            // Throttling is checked under the execution-model lock that throttle() sets it under.
            if(m_isThrottled)
                throw new ThrottleException();
        }

        while(link == null)
        {
            //
            // Wait until work is ready.
            //
            if(m_queue.isEmpty()) {
                // In the synchronous model nobody else can add links, so an empty queue ends the
                // call at once.
                if(!m_execution.isAsynchronous())
                    break;
                else
                    while(waitForOutstanding() && m_queue.isEmpty());

                if(m_queue.isEmpty())
                    break;
            }

            try
            {
                link = m_queue.dequeue(0L);
            } catch(InterruptedException  e)
            {
                break;
            }

            //
            // Finally, test if the link is permitted to proceed.
            //
            HostCrawlInfo info = getHostCrawlInfo(link);
            link.associate(info);

            // A link the exclusion filter rejects is journaled as skipped, and the loop moves on
            // to the next queued link. The filter argument only decides whether a crawled link is
            // indexed or gets the null listener.
            if(info.getExclusionFilter().accepts(link))
            {
                // Defer server operation to Execution Model
                m_execution.crawl(
                        this, link,
                        filter.accepts(link)?
                                listener:
                                NullFTListener.getInstance());
            }
            else
            {
                try
                {
                    m_journal.skipped(link, info.getExclusionFilter().explain(link));
                } catch(TLException  e)
                {
                    if(m_log.isLoggingEnabledForError())
                        m_log.error("[Crawler::next]: Failed to update journal for skipped link " + link + ".", e);
                }

                link = null;
            }
        }

        return link != null;
    }


    /**
     * Process the next crawled resource in the queue.
     *
     * @return  1 if a link was dispatched, 2 if the next link must be delayed,
     * 0 if no link was available.
     */
    public int next(FullTextListenerFactory factory) throws ThrottleException
    {
        //
        // If we have been throttled, throw a ThrottleException back to the client
        // so that it can stop the crawl operation.
        //
        int result = 1;
        CrawlerLink link = null;

        synchronized(m_execution)
        {
            if(m_isThrottled)
                throw new ThrottleException();
        }

        while( link == null && !m_stopped )
        {
            //
            // Wait until work is ready.
            //
            if(m_queue.isEmpty())
            {
                if(!m_execution.isAsynchronous())
                    break;

                while(waitForOutstanding() && m_queue.isEmpty());

                if(m_queue.isEmpty())
                    break;
            }

            // Fetch the first non-delayed link
            HostCrawlInfo    info = null;
            try
            {
                // Peeks first, so a link that must wait for its host's rate limit stays at the
                // head of the queue. The result 2 then tells the caller to retry later.
                link = m_queue.peek(0L);
                if(link != null)
                {
                    info = getHostCrawlInfo(link);
                    link.associate(info);
                    if(link.isDelayNeeded()) {
                        result = 2;
                        break;
                    }
                    // fetch it
                    m_queue.dequeue(0L);
                }
            } catch(InterruptedException  e)
            {
                break;
            }

            //
            // Finally, test if the link is permitted to proceed.
            //
            if(info != null && !info.getExclusionFilter().accepts(link))
            {
                try
                {
                    m_journal.skipped(link, info.getExclusionFilter().explain(link));
                } catch(TLException  e)
                {
                    if(m_log.isLoggingEnabledForError())
                        m_log.error("[Crawler::next]: Failed to update journal for skipped link " + link + ".", e);
                }

                link = null;
            }
            else
            {
                // Defer server operation to Execution Model
                m_execution.crawl(
                        this, link,
                        factory.create(link, m_journal.getMaxDocumentsToIndex()));
            }
        }
        // Also reached when end() set m_stopped, or on interruption. Both report 0.
        if (link == null)
            result = 0;
        return result;
    }


    /**
     * Process all crawled resources in the queue until no more work is
     * currently available.
     *
     * @param filter    the crawler filter that will qualify content for full text indexing.
     * @param factory   the full text listener factory to create listener that will handle indexing events.
     * 
     */
    public void processAll(Filter<CrawlerLink> filter, FullTextListenerFactory factory) throws ThrottleException
    {
        CrawlerLink link = null;

        // No throttle or stop check is made here. The loop runs until the queue is empty and no
        // task is active. In the synchronous model that happens as soon as the queue drains.
        while(true)
        {
            //
            // Wait until work is ready.
            //
            if(m_queue.isEmpty())
            {
                while(waitForOutstanding() && m_queue.isEmpty());

                if(m_queue.isEmpty())
                    break;
            }

            try
            {
                link = m_queue.dequeue(0L);
            } catch(InterruptedException  e)
            {
                break;
            }

            //
            // Finally, test if the link is permitted to proceed.
            //
            HostCrawlInfo info = getHostCrawlInfo(link);
            link.associate(info);

            if(info.getExclusionFilter().accepts(link))
            {
                // Defer server operation to Execution Model
                m_execution.crawl(
                        this, link,
                        filter.accepts(link)?
                                factory.create(link, m_journal.getMaxDocumentsToIndex()):
                                NullFTListener.getInstance());
            }
            else
            {
                try
                {
                    m_journal.skipped(link, info.getExclusionFilter().explain(link));
                } catch(TLException  e)
                {
                    if(m_log.isLoggingEnabledForError())
                        m_log.error("[Crawler::processAll]: Failed to update journal for skipped link " + link + ".", e);
                }

                link = null;
            }
        }
    }


    public void end()
    {
        // Both the next(FullTextListenerFactory) loop and the loops in process() check this flag
        // and leave early.
        m_stopped = true;
        m_signaller.setStopped(true);
        m_queue.end();
        try
        {
            m_journal.end();
        } catch(TLException  e)
        {
            if(m_log.isLoggingEnabledForError())
                m_log.error("[Crawler::end]: Failed to end() in journal.", e);
        }
        if(m_log.isLoggingEnabledForInfo())
          m_log.info("[Crawler::end]: UnJournaled : " + m_unjournaledCounter);
    }

    public void monitorProcessTimeBegin() 
    {
        m_accumulatedProcessTime = 0;
        m_numOfUrl = 0;
        m_traceOn = true;
    }

    public long monitorProcessTimeEnd() 
    {
        m_traceOn = false;

        if (m_numOfUrl == 0)
           return 0;
        else {
           // Average milliseconds per URL, rounded down. Example: 1203 ms over 4 URLs gives 300.
           // The counters are reset so the next monitoring period starts fresh.
           long ms = (m_accumulatedProcessTime/m_numOfUrl); 
           m_accumulatedProcessTime = 0;
           m_numOfUrl = 0;
           return ms;
        }
    } 

    public final void throttle()
    {
        synchronized(m_execution)
        {
            m_isThrottled = true;
        }
    }


    /**
     * Process a single link of the crawl operation.
     *
     * @param  consumer the local consumer thread of the crawl operation.
     * @param  link     the link to process.
     */
    boolean process(CrawlerConsumer consumer, CrawlerLink link)
    {
        boolean result = false;
        long    startTime = System.currentTimeMillis();
        TLException  error = null;
        boolean    isSkipped = false;
        // Latency writing and calculating CRS score
        long traceTime = 0;
        if (m_traceOn) 
            traceTime = System.currentTimeMillis();

        consumer.associate(link);
        // Links found while this page is consumed are one level deeper than the page.
        consumer.setCrawlDepth(link.getCrawlDepth() + 1);

        try
        {
            //
            // If the Hyperlink is internal, it may result in many scannable files.
            // Otherwise, it denotes a source for resolution.
            //
            if(link.isInternalReference())
            {
                MutableQueryRuntime  runtime = new MutableQueryRuntime(new QueryRuntimeProxy(m_runtime));
                Queriable          queriable;

                //
                // If we have a fragment identifier in our URL, we need to remove it to fetch
                // the resource.
                //
                CharArrayReference    id = link.getURL();
                // Example: "docs/a.xml#sec" is fetched as "docs/a.xml".
                int        index = link.getURL().indexOf('#');

                //
                // Strip the fragment identifier.
                //
                if(index != -1)
                    id = id.getSubSequence(0, index);

                queriable = runtime.getXQueryEngine().getInternalContext().getQueriable(runtime, id);

                if(!queriable.isDocument(runtime))
                {
                    //
                    // Lookup the collection.
                    //
                    InputSequence  sequence = queriable.loadCollection(
                            runtime,
                            LoadOptions.DEFAULT.forContentType(ContentType.AUTO));

                    //
                    // Process all resources in the collection.
                    //
                    int       numberOfLinks = 0;

                    try
                    {
                        sequence.create("", 3, 0, false);
                        sequence.includeMetaNode(0, 0);
                        sequence.start();

                        //
                        // Defer decomposition of the loaded documents.
                        //
                        runtime.setOption(XQueryOptions.DEFER_DECOMPOSITION, XSBoolean.TRUE);

                        //
                        // Enqueue a link for each document in the collection.
                        //
                        XSString  documentURI = new XSString();
						boolean atLeastOnceFound = false;

                        // Every document in the collection is enqueued as its own internal link at
                        // the parent's depth. The loop ends when the sequence runs out or the
                        // crawl is stopped.
                        while(!m_stopped)
                        {
                            documentURI.makeEmpty();

                            try
                            {
                                if(sequence.next())
                                {
									atLeastOnceFound = true;
                                    sequence.getDocumentURI(documentURI);
                                    numberOfLinks++;

                                    //
                                    // Enqueue a hyperlink for the resource.
                                    //
                                    enqueue(
                                            link, new CrawlerLink(documentURI.copy(true), link.getCrawlDepth(), link.getType(), null, null, link.isInternalReference()));
                                }
                                else {
									// Kind of a kludge so there is a journalized report of the collection.
									if(!atLeastOnceFound) {
										try
										{
                                            m_journal.skipped(link, "No documents found for the source.");

										} catch(TLException  e)
										{
											if(m_log.isLoggingEnabledForError())
												m_log.error("[Crawler::process]: Failed to update journal for skipped link " + link + ".", e);
										}
									 }

									break;  // don't loop forever
								}
                            } catch(TLException  e)
                            {
								// This is set on errors too, so a collection whose documents fail
								// is not also journaled as having no documents.
								atLeastOnceFound = true;

								sequence.getDocumentURI(documentURI);
								CrawlerLink  errorLink = link;

								// The error is recorded against the failing document's URI when it
								// differs from the collection link, and the loop continues with
								// the next document.
								if(!link.getURL().equals(documentURI))
								{
									errorLink = new CrawlerLink(link, 0);
									errorLink.setURL(documentURI);
								}

							    m_journal.error(errorLink, startTime, System.currentTimeMillis(), e);

                                if(m_log.isLoggingEnabledForError())
								    m_log.error("[Crawler::process]: Failed to process " + documentURI + ".", e);
                            }
                        }
                    } finally
                    {
                        sequence.end();

                        //
                        // Log the number of links found in the collection.
                        //
                        if(m_log.isLoggingEnabledForInfo())
                            m_log.info("Crawler internal reference [" + link.getURL() + "] found " + numberOfLinks + " links.");
                    }
                }
                else
                {
                    //
                    // Load the document.
                    //
                    InputSequence  sequence = queriable.loadDocument(
                            runtime,
                            LoadOptions.DEFAULT.forContentType(ContentType.AUTO));

                    sequence.create("", 3, 0, false);
                    sequence.includeMetaNode(0, 0);
                    sequence.start();

                    XSString  documentURI = new XSString();

                    try
                    {
                        while(sequence.next() && !m_stopped)
                        {
                            documentURI.makeEmpty();
                            sequence.getDocumentURI(documentURI);

                            XSString  originalContentType = new XSString();

                            sequence.getProperty(
                                    originalContentType,
                                    InputSequenceProperties.ORIGINAL_CONTENT_TYPE);

                            ParserFactory factory = runtime.getXQueryEngine().
                                    getParserFactory(originalContentType);

                            // Binary resources are skipped without a journal entry and are counted
                            // as unjournaled. isSkipped also stops the consumer from being marked
                            // complete.
                            if(factory != null && factory instanceof BinaryParserFactory)
                            {
                                isSkipped = true;

                                if(m_log.isLoggingEnabledForDebug())
                                    m_log.debug("Skipping binary content: " + link);

                                m_unjournaledCounter++;
                                continue;
                            }

                            //
                            // Process the resource under the current link, or under a new
                            // link if its URI differs.
                            //
                            if(link.getURL().equals(documentURI))
                            {
                                processInternalReference(sequence, consumer, link);
                            }
                            else
                            {
                                // A resource under a different URI becomes a non-internal link one
                                // level deeper, with the parent's depth limit.
                                CrawlerLink  resourceLink = new CrawlerLink(documentURI, link.getCrawlDepth() + 1, link.getType(), link.getAnnotation(), link.getGroupId(), false);
                                resourceLink.setCrawlDepthLimit(link.getCrawlDepthLimit());
                                processInternalReference(sequence, consumer, resourceLink);
                            }
                        }
                    } finally
                    {
                        sequence.end();
                    }
                }
            }
            else
            {
                // A null URL or an unknown protocol yields no descriptor. The link is then logged
                // and skipped without a journal entry.
                StreamDescriptor    descriptor = getStreamDescriptor(link.getParsedURL());

                try
                {
                    if(descriptor != null)
                    {
                        CrawlerOutputSequenceDecorator  decorator = new CrawlerOutputSequenceDecorator(consumer);

                        decorator.setGroupId(link.getGroupId());
                        decorator.setAnnotation(link.getAnnotation());
                        //
                        // Read and process the stream immediately.
                        //
                        readByStream(link, descriptor, decorator, consumer);
                        result = true;
                    }
                    else
                    {
                        if(m_log.isLoggingEnabledForError())
                            m_log.error("[Crawler::process]: Failed to resolve StreamDescriptor " +
                                    " for " + link + ".");

                        isSkipped = true;
                    }
                } catch(SkipPageException  e)
                {
                    //
                    // Log a skipped journal entry.
                    //
                    isSkipped = true;
                    try
                    {
                        m_journal.skipped(link, e.getMessage());
                    } catch(TLException  e2)
                    {
                        if(m_log.isLoggingEnabledForError())
                            m_log.error("[Crawler::process]: Failed to update journal for skipped link " + link + ".", e2);
                    }
                } catch(TLException  e)
                {
                    // Only path-not-found is journaled as a skipped page. Any other failure goes
                    // to the outer handler and becomes a journal error.
                    if(!e.getCode().equals(InputUtility.PATH_NOT_FOUND_EXCEPTION))
                        throw e;
                    result = true;
                    try
                    {
                        m_journal.skipped(link, "Page not found.");
                    } catch(TLException  e2)
                    {
                        if(m_log.isLoggingEnabledForError())
                            m_log.error("[Crawler::process]: Failed to update journal for skipped link " + link + ".", e2);
                    }
                    isSkipped = true;
                }
            }
        } catch(TLException  e)
        {
            error = e;
            isSkipped = true;

            if(m_log.isLoggingEnabledForError())
                m_log.error("[Crawler::process]: Failed to process " + link + ".", e);
        } finally
        {
            // The consumer is marked complete only for pages that were actually consumed.
            if(!isSkipped)
                DynamicUtility.safeSetComplete(consumer);
        }

        //
        // Generate an error log entry if we failed to process the page.
        //
        try
        {
            if(error != null)
            {
                m_journal.error(link, startTime, System.currentTimeMillis(), error);
                 m_log.info("Page processing error.", error);

            }
        } catch(TLException  e)
        {
            if(m_log.isLoggingEnabledForError())
                m_log.error("[Crawler::]process: Failed to update journal for " + link + ".", e);
        }
    
        if (m_traceOn) {
            // Only URLs whose processing started while tracing was on are counted.
            if (traceTime > 0) {
                m_accumulatedProcessTime += (System.currentTimeMillis() - traceTime);
                m_numOfUrl++;
            }
        }
    
        // True only on the stream path when a descriptor existed or the page was not found.
        // Internal references always return false.
        return result;
    }


    /**
     * Process a resource that has a single, fully-qualified URL.
     *
     * @param sequence  the InputSequence to process.
     * @param consumer  the consumer instance.
     * @param link      the link that defines this resource.
     */
    void processInternalReference(
            InputSequence     sequence,
            CrawlerConsumer   consumer,
            CrawlerLink       link) throws TLException
    {
        long  startTime = System.currentTimeMillis();
        long  expires = 0L;
        boolean    isSkipped = false;
        String   reason = null;

        try
        {
            CrawlerOutputSequenceDecorator  decorator = new CrawlerOutputSequenceDecorator(consumer);

            decorator.setGroupId(link.getGroupId());
            decorator.setAnnotation(link.getAnnotation());
            if(!sequence.isEmpty())
            {
                try
                {
                    // Unless a recrawl is forced, the journal decides whether the content changed
                    // enough to store again. When it declines, nothing is journaled and the link
                    // is not counted as skipped.
                    if(isForceRecrawl() || m_journal.include(link, sequence, m_journal.getEntry(link)))
                    {
                        sequence.storeAll(decorator, 0);

                        //
                        // Mark the decorator as complete.
                        //
                        decorator.setComplete();
                        //
                        // Extract information specific to this content from the InputSequence properties.
                        //
                        XSDateTime    lastModifiedString = new XSDateTime();

                        sequence.getProperty(lastModifiedString, InputSequenceProperties.EXPIRES);
                        if(!lastModifiedString.isEmpty())
                            expires = lastModifiedString.getDateTime();

                    // Content that produced nothing to index is journaled as skipped, not
                    // included.
                    if(consumer.isIndexed())
                      m_journal.included(link, sequence, startTime, System.currentTimeMillis(), expires);
                    else
                    {
                       isSkipped = true;
                       reason = " Not indexed due to lack of content";
                    }
                    }
                } catch(TLException  e)
                {
                    m_journal.error(link, startTime, System.currentTimeMillis(), e);

                    if(m_log.isLoggingEnabledForError())
                        m_log.error("[Crawler::processInternalReference]: logged to error journal.", e);
                }
            }
            else
            {
                isSkipped = true;
                reason = "Input sequence is empty";
            }

            if(isSkipped)
            {
                try
                {
                    m_journal.skipped(link, reason);
                } catch(TLException  e2)
                {
                    if(m_log.isLoggingEnabledForError())
                        m_log.error("[Crawler::processInternalReference]: Failed to update journal for skipped link " + link + ".", e2);
                }
            }
        } catch(TLException  e)
        {
            try
            {
                // This catches failures both in preparing the sequence and in the inner error
                // journaling. A second failure is only logged.
                m_journal.error(link, startTime, System.currentTimeMillis(), e);

                if(m_log.isLoggingEnabledForError())
                    m_log.error("[Crawler::processInternalReference]: Error logged to journal.", e);
            } catch(TLException  e2)
            {
                if(m_log.isLoggingEnabledForError())
                    m_log.error("[Crawler::processInternalReference]: Failed to create error journal for link " + link + ".", e2);
            }
        }
    }


    /**
     * Allocate a consumer from the output stack.
     */
    CrawlerConsumer getConsumer()
    {
        synchronized(m_output)
        {
            // Every getConsumer must be paired with free(), because m_active decides when waiters
            // stop waiting for new links. Consumers are reused from the stack, and a new one is
            // built only when the stack is empty.
            m_active++;

            if(m_output.isEmpty())
            {
                try
                {
                    return new CrawlerConsumer(
                            this, m_runtime, m_language,
                            NullFTListener.getInstance());

                } catch(TLException  e)
                {
                    return null;
                }
            }

            return m_output.pop();
        }
    }


    /**
     * Free a consumer and return it to the output stack.
     */
    void free(CrawlerConsumer consumer)
    {
        synchronized(m_output)
        {
            m_active--;
            // Wakes threads in waitForOutstanding so they recheck m_active and the queue.
            m_output.notifyAll();
            m_output.push(consumer);
        }
    }


	/**
     * Enqueue a URL.
     *
     * @return  the CrawlerLink constructed.
     */
    final CrawlerLink enqueue(CrawlerLink source, Hyperlink reference, int depth)
	{
        return enqueue(source, new CrawlerLink(reference, depth));
	}


    /**
     * Enqueue a URL.
     *
     * @return  the given CrawlerLink.
     */
    final CrawlerLink enqueue(CrawlerLink source, CrawlerLink link)
	{
        long    startTime = System.currentTimeMillis();

	 // Links inherit the group id and annotation of the link that found them. Roots have no source
	 // and keep their own.
	 if(source != null){
       	   link.setGroupId(source.getGroupId());
       	   link.setAnnotation(source.getAnnotation());
        }

        //
        // We cannot enqueue URL's with frame targets.
        //
        if(!link.hasFrameTarget())
        {
            link.setOrigin(source);
            // Only add links that are lower than the crawlDepthLimitS
            if (source != null){
               // A depth limit of -1 means unlimited. Otherwise a link deeper than the source's
               // limit is returned without being enqueued: with limit 2, a depth-3 link is
               // dropped. Links that pass inherit the limit, so it travels down the whole crawl
               // tree.
               if(source.getCrawlDepthLimit()!=CrawlerLink.DEPTH_UNLIMITED
                  && (link.getCrawlDepth() > source.getCrawlDepthLimit()) )
                     return link;
               else
                     link.setCrawlDepthLimit(source.getCrawlDepthLimit());
            }

            try
            {
                //
                // Resolution is performed by the link itself.
                //
                CrawlerLink  resolved = link.realize(m_runtime, null);

                //
                // Continue processing if resolution succeeded.
                //
                URL refUrl = link.getParsedURL();
                // A link whose URL does not parse is keyed under DUMMY_HOST, the same key
                // processRoots uses for roots that do not resolve.
                CharArrayReference  host = refUrl != null?refUrl.getHost():DUMMY_HOST;
                HostCrawlInfo       info = getHost(host);

                // While host filtering is off, a link is enqueued even if no host record exists.
                // It is then associated with a null info.
                if(resolved != null &&
                        host != null &&
                        (!m_isHostFiltered || info != null))
                {
                    link.associate(info);

                    // Waiters on m_output are woken only when the queue accepts the link, so a
                    // blocked next() or processAll() can pick it up.
                    if(m_queue.enqueue(link))
                    {
                        if(m_log.isLoggingEnabledForDebug())
                            m_log.debug("Crawler enqueued " + link + ".");

                        synchronized(m_output)
                        {
                            m_output.notifyAll();
                        }
                    }
                }
            } catch(TLException  e)
            {
                if(m_log.isLoggingEnabledForDebug())
                    m_log.debug("[Crawler::enqueue]: Failed to resolve " + link + ".", e);

                try
                {
                    // A resolution failure is journaled with the same start and end time, so it
                    // shows zero duration.
                    m_journal.error(link, startTime, startTime, e);
                } catch(TLException  e2)
                {
                    if(m_log.isLoggingEnabledForError())
                        m_log.error("Failed to journal error for " + link + ".", e2);
                }
            }
        }

        return link;
	}


    /**
     * Process the crawler roots.
     */
    private void processRoots(Iterator<CrawlBean> roots, int mode, Option... options)
    {
        
        boolean noRobots = false;
        boolean ignoreRoots = false;

        if(options != null)
        {
            for(Option  option: options)
            {
                switch(option)
                {
                    case IGNORE_ROBOTS:
                        noRobots = true;
                        break;
                    // IGNORE_SITEMAP and FORCE_RECRAWL set crawler fields that nothing here
                    // clears, so they stay in effect for later begin() and extend() calls.
                    case IGNORE_ROOTS:
                        ignoreRoots = true;
                        break;
                    case IGNORE_SITEMAP:
                        m_ignoreSiteMap = true;
                        break;
                    case FORCE_RECRAWL:
                        m_forceRecrawl = true;
                        break;
                }
            }
        }

        int counter = 0;    // debugging
        if (noRobots){

            m_log.info("\t\tCrawler:begin() noRobots");

            //
            // Reset the rate limit state for each crawl root.
            //
            while(roots.hasNext()) {
                // Each root starts from an empty rate limit, so one host's limits are not applied
                // to the next host.
                m_rateLimit = null; 
                m_visitTime = null;
                HostCrawlInfo    ri = null;
                CrawlBean        reference = roots.next();

                try
                {
                    URL  rootUrl = new URI(m_runtime, reference.getURL()).resolve(m_runtime);

                    if(reference.getDepth() != 0)  {
                        m_log.info("\t\tCrawler:begin() : " + reference.getURL() + ", depth = " + reference.getDepth());
                    }

                    CrawlerLink    link;
                    CharArrayReference      host = null;

                    if(rootUrl != null)
                    {
                        link = new CrawlerLink(
                                           rootUrl,
                                           prefixWebUrl(rootUrl.asString(), reference.getGroupID()),
                                           0, FTQualityModel.Type.SITE_LINK, reference.getAnnotation(), reference.getGroupID());
                        host = link.getParsedURL().getHost();
                    } else {
                        // A root that does not resolve to a URL becomes an internal reference
                        // (last argument true), so process() loads it through the query engine
                        // instead of a protocol stream.
                        link =
                            new CrawlerLink(reference.getURL(), 0, FTQualityModel.Type.SITE_LINK, reference.getAnnotation(), reference.getGroupID(), true);
                        host = DUMMY_HOST;
                    }

                    link.setCrawlDepthLimit(reference.getDepth());

                    if(host != null)
                    {
                        ri = getHost(host);

                        if(ri == null)
                            m_hosts.put(host.copy(true), ri = new HostCrawlInfo());

                        // Apply this root's rate limit restrictions to the host.
                        if(mode > 0)
                            delay(mode, 0);
                        // When only a visit window was given, a default RateLimit is created so
                        // the window has a limit to constrain.
                        if(m_rateLimit == null && m_visitTime != null)
                            m_rateLimit = new RateLimit(1000, 1L);

                        if(m_rateLimit != null)
                            ri.limit(m_rateLimit.constrain(m_visitTime));
                    }

                    // The host is known by now, so the root passes the host filter of extend().
                    enqueue(null, link);
                    counter++;

                } catch(TLException  e)
                {
                    if(m_log.isLoggingEnabledForError())
                        m_log.error("[Crawler::processRoots]: Resolution failure on crawl root - " + reference + ".", e);
                }
            }
        }
        else {
            //
            // Reset the rate limit state once for all crawl roots.
            //
            m_log.info("\t\tCrawler:begin() Robots");
            // In this branch the rate state is reset once, so delays chained from robots files and
            // from mode build up across all roots. The noRobots branch resets them for every root.
            m_rateLimit = null; 
            m_visitTime = null;

            while(roots.hasNext()) {
                HostCrawlInfo    ri = null;
                CrawlBean        reference = roots.next();

                try
                {
                    URL  rootUrl = new URI(m_runtime, reference.getURL()).resolve(m_runtime);

                    if(reference.getDepth() != 0)  {
                        m_log.info("\t\tCrawler:begin(else) : " + reference.getURL() + ", depth = " + reference.getDepth());
                    }
    
                    CrawlerLink    link;
                    CharArrayReference      host = null;
                    Boolean   allowed = false;

                    if(rootUrl != null)
                    {
                        link = new CrawlerLink(
                                           rootUrl,
                                           prefixWebUrl(rootUrl.asString(), reference.getGroupID()),
                                           0, FTQualityModel.Type.SITE_LINK, reference.getAnnotation(), reference.getGroupID());
                        host = link.getParsedURL().getHost();
                    }
                    else
                    {
                        link =
                            new CrawlerLink(reference.getURL(), 0, FTQualityModel.Type.SITE_LINK, reference.getAnnotation(), reference.getGroupID(), true);
                        host = DUMMY_HOST;
                    }

                    //
                    // Process the robots.txt file, if applicable.
                    //
                    if(host != null) {
                        ri = m_hosts.get(host);
        
                        if(ri == null)
                            m_hosts.put(host.copy(true), ri = new HostCrawlInfo());
                    }

                    // IMPORTANT!!!!!!!!!!!!
                    // Need to set crawl depth limit before processing the robots file
                    link.setCrawlDepthLimit(reference.getDepth());

                    if(rootUrl != null)
                    {
                        // doCustomRobots returns true, false or null, and only null falls back to
                        // the online robots.txt. A false result, meaning the custom file for this
                        // host was already checked, skips the online fetch too.
                        allowed = doCustomRobots(link, ri);
                        if(allowed == null) {
                            allowed = doRobots(link, ri);
                        }
                    }

                    // The host rate limit is applied and IGNORE_ROOTS is honoured only when a
                    // robots file was parsed for this root. In every other case, including an
                    // unresolved root, the root is enqueued without limits.
                    if( allowed != null && allowed) {
                        // Apply this root's rate limit restrictions to the host.
                        if(host != null) {
                            if(mode > 0)
                                delay(mode, 0);
                            if(m_rateLimit == null && m_visitTime != null)
                                m_rateLimit = new RateLimit(1000, 1L);

                            if(m_rateLimit != null)
                                ri.limit(m_rateLimit.constrain(m_visitTime));
                        }

                        if(!ignoreRoots) {
                            enqueue(null, link);
                            counter++;
                        }
                    } else {
                        enqueue(null, link);
                        counter++;
                    }
                } catch(TLException  e)
                {
                    if(m_log.isLoggingEnabledForError())
                        m_log.error("[Crawler::processRoots]: Resolution failure on crawl root - " + reference + ".", e);
                }
            }
        }
        m_log.info("\t\tCrawler:begin() enqueue() counter: " + counter);
    }


    /////////////////////////////////////////////////////////////////////////
    // Private helpers
    /////////////////////////////////////////////////////////////////////////

	/**
     * Process the given StreamDescriptor.
     *
     * @param  link           the link that defines this resource.
     * @param  descriptor     the stream descriptor.
     * @param  sequence       the output sequence that accepts document content.
     * @param  consumer       the consumer thread that will process the stream.
     * @return  -1 if the journal excluded the resource; otherwise its expiry
     * time, or 0 if none is known.
     */
	private long readByStream(
	        CrawlerLink        link,
            StreamDescriptor   descriptor,
            OutputSequence     sequence,
            CrawlerConsumer    consumer) throws TLException
	{
        assert descriptor != null;
        assert sequence != null;

		InputStream  stream     = null;
		long    expires = 0L;

		//
		// If we have a collection, we want to enqueue each of the resources it
		// represents. If it's not, process it!
		//
        MutableQueryRuntime  runtime    = new MutableQueryRuntime(m_runtime);
		boolean     collection = descriptor.isCollection(runtime);
		long        startTime  = System.currentTimeMillis();

		// Pass the journaled ETag and last crawl time along with the request.
        JournalEntry  entry = m_journal.getEntry(link);
        // The journaled ETag and last crawl time turn the fetch into a conditional request. With
        // no journal entry, or a forced recrawl, the last crawl time passed below is 0.
        CharString      ETag = ((entry != null) && (entry.getETag() != null) ) ? new CharString(entry.getETag()) : null;

		if( collection ) {
			// For a collection, each document stream is only used to learn its URL. The previous
			// stream is closed before the next is fetched, and each URL is enqueued at depth 0.
			// The loop ends when getStream returns null.
			do
			{
				//
				// Close the stream if one currently exists.
				//
				if(stream != null)
					descriptor.close(stream);

				//
				// Is there another document to read?
				//
    			stream = descriptor.getStream(runtime);

	    		if(stream != null)
				{
					enqueue(
                            link,
                            new CrawlerLink(
                                    descriptor.getDocumentURL(),
                                    prefixWebUrl(descriptor.getDocumentURL().asString(), link.getGroupId()),
                                    0,
                                    null,
                                    null, null));
				}
			}
			// Close the stream and fetch the next document.
			while(stream != null);
		} else {
			try
			{
            	// Sends the group id as the HTTP origin option on this request's private runtime
            	// copy. The shared m_runtime is not changed.
            	runtime.setOption(HTTPEngine.HTTP_ORIGIN, link.getGroupId());

                long  lastCrawled = entry!=null && !isForceRecrawl() ? entry.getLastCrawled():0;
                stream = descriptor.getStream(runtime, lastCrawled, ETag);

				if(stream == null && lastCrawled != 0)
					throw new SkipPageException("Page unchanged.");
				if(stream == null )
					throw QueryIOException.uriNotLoaded(null, descriptor.getDocumentURI().toString());

				//
				// We use a CompositeParser to automatically identify the content type
				// from the stream reference.
				//
                CharArrayReference         documentId = descriptor.getDocumentURI();
                CompositeParser  composite = (CompositeParser)AutoParserFactory.getInstance().newParser(
                        runtime, documentId, ContentType.AUTO);
                XSString               contentType = new XSString();
                StreamingParserOptions  options = StreamingParserOptions.newInstance(
                        null, descriptor.isRandomAccessCapable());

				//
				// Get and process the first sequence.
				//
				if(composite.next(runtime, documentId, stream, descriptor, options, true))
				{
					composite.getProperty(contentType, InputSequenceProperties.ORIGINAL_CONTENT_TYPE);

					// An empty or binary content type skips the page before the journal is asked
					// about it.
					if(contentType.isEmpty() || contentType.equals(ContentType.BINARY))
						throw new SkipPageException("Skipping binary content.");
					else
						if(!isForceRecrawl() && !m_journal.include(link, descriptor, entry))
					{
						// -1 tells the caller the journal excluded the resource. Nothing is parsed
						// or journaled for it, and the stream is still closed in finally.
						expires = -1;
					}
					else
					{
						do
						{
							// Reset for every parsed sequence, so each included or skipped entry
							// records only the time spent on that sequence.
							startTime = System.currentTimeMillis();
							//
							// Parse the next sequence.
							//
							composite.parseNext(runtime, documentId, sequence, stream, descriptor, options);

							//
							// We must initialize this value before any error condition occurs!
							//
							CrawlerLink  sequenceLink = link;

							if(!removeWebProtocol(link.getURL()).equals(composite.getDocumentURI()))
							{
								sequenceLink = new CrawlerLink(
										prefixWebUrl(composite.getDocumentURI(), link.getGroupId()),
										link.getCrawlDepth() + 1,
										link.getType(),
										link.getAnnotation(),
										link.getGroupId(),
										false);

                                sequenceLink.setCrawlDepthLimit(link.getCrawlDepthLimit());
							}

                            if(!consumer.isIndexed())
                            {
								try
		                        {
			                        m_journal.skipped(sequenceLink, "Not indexed due to lack of content.");

                                } catch(TLException  e)
                                {
	                                if(m_log.isLoggingEnabledForError())
		                                m_log.error("[Crawler::process]: Failed to update journal for skipped link " + link + ".", e);
		                        }
                            }
							else
								m_journal.included(
										sequenceLink, descriptor,
										startTime, System.currentTimeMillis(), expires);
						} while(composite.next(runtime, documentId, stream, descriptor, options, false));

						//
						// If the resource was redirected, record the final URL and
						// inhibit it in the queue.
						//
						CharArrayReference   href = removeWebProtocol(link.getURL());
                        CharArrayReference href_final = descriptor.getDocumentURI();
						// href is the stripped link URL and href_final is the URI the descriptor
						// ended on. When they differ, the link is rewritten to the final URL with
						// the group prefix before it is handed to inhibit.
						if(href_final != null && !href.equals(href_final))
						{
                            link.setURL(prefixWebUrl(href_final, link.getGroupId()));
                            m_queue.inhibit(link);
						}

                        //
                        // Extract information specific to this content from the InputSequence properties.
                        //
                        XSDateTime    lastModifiedString = new XSDateTime();

                        descriptor.getProperty(lastModifiedString, InputSequenceProperties.EXPIRES);
                        if(!lastModifiedString.isEmpty())
                            expires = lastModifiedString.getDateTime();
					}
				}
			} catch(TLException  e)
			{
				//
				// If the exception detects a redirection, include it in the input queue.
				//
				if(e.getCode().equals("xq-dynamic-40202") )
				{
					// The second exception argument holds the new location. It is resolved against
					// the base of the link's URL, so relative redirect targets work.
					CharString   newLocation = new CharString(e.getArguments()[1].toString());

                    URL  url = new URI(m_runtime, link.getParsedURL().getBase(), newLocation).resolve(m_runtime);

					if(url != null)
					{
						enqueue(
                                link,
                                new CrawlerLink(url, prefixWebUrl(url.asString(), link.getGroupId()), link.getCrawlDepth(), null, null, null));
					}

					// A redirect is never parsed in place. The target is enqueued at the same
					// depth, and this exception makes process() journal the original as skipped
					// rather than as an error.
					throw new SkipPageException("Redirected URL.");
				}
				else
					throw e;
			} catch(SocketTimeoutException e)
			{
				// This must come before the IOException handler because SocketTimeoutException is
				// a subclass of it. Timeouts are reported with the document URI, while other
				// stream errors are not.
				throw QueryIOException.socketTimeout(e, descriptor.getDocumentURI().toString());
			} catch(IOException  e)
			{
				throw QueryIOException.streamError(e);
			} catch(RuntimeException  e)
			{
				// Rethrown as is so that the catch-all below does not wrap runtime failures in a
				// TLException.
				throw(e);
			} catch(Exception  e)
			{
				throw new TLException(e);
			} finally
			{
				//
				// Close the stream if one currently exists.
				//
				if(stream != null)
					descriptor.close(stream);
			}
		}

		return expires;
	}


    /**
     * Wait until one of the running tasks has completed it's operation.
     *
     * @return  true if there are still active jobs, otherwise false.
     */
    private boolean waitForOutstanding()
    {
        boolean  retval;

        synchronized(m_output)
        {
            //
            // Get the state of the task queue atomically.
            //
            if(m_active > 0)
            {
                try
                {
                    // Woken by free() or by a successful enqueue. An interrupt is ignored, and the
                    // count is read again either way.
                    m_output.wait();
                } catch(InterruptedException  e)
                {

                }
            }

            retval = m_active > 0;
        }

        return retval;
    }


    /**
     * Look for a custom robots.txt file for the crawl in the filesystem directory:
     *     "System::getProperty("java.io.tmpdir") + "/" + hostname + "/robots.txt
     *
     * @param reference the link whose host is checked for a custom robots.txt file.
     * @param info      the host information for the current host.
     * @return true if a custom robots.txt was found and processed; null if no custom
     * robots found; false if it was already looked up
     */
    private Boolean doCustomRobots(CrawlerLink reference, HostCrawlInfo info)
    {
        //
        // If we have a custom robots.txt, use it and don't process an online version
        // since they can disagree
        //
        CharArrayReference     host = reference.getParsedURL().getHost();
        String   tmpDir = java.lang.System.getProperty("java.io.tmpdir");
        // The custom file is looked for at <tmpdir>/<host>/robots.txt. The path goes into
        // m_robots, so each host's file is checked once per begin().
        CharString    customRobots = new CharString (tmpDir + File.separator + host + File.separator + "robots.txt");

        if(!m_robots.contains(customRobots))
        {
            m_robots.add(customRobots);

            // get a reader of the robots
            FileInputStream  stream = null;
            InputStreamReader   reader = null;

           try {
                   stream = new FileInputStream(customRobots.toString());  
                   reader = new InputStreamReader(stream, "ISO-8859-1");

           } catch(FileNotFoundException e) {
                 if(m_log.isLoggingEnabledForDebug())
                     m_log.debug(e.getMessage());

           } catch(UnsupportedEncodingException e)  {
                 if(m_log.isLoggingEnabledForDebug())
                     m_log.debug(e.getMessage());
           }

            if(reader == null) {

                 m_log.info("\t\tNo custom robots.txt found : " + customRobots); 
                 // null lets the caller try the online robots.txt.
                 return null;

            } else {

                m_log.info("\t\tFound custom robots.txt : " + customRobots); 

                // parse the robots
                 try {
                    m_robotsParser.parse(reference, reader, info);
                
                 } catch(IOException  e) {
                    if(m_log.isLoggingEnabledForDebug())
                        m_log.debug("Stream error processing robots.txt.", e);

                 } finally {
                    IO.close(reader);
                 }

                // True even if parsing failed partway: the custom file still takes the place of
                // the online one.
                return true;
            }

        } else {

            return false;

        }
    }

    /**
     * Load the appropriate robots.txt file for the crawl and parse it.
     *
     * @param link  the link whose host robots.txt file should be processed.
     * @param info  the host information for the current host.
     * @return true if parsed; null if already processed or not resolvable;
     * false if it could not be read
     */
    private Boolean doRobots(CrawlerLink link, HostCrawlInfo info)
    {
        //
        // Resolve the URL of the robots.txt document, link.resolve(...)
        //
        URI    uri;

        try
        {
            uri = new URI(m_runtime, link.getParsedURL().asString(), ROBOTS_TXT);
        } catch(TLException  e)
        {
            if(m_log.isLoggingEnabledForDebug())
                m_log.debug("Failed to resolve /robots.txt.", e);

            return null;
        }

        //
        // Robots.txt should only be processed once so we can avoid the overhead of
        // spawning no-op socket reads.
        //
        CharArrayReference   robotsUri = uri.getURI();

        // m_robots holds both custom file paths and robots URIs, so each one is processed at most
        // once until begin() clears the set.
        if(!m_robots.contains(robotsUri))
        {
            m_robots.add(robotsUri.copy(true));

            Reader  reader = null;
            //
            // Get the appropriate reader for the URL, following redirects.
            //
            CharArrayReference    location = uri.getURI();
            // A location met again ends the reads, so a redirect loop leaves the reader null.
            Set<CharArrayReference> visited = new HashSet<CharArrayReference>();

            while(visited.add(location))
            {
                try
                {
                    reader   = InputUtility.read(m_runtime, location, "ISO-8859-1");
                } catch(TLException  e)
                {
                    String  code = e.getCode();

                    if(code.equals("xq-dynamic-40202") )
                    {
                        CharString   newLocation = new CharString(e.getArguments()[1].toString());

                        try
                        {
                            // A redirect target is resolved against the base of the link's URL,
                            // and the read is retried at the new location.
                            location = new URI(m_runtime, link.getParsedURL().getBase(), newLocation).getURI();
                            continue;
                        } catch(TLException  e2)
                        {
                            if(m_log.isLoggingEnabledForDebug())
                                m_log.debug("Failed to resolve URI for redirect of /robots.txt.", e2);
                        }
                    }
                    else
                    {
                        if(m_log.isLoggingEnabledForDebug())
                            m_log.debug("Failed to resolve stream for /robots.txt.", e);
                    }
                }
                break;
            }

            //
            // If we found a reader, parse it and write the output to the crawl queue.
            //
            if(reader != null)
            {
                try
                {
                    m_robotsParser.parse(link, reader, info);
                } catch(IOException  e)
                {
                    if(m_log.isLoggingEnabledForDebug())
                        m_log.debug("Stream error processing robots.txt.", e);

                } finally
                {
                    IO.close(reader);
                }

                return true;
            }

            // false means the robots.txt could not be read, and null means it was already handled
            // or could not be resolved. In both cases processRoots enqueues the root without host
            // limits.
            return false;
        }

        return null;
    }


    /**
     * Get the appropriate stream descriptor for the given protocol.
     *
     * @param  url  the URL reference.
     * @return  the stream descriptor for the given reference.
     */
    private StreamDescriptor getStreamDescriptor(URL  url) throws TLException
    {
        if(url == null) {
           return null;
        }

        StreamDescriptor  retVal = null;

        CharString     protocol = new CharString(url.getProtocol());
        ProtocolHandler   handler = m_engine.getInternalContext().getProtocolHandler(protocol);

        if(handler != null)
            retVal = handler.getStreamDescriptor(m_runtime, url);

        return retVal;
    }


    /**
     * Obtain host information from the crawl information.
     */
    private HostCrawlInfo getHost(CharArrayReference reference)
    {

        if(reference == null)
            return null;

        HostCrawlInfo   info = m_hosts.get(reference);

        if(info == null)
        {
            //
            // We didn't find an exact match for this host so we
            // must determine if its a subhost of our matched root hosts.
            //
            int         dot1 = reference.indexOf('.');
            int         dot2 = dot1 >= 0? reference.indexOf('.', dot1 + 1):-1;
            CharArrayReference  candidate = reference;

            while(info == null && dot2 > 0)
            {
                candidate = candidate.getSubSequence(dot1 + 1, candidate.length());
                info = m_hosts.get(candidate);

                dot1 = candidate.indexOf('.');

                dot2 = dot1 >= 0? candidate.indexOf('.', dot1 + 1):-1;
            }

        }

        if(info == null) {
            //
            // Otherwise, look for a known host that is a subhost of the reference.
            //
            Iterator<CharArrayReference>      iterator = m_hosts.keySet().iterator();
            CharArrayReference         search;
            int               dc = 0;

            // Compute depth of search.
            for ( int ii=0; ii < reference.length(); ii++ ) {
                if ( reference.charAt(ii) == '.' ) {
                    dc++;
                }
            }

            while(iterator.hasNext() && info == null)
            {
                search = iterator.next();
                //
                // To match, the reference must be the rightmost part of the search string.
                // Search from right-hand-side for dc+1 '.'. Compare the substring in an efficient way.
                //
                int ld = 0;
                for( int ii = search.length()-1; ii >= 0; ii-- ) {
                    if ( search.charAt(ii) == '.' ) {
                        ld++;
                        // This is the dot just left of the part that has as many labels as the
                        // reference. The scan stops here whether or not the compare succeeds. When
                        // several keys match, HashMap order decides which one wins.
                        if ((ld - dc) == 1) { 
                            // Found match, now compare substrings.
                            if (reference.equals(search.getSubSequence(ii+1,search.length()))) {
                                info = m_hosts.get(search);
                            }
                            break;
                        }
                    }
                }
                
            }
        }

        return info;
    }


    /**
     * Obtain the host restriction policy for a candidate link.
     */
    private HostCrawlInfo getHostCrawlInfo(CrawlerLink link)
    {
        URL     ref  = link.getParsedURL();

        return getHost(ref != null? ref.getHost():DUMMY_HOST);
    }


    public static CharArrayReference prefixWebUrl(CharArrayReference href, CharArrayReference groupId)
    {
        if(groupId == null || groupId.length() <= 0) {
             return href;
        }
        if ( href ==  null ) {
            return href;
        }
        // Dont prefix href that have the tig: protocol
        if (href.subSequence(0,7).equals("tig:///")) {
            return href;
        }
        if(! href.subSequence(0,WEB_PROTOCOL.length()).equals(WEB_PROTOCOL)) {
            UnsyncStringBuffer  newHref = new UnsyncStringBuffer();

            newHref.append(WEB_PROTOCOL);
            newHref.append(groupId + "/" + href);

            return newHref;

        }

        return href;
    }


    /**
     * String form of the CharArrayReference overload below, with the same rule and the same round
     * trip.
     */
    public static String removeWebProtocol(String href) 
    {
        if (href == null || href.length() <= 0)
        return href;
        String site = new String(href);
        if (site.startsWith(WEB_PROTOCOL.toString())) {
            int toIndex = site.indexOf('/', WEB_PROTOCOL.length());
            if (toIndex > 0) {
                site = site.substring(toIndex+1);
            }
        }
        return site;
    }

    public static CharArrayReference removeWebProtocol(CharArrayReference  href) 
    {
        if ( href == null || href.length() <= 0 )
          return href;
        UnsyncStringBuffer site = new UnsyncStringBuffer();
        site.append(href);
        if(site.startsWith(WEB_PROTOCOL)) {
            int toIndex = site.indexOf('/', WEB_PROTOCOL.length());
            if (toIndex > 0) {
                site = new UnsyncStringBuffer(site.substring(toIndex+1));
            }
        }
        return site;
    }


    /**
     * Options that can be passed to the Crawler besides initial configuration.
     */
    public static enum  Option
    {
        /**
         * Skip robots.txt processing; each root then gets its own fresh rate limit.
         */
        IGNORE_ROBOTS,
        /**
         * Do not enqueue roots whose robots file was parsed; their robots and sitemap links are
         * still used.
         */
        IGNORE_ROOTS,
        /**
         * Drop sitemap entries reported by robots parsing.
         */
        IGNORE_SITEMAP,
        /**
         * Store content even when the journal would exclude it as unchanged.
         */
        FORCE_RECRAWL
    }
}
