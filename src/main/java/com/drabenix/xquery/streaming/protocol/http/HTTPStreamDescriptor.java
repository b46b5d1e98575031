/*
 * Fetches documents over HTTP for the query engine, either as a blocking InputStream (getStream
 * and getDocument) or as a non-blocking channel (getChannel, then loadDocument). Each request is
 * written by hand as HTTP/1.1 text. The code also deals with proxies, cookies, the response cache,
 * 401 challenges, back-off delays and redirects. The descriptor implements HeaderListener and
 * passes itself to the input streams and channel it creates. Its header callbacks fill the
 * response fields that getProperty later reads. m_hasNextBeenCalled limits each instance to one
 * fetch; any later getStream or getChannel call only clears the response fields and returns null.
 */
package com.drabenix.xquery.streaming.protocol.http;

import com.drabenix.error.TLException;
import com.drabenix.error.web.UnauthorizedAuthenticateException;
import com.drabenix.util.ArrayIterator;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.MessageFormat;
import com.drabenix.util.MutableBoolean;
import com.drabenix.util.Pair;
import com.drabenix.util.SimpleIntParser;
import com.drabenix.util.SingletonIterator;
import com.drabenix.util.Strings;
import com.drabenix.util.UnsyncByteBuffer;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.io.Base64Encoder;
import com.drabenix.util.io.IO;
import com.drabenix.util.locale.ResourceBundleFacade;
import com.drabenix.util.log.Log;
import com.drabenix.util.net.Severity;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.PropertyDefinition;
import com.drabenix.xml.types.GeneralDateTimeFormat;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSDateTime;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xquery.ContentType;
import com.drabenix.xquery.DocumentStatus;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryFeatureSupport;
import com.drabenix.xquery.XQueryFeatures;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.common.URI;
import com.drabenix.xquery.common.URL;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.event.Notifications;
import com.drabenix.xquery.event.dataobjects.types.Origin;
import com.drabenix.xquery.io.InputSequenceProperties;
import com.drabenix.xquery.io.QueryIOException;
import com.drabenix.xquery.streaming.AbstractStreamDescriptor;
import com.drabenix.xquery.streaming.StreamDescriptor;
import com.drabenix.xquery.streaming.StreamingUtility;
import com.drabenix.xquery.streaming.nio.SelectableByteChannel;
import com.drabenix.xquery.streaming.nio.SocketChannelAdapter;
import com.drabenix.xquery.streaming.protocol.http.auth.AuthorizationScheme;
import com.drabenix.xquery.streaming.protocol.http.auth.WebAuth;
import com.drabenix.xquery.streaming.protocol.http.auth.WebAuthManager;
import com.drabenix.xquery.streaming.protocol.http.auth.WebCredential;
import com.drabenix.xquery.streaming.protocol.http.post.RawPostData;
import com.drabenix.xquery.streaming.protocol.https.HTTPSProtocolHandler;
import com.drabenix.xquery.streaming.protocol.https.HTTPSStreamDescriptor;
import com.drabenix.xquery.streaming.protocol.https.HTTPSUrl;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import javax.net.SocketFactory;

public class HTTPStreamDescriptor extends AbstractStreamDescriptor implements HeaderListener {
  /**
   * Registered in the static initializer as a string input-sequence property; getProperty answers
   * it with the last ETag header value, compared by identity.
   */
  public static final QName ETAG_PROPERTY;
  public static final QName IF_MODIFIED_SINCE;
  public static final QName LAST_CACHED;
  /**
   * The scheme name that useBasicAuthentication installs as both the authorization scheme and the
   * challenge text.
   */
  public static final CharArrayReference BASIC = new CharString("Basic");

  /**
   * Set by the first getStream or getChannel call. Later calls skip the network and only run
   * refresh, so a caller that wants a second fetch must use newInstance.
   */
  private boolean m_hasNextBeenCalled;

  /**
   * Response fields filled from headers in onHeaderProperty and cleared by refresh before each
   * hop; m_contentType may also be preset for a feed: URI.
   */
  private CharArrayReference m_contentType;
  private CharArrayReference m_charset;
  private XSDateTime m_lastModified;
  private XSDateTime m_expires;
  private CharArrayReference m_contentLanguage;
  /**
   * After refresh, -1 means no Content-Length header has been seen; getProperty reports
   * DOCUMENT_SIZE only when this is zero or more.
   */
  private int m_contentLength;
  private CharArrayReference m_etag;
  /**
   * Cached on the first getDocumentURI call; getStream and getChannel overwrite it with the result
   * of checkStableRedirects, so after redirects it can name the final hop.
   */
  private CharArrayReference m_documentURI;
  /**
   * A proxy given to the constructor; when set it replaces whatever proxy the Browser would choose
   * (see getProxy).
   */
  private Proxy m_proxy;

  /**
   * When true, the request line uses the bare resource even through a proxy, getStream skips
   * cookie gathering, and getChannel throws UnsupportedOperationException.
   */
  private boolean m_isNonHTTP;

  /**
   * Cookies from Set-Cookie headers and redirects. The copy constructor shares this same
   * collection, so a copy made for a retry keeps the cookies gathered so far.
   */
  private Cookies m_cookies;
  /**
   * Looked up lazily from the runtime external object named by COOKIE_MANAGER; it stays null when
   * the runtime has none, and then cookies are neither loaded from it nor stored into it.
   */
  private CookieManager m_cookieManager;
  /**
   * Extra request headers in insertion order, duplicates kept; only doGetRequest writes them,
   * printRequest does not.
   */
  private List<Header> m_requestHeaders;
  /**
   * Set by getStream; each HeaderListener callback is forwarded to it before this descriptor
   * records anything.
   */
  private HeaderListener m_headerListener;
  /**
   * Filled by the cache lookup with the time of the cached copy; getDocument empties it first, so
   * an empty value means the last response did not come from the cache.
   */
  private final XSDateTime m_lastCached = new XSDateTime();

  private CharArrayReference m_wwwAuthenticate;
  /**
   * Preset by useBasicAuthentication; otherwise getDocument chooses a scheme only after the
   * server's first 401 challenge.
   */
  private AuthorizationScheme m_authorization;
  /**
   * The back-offs of this descriptor so far and the last delay, kept across getDocument calls.
   */
  private int m_backOffAttempts;
  private long m_lastBackOff;

  /**
   * The platform's default plain-socket factory, used for every blocking connection.
   */
  private static final SocketFactory FACTORY;

  /**
   * Header names, matched case-insensitively against each response header in onHeaderProperty.
   */
  protected static final CharArrayReference CONTENT_TYPE;
  private static final CharArrayReference LAST_MODIFIED;
  private static final CharArrayReference EXPIRES;
  private static final CharArrayReference CONTENT_LANGUAGE;
  private static final CharArrayReference CONTENT_LENGTH;
  private static final CharArrayReference ETAG;
  private static final String CHARSET = "charset=";
  private static final String SET_COOKIE = "Set-Cookie";
  protected static final String COOKIE_MANAGER = "cookie-manager";
  private static final CharArrayReference UNKNOWN_HOST = new CharString("<unknown>");
  /**
   * Once this many redirects have been followed in one getStream call, each further redirect
   * target plus cookie state is remembered, so that an exact repeat fails instead of looping
   * forever.
   */
  private static final int REDIRECT_LOOP_CHECK = 6;

  /**
   * The properties advertised by getProperties, built in the static initializer; getProperty also
   * answers EXPIRES, which is not in this list.
   */
  private static final PropertyDefinition[] PROPERTY_DEFINITIONS;

  /**
   * After more than this many back-offs on one descriptor, getDocument gives up with
   * docUnavailable instead of sleeping again.
   */
  private static final int MAX_BACKOFF = 10;
  private static final long BACKOFF_INTERVAL = 250L;

  /**
   * Formats If-Modified-Since dates in the JVM default zone; doGetRequest shifts the instant by
   * the raw zone offset so that the printed wall time reads as GMT.
   */
  private static final DateFormat HTTP_DATE;
  /**
   * Raw offset of the default time zone in milliseconds, captured once at class load and passed to
   * XSDateTime.attach.
   */
  private static final int TZ_OFFSET;

  /**
   * Message pattern from the resource bundle; getDocument formats it with a shortened display URL
   * and the last WWW-Authenticate value.
   */
  private static final String WEB_AUTH_FAIL_MSG;
  /**
   * A request whose URI contains this text still fails after repeated 401s, but no notification is
   * sent.
   */
  private static final String ROBOTS_FILE = "robots.txt";

  /**
   * The target of the request. Each public constructor sets it, while the protected no-argument
   * constructor leaves it null until setConnectParameters is called.
   */
  private ConnectParameters m_parameters;

  /**
   * Milliseconds used for both connect and read when the HTTP_TIMEOUT option is absent or
   * negative.
   */
  private static final int DEFAULT_TIMEOUT = 4000;

  /**
   * Leaves m_parameters null; most methods dereference it, so a subclass must call
   * setConnectParameters before use.
   */
  protected HTTPStreamDescriptor() {
  }

  /**
   * Parses the URI into an HTTPUrl; a MalformedURLException becomes a malformed-URI
   * QueryIOException naming the input text.
   */
  public HTTPStreamDescriptor(CharArrayReference argDocumentURI) throws TLException {
    this();
    try {
      this.setConnectParameters(new HTTPUrl(argDocumentURI));
    } catch (MalformedURLException e) {
      throw QueryIOException.malformedUri(e, argDocumentURI.toString());
    }
  }

  public HTTPStreamDescriptor(String s) throws TLException {
    this();
    try {
      this.setConnectParameters(new HTTPUrl(s));
    } catch (MalformedURLException e) {
      throw QueryIOException.malformedUri(e, s);
    }
  }

  /**
   * Goes through setConnectParameters, so a feed: URI presets the RSS content type.
   */
  public HTTPStreamDescriptor(ConnectParameters parameters) {
    this();
    this.setConnectParameters(parameters);
  }

  /**
   * Makes a fresh descriptor for the same target that shares the cookie collection and cookie
   * manager. It does not carry over the response fields, extra headers, listener, proxy or auth
   * state, and m_hasNextBeenCalled starts false so the copy can fetch again.
   */
  public HTTPStreamDescriptor(HTTPStreamDescriptor httpSD) {
    this(httpSD.m_parameters);
    this.m_cookies = httpSD.m_cookies;
    this.m_cookieManager = httpSD.m_cookieManager;
  }

  /**
   * Wraps the URL in a ProxyConnect and sets the fields directly, skipping the feed: content-type
   * check that setConnectParameters does.
   */
  public HTTPStreamDescriptor(URL url, Proxy proxy, boolean isNonHTTP) {
    this();
    this.m_parameters = new ProxyConnect(proxy, url);
    this.m_proxy = proxy;
    this.m_isNonHTTP = isNonHTTP;
  }

  /**
   * Forwards the start of a header block to the caller's listener, if any.
   */
  public void begin() {
    if (this.m_headerListener != null) {
      this.m_headerListener.begin();
    }

  }

  /**
   * The status code is only forwarded; this descriptor does not store it.
   */
  public void onResponseCode(int i) {
    if (this.m_headerListener != null) {
      this.m_headerListener.onResponseCode(i);
    }

  }

  /**
   * Forwards each header first, then records the ones it knows. For Content-Type "text/html;
   * charset=UTF-8" (length 24) the ';' is at 9, so the type is "text/html". The scan skips the
   * space to index 11, so charsetLength = 11 + 8 = 19. No later ';' exists, so nextSemi = 24 and
   * the charset is the span 19..24, "UTF-8".
   */
  public void onHeaderProperty(Header header) {
    if (this.m_headerListener != null) {
      this.m_headerListener.onHeaderProperty(header);
    }

    CharArrayReference property = header.getName();
    if (Strings.equalsIgnoreCase(property, CONTENT_TYPE)) {
      CharArrayReference value = header.getValue();
      int index = value.indexOf(';');
      // No ';' (indexOf gives -1) or a ';' at position 0 means the whole value is the type. Only
      // the first Content-Type is kept, so a type preset for a feed: URI wins.
      if (index <= 0) {
        if (this.m_contentType == null) {
          this.m_contentType = value;
        }
      } else {
        if (this.m_contentType == null) {
          this.m_contentType = value.getSubSequence(0, index);
        }

        int valueLength = value.length();

        // Moves index past the ';' and any whitespace, so it points to where "charset=" would
        // start.
        for (index++; index < valueLength && CharacterClasses.isWhitespace(value.charAt(index));
             ++index) {
          ;
        }

        int charsetLength = index + CHARSET.length();
        if (charsetLength <= valueLength
            && Strings.equalsSubsequence(value, index, charsetLength, CHARSET)) {
          // The search for a following parameter starts one character past the '=' end. For
          // example, a value ending "; charset=x" has no later ';', so the end is the value
          // length.
          int nextSemi = value.indexOf(';', charsetLength + 1);
          if (nextSemi < 0) {
            nextSemi = value.length();
          }

          // Strips surrounding quotes. For charset="utf-8" at the end of a 26-char value, the
          // start moves past the opening quote and nextSemi drops from 26 to 25, giving utf-8.
          if (charsetLength < valueLength && value.charAt(charsetLength) == '"') {
            ++charsetLength;
            if (value.charAt(nextSemi - 1) == '"') {
              --nextSemi;
            }
          }

          // Trims whitespace before the next ';' or the end, never past the start index.
          while (nextSemi > charsetLength
              && CharacterClasses.isWhitespace(value.charAt(nextSemi - 1))) {
            --nextSemi;
          }

          // A '.' directly after "charset=" is skipped and left out of the stored charset.
          if (charsetLength < valueLength && value.charAt(charsetLength) == '.') {
            ++charsetLength;
          }

          this.m_charset = value.getSubSequence(charsetLength, nextSemi);
        }
      }
    } else if (Strings.equalsIgnoreCase(property, LAST_MODIFIED)) {
      // The XSDateTime is created once and refilled; a later Last-Modified header overwrites the
      // earlier one.
      if (this.m_lastModified == null) {
        this.m_lastModified = new XSDateTime();
      }

      GeneralDateTimeFormat.parseRFC822(this.m_lastModified, header.getValue());
    } else if (Strings.equalsIgnoreCase(property, EXPIRES)) {
      if (this.m_expires == null) {
        this.m_expires = new XSDateTime();
      }

      GeneralDateTimeFormat.parseRFC822(this.m_expires, header.getValue());
    } else if (Strings.equalsIgnoreCase(property, CONTENT_LANGUAGE)) {
      this.m_contentLanguage = header.getValue();
    } else if (Strings.equalsIgnoreCase(property, CONTENT_LENGTH)) {
      // A later Content-Length header replaces an earlier one; the parsed value feeds
      // DOCUMENT_SIZE.
      this.m_contentLength = SimpleIntParser.parseInt(header.getValue());
    } else if (Strings.equalsIgnoreCase(property, ETAG)) {
      this.m_etag = header.getValue();
    } else if (Strings.equalsIgnoreCase(property, SET_COOKIE)) {
      // Each Set-Cookie header adds a Cookie built from the raw value. The cookie manager is
      // looked up here so that end can hand the collected cookies to it.
      if (this.m_cookies == null) {
        this.m_cookies = new Cookies();
      }

      this.m_cookies.add(new Cookie(header.getValue()));
      this.initCookieManager(header.getQueryRuntime());
    }

  }

  /**
   * Stores the cookies gathered for this URL in the cookie manager, when both exist, before
   * forwarding the end of the header block.
   */
  public void end() {
    if (this.m_cookies != null && this.m_cookieManager != null) {
      this.m_cookies.addAll(this.m_cookieManager, this.m_parameters);
    }

    if (this.m_headerListener != null) {
      this.m_headerListener.end();
    }

  }

  /**
   * Iterates the fixed definitions built in the static initializer.
   */
  public Iterator<PropertyDefinition> getProperties() {
    return new ArrayIterator(PROPERTY_DEFINITIONS);
  }

  /**
   * The value is emptied first, so a property with no recorded data comes back empty. The date and
   * integer branches cast the value, so the caller must pass an XSDateTime or XSInteger for those
   * properties. Properties not handled here go to the superclass.
   */
  @Override
  public void getProperty(TypedValue value, QName property) throws TLException {
    value.makeEmpty();
    if (property == InputSequenceProperties.ORIGINAL_ENCODING) {
      if (this.m_charset != null) {
        value.attach(this.m_charset);
      }
    } else if (property == InputSequenceProperties.ORIGINAL_CONTENT_TYPE) {
      if (this.m_contentType != null) {
        value.attach(this.m_contentType);
      }
    } else if (property == InputSequenceProperties.LAST_UPDATE_TIME) {
      if (this.m_lastModified != null && !this.m_lastModified.isEmpty()) {
        ((XSDateTime) value).copy(this.m_lastModified);
      }
    } else if (property == InputSequenceProperties.EXPIRES) {
      if (this.m_expires != null && !this.m_expires.isEmpty()) {
        ((XSDateTime) value).copy(this.m_expires);
      }
    } else if (property == InputSequenceProperties.CONTENT_LANGUAGE) {
      if (this.m_contentLanguage != null) {
        value.attach(this.m_contentLanguage);
      }
    } else if (property == InputSequenceProperties.DOCUMENT_SIZE) {
      if (this.m_contentLength >= 0) {
        ((XSInteger) value).attachInteger(this.m_contentLength);
      }
    } else if (property == HTTPStreamDescriptor.ETAG_PROPERTY) {
      if (this.m_etag != null) {
        value.attach(this.m_etag);
      }
    } else if (property == InputSequenceProperties.SELECTABLE_CHANNEL) {
      // Always true: this descriptor can always supply a selectable channel through getChannel.
      value.attach(XSBoolean.TRUE);
    } else if (property == LAST_CACHED) {
      if (value.getTypeId() == BaseAtomicType.XS_DATE_TIME) {
        if (this.m_lastCached.isEmpty()) {
          ((XSDateTime) value).attach(System.currentTimeMillis(), TZ_OFFSET);
        } else {
          ((XSDateTime) value).attach(this.m_lastCached.getDateTime(), TZ_OFFSET);
        }
      }
    } else {
      super.getProperty(value, property);
    }

  }

  /**
   * IF_MODIFIED_SINCE is compared by identity with the registered QName; that feature is fully
   * supported because getStream can send If-Modified-Since and If-None-Match.
   */
  @Override
  public XQueryFeatureSupport isFeatureSupported(QName namespace, QName qname,
      Object options) {
    if (namespace == IF_MODIFIED_SINCE) {
      return XQueryFeatureSupport.FULL_SUPPORT;
    }
    return super.isFeatureSupported(namespace, qname, options);
  }

  /**
   * Every HTTP resource is treated as a document; the runtime argument is not consulted.
   */
  public final boolean isDocument(QueryRuntime runtime) {
    return true;
  }

  public final URL getDocumentURL() {
    return this.m_parameters;
  }

  /**
   * Always the URI the descriptor was built with, unlike getDocumentURI, which can reflect a later
   * redirect target.
   */
  public final CharArrayReference getOriginatingURI() {
    return this.m_parameters.getURI();
  }

  /**
   * Caches the request URI on first use; getStream and getChannel may later replace it with the
   * redirect-aware value from checkStableRedirects.
   */
  public final CharArrayReference getDocumentURI() {
    if (this.m_documentURI == null) {
      this.m_documentURI = this.m_parameters.getURI();
    }

    return this.m_documentURI;
  }

  /**
   * Plain GET with no conditional headers, listener or body.
   */
  public InputStream getStream(QueryRuntime runtime) throws TLException {
    return this.getStream(runtime, null, 0L, false, null, null);
  }

  /**
   * Conditional only when lastModified is non-zero. With lastModified 0, a given eTag is not sent
   * either, because doGetRequest writes both headers only inside its conditional branch.
   */
  public InputStream getStream(QueryRuntime runtime, long lastModified, CharArrayReference eTag)
      throws TLException {
    return this.getStream(runtime, eTag, lastModified, lastModified != 0L, null, null);
  }

  /**
   * Non-blocking path. On the first call it collects cookies into m_cookies, writes the request
   * into a byte buffer with printRequest, and starts a non-blocking connect. Reading is then
   * driven through loadDocument with the caller's SelectionKey. Later calls only refresh and
   * return null.
   */
  public SelectableByteChannel getChannel(QueryRuntime runtime) throws TLException {
    HTTPChannel sca = null;
    if (!this.m_hasNextBeenCalled) {
      this.m_hasNextBeenCalled = true;
      this.refresh();

      try {
        if (this.m_cookies == null) {
          this.m_cookies = new Cookies();
        }

        Browser browser = Browser.getInstance(runtime);
        Cookies cookies = this.m_cookies;
        if (this.m_isNonHTTP) {
          throw new UnsupportedOperationException();
        }

        // Cookies come from the cookie manager and then from the Browser, filtered by appliesTo;
        // all are added to the descriptor's own m_cookies, which the header parser also receives.
        cookies.addAll(this.getCookies(runtime), this.m_parameters);
        Iterator<Cookie> browserCookies = browser.getCookies(runtime, this.m_parameters);

        while (browserCookies.hasNext()) {
          Cookie cookie = browserCookies.next();
          if (cookie.appliesTo(this.m_parameters)) {
            cookies.add(cookie);
          }
        }

        Proxy proxy = this.getProxy(browser, this.m_parameters);
        UnsyncByteBuffer ubb = new UnsyncByteBuffer(1024);
        this.printRequest(runtime, new PrintWriter(ubb), "GET", proxy, this.m_parameters, browser,
            cookies);
        // The buffer filled by printRequest becomes the request bytes the channel sends once
        // connected.
        sca = this.newHTTPChannel(runtime, SocketChannel.open(), ubb
            .asByteBuffer(), new HTTPHeaderParser(runtime, cookies));
        // Blocking mode is turned off before connect, so the connect call does not wait for the
        // connection to finish.
        sca.configureBlocking(false);
        sca.connect(getSocketAddress(this.m_parameters, proxy));
        this.m_documentURI = this.checkStableRedirects(runtime, this.m_parameters.getURI());
      } catch (IOException e) {
        IO.close(sca);
        throw this.handleIOException(e, this.m_parameters.getURI());
      } catch (UnresolvedAddressException e) {
        IO.close(sca);
        throw QueryIOException.unknownHost(this.m_parameters.getHost().toString());
      }
    } else {
      this.refresh();
    }

    return sca;
  }

  /**
   * Requires the channel returned by getChannel, a SocketChannelAdapter, and needs m_cookies to
   * have been created there. A moved response is turned into a StreamRedirectException that
   * carries the descriptor for the next hop.
   */
  public boolean loadDocument(QueryRuntime runtime, SelectableByteChannel channel, SelectionKey key)
      throws IOException, TLException {
    assert channel != null;

    assert channel instanceof SocketChannelAdapter;

    SocketChannelAdapter sca = (SocketChannelAdapter) channel;

    try {
      return sca.loadDocument(runtime, key);
    } catch (ObjectMovedException moved) {
      // Unlike getStream and exists, this path follows redirects unless the option is explicitly
      // false.
      if (XQueryOptions.getBooleanOption(runtime,
          HTTPEngine.HTTP_FOLLOW_REDIRECTS, true)) {
        this.m_cookies.add(moved.getCookies());
        this.initCookieManager(runtime);
        CharArrayReference redirect = moved.getRedirect();
        if (redirect != null) {
          CharArrayReference baseURL = this.m_parameters.getBaseURL();
          if (redirect.length() > 0 && redirect.charAt(0) == '/' && URI.isRelative(redirect)) {
            baseURL = (new UnsyncStringBuffer()).append(this.m_parameters
                .getProtocol()).append("://").append(this.m_parameters.getHost())
                .append(':').append(this.m_parameters.getPort());
          }

          URI uri = new URI(runtime, baseURL, redirect);
          // The protocol is lower-cased so that, for example, "HTTP" still picks the HTTP handler;
          // any protocol other than http or https goes to that protocol's own handler.
          CharArrayReference protocol = Strings.toLowerCase(uri.getProtocol());
          StreamDescriptor rd;
          if (HttpProtocolHandler.getInstance().handles(protocol)) {
            rd = new HTTPStreamDescriptor(uri.getURI());
          } else if (HTTPSProtocolHandler.getInstance().handles(protocol)) {
            rd = new HTTPSStreamDescriptor(uri.getURI());
          } else {
            rd = StreamingUtility.getProtocolHandler(runtime, protocol).getStreamDescriptor(
                runtime, uri.getURI());
          }

          throw new StreamRedirectException(rd);
        } else {
          // A moved response with no Location target retries with a copy of this descriptor, which
          // shares the cookie collection just updated.
          throw new StreamRedirectException(this.newInstance(runtime, true));
        }
      } else {
        throw QueryIOException.objectMoved(this.m_parameters.toString(), moved
            .getRedirect().toString());
      }
    } catch (IOException e) {
      throw handleIOException(e, this.m_parameters.getURI());
    }
  }

  /**
   * Checks existence by running a full getDocument request and closing the stream. Success gives
   * AVAILABLE. A moved response that is not followed, or that leads to a protocol other than http
   * or https, or to a malformed URL, gives DOES_NOT_EXIST. An IOException gives
   * DOCUMENT_NOT_AVAILABLE, while a TLException propagates.
   */
  public DocumentStatus exists(QueryRuntime runtime) throws TLException {
    DocumentStatus ds = DocumentStatus.DOES_NOT_EXIST;
    InputStream is = null;
    ConnectParameters parameters = this.m_parameters;
    Cookies cookies = new Cookies();
    HTTPStreamDescriptor sd = this;
    Browser browser = Browser.getInstance(runtime);
    MutableBoolean fromCache = new MutableBoolean(false);

    // The inner loop repeats only through continue after a followed http or https redirect; every
    // other path reaches a break, so the outer loop runs once.
    while (true) {
      while (is == null) {
        sd.refresh();
        // Cookie-manager cookies are looked up for this descriptor's own URL, then filtered by
        // addAll against the current hop's parameters.
        cookies.addAll(this.getCookies(runtime), parameters);
        Iterator<Cookie> it = Browser.getInstance(runtime).getCookies(runtime, parameters);

        while (it.hasNext()) {
          Cookie cookie = it.next();
          if (cookie.appliesTo(parameters)) {
            cookies.add(cookie);
          }
        }

        try {
          is = sd.getDocument(runtime, browser, parameters, cookies, fromCache, null, 0L, false, null);
          ds = DocumentStatus.AVAILABLE;
        } catch (ObjectMovedException moved) {
          // Redirects are followed here only when the option is explicitly true.
          if (XQueryOptions.getBooleanOption(runtime,
              HTTPEngine.HTTP_FOLLOW_REDIRECTS, false)) {
            try {
              CharArrayReference redirect = moved.getRedirect();
              CharArrayReference baseURL = parameters.getBaseURL();
              if (redirect.length() > 0 && redirect.charAt(0) == '/' && URI.isRelative(redirect)) {
                baseURL = (new UnsyncStringBuffer()).append(parameters
                    .getProtocol()).append("://").append(parameters.getHost())
                    .append(':').append(parameters.getPort());
              }

              URI uri = new URI(
                  runtime, baseURL, redirect);
              CharArrayReference protocol = uri.getProtocol();
              // Cookies set by the moved response are kept for the next hop.
              cookies.add(moved.getCookies());
              if (HttpProtocolHandler.getInstance().handles(protocol)) {
                parameters = new HTTPUrl(uri.getURI());
                sd = new HTTPStreamDescriptor(parameters);
                continue;
              }

              if (HTTPSProtocolHandler.getInstance().handles(protocol)) {
                parameters = new HTTPSUrl(uri.getURI());
                sd = new HTTPSStreamDescriptor(parameters);
                continue;
              }

              ds = DocumentStatus.DOES_NOT_EXIST;
            } catch (MalformedURLException e) {
              ds = DocumentStatus.DOES_NOT_EXIST;
            }
          } else {
            ds = DocumentStatus.DOES_NOT_EXIST;
          }
        } catch (IOException e) {
          ds = DocumentStatus.DOCUMENT_NOT_AVAILABLE;
        }
        break;
      }

      // The body is never read; the stream is closed, and a close failure does not change the
      // status.
      if (is != null) {
        try {
          is.close();
          break;
        } catch (IOException e) {
          break;
        }
      }
      break;
    }

    return ds;
  }

  public void close(InputStream is) {
    IO.close(is);
  }

  /**
   * The transformable flag is ignored; the copy shares cookies but starts unfetched.
   */
  public StreamDescriptor newInstance(QueryRuntime runtime, boolean transformable) {
    return new HTTPStreamDescriptor(this);
  }

  public void targetDocument(QueryRuntime qr, CharArrayReference uri) throws TLException {
  }

  public final InputStream getStream(QueryRuntime runtime,
      HeaderListener headerListener) throws TLException {
    return this
        .getStream(runtime, null, 0L, false, headerListener, null);
  }

  public final InputStream getStream(QueryRuntime runtime,
      HeaderListener headerListener, InputStream stream) throws TLException {
    // Passing a stream turns the request into a POST, with the stream wrapped as raw body data.
    return this.getStream(runtime, null, 0L, false, headerListener, new RawPostData(stream));
  }

  public final InputStream getStream(QueryRuntime runtime,
      HeaderListener headerListener, PostData post) throws TLException {
    return this.getStream(runtime, null, 0L, false, headerListener, post);
  }

  public final void addHeader(QueryRuntime runtime, String name, String value) {
    this.addHeader(runtime, new CharString(name), new CharString(value));
  }

  /**
   * Headers are appended only by the blocking request path (doGetRequest) and are written as
   * name:value with no space after the colon.
   */
  public final void addHeader(QueryRuntime runtime, CharArrayReference name,
      CharArrayReference value) {
    if (this.m_requestHeaders == null) {
      this.m_requestHeaders = new ArrayList<Header>();
    }

    this.m_requestHeaders.add(new HeaderImpl(runtime, name, value));
  }

  public static URI resolve(QueryRuntime runtime, CharArrayReference documentUri,
      CharArrayReference resourceUri) throws TLException {
    CharArrayReference base = documentUri;
    if (resourceUri.length() > 0 && resourceUri.charAt(0) == '/' && URI.isRelative(resourceUri)) {
      int firstColon = base.indexOf(':');
      base = base.getSubSequence(0, base.indexOf('/', firstColon + 3));
    }

    return new URI(runtime, base, resourceUri);
  }

  public static SocketFactory getSocketFactory() {
    return FACTORY;
  }

  /**
   * Preselects Basic so that the first request already carries credentials instead of waiting for
   * a 401 challenge.
   */
  public final void useBasicAuthentication() {
    this.m_authorization = AuthorizationScheme.getInstance(BASIC);
    this.m_wwwAuthenticate = BASIC;
  }

  /**
   * doGetRequest uses this to leave the port out of the Host header when it is the default.
   */
  protected boolean isDefaultPort(int port) {
    return port == HTTPUrl.DEFAULT_PORT;
  }

  /**
   * Factory hook for the channel used by getChannel; it receives the prepared request bytes and
   * the header parser.
   */
  protected HTTPChannel newHTTPChannel(QueryRuntime runtime, SocketChannel sc, ByteBuffer requestBuf,
      HTTPHeaderParser headerParser) throws IOException, TLException {
    return new HTTPChannel(this, sc, requestBuf, headerParser);
  }

  protected void printRequest(QueryRuntime runtime, PrintWriter out, String method,
      Proxy proxy, ConnectParameters parameters, Browser browser, Cookies allCookies)
      throws IOException {
    out.print(method);
    out.print(' ');
    if (proxy != null && !this.useRelativeResourceRequest()) {
      out.print(parameters.getProtocol());
      out.print("://");
      print(out, parameters.getHost());
      out.print(':');
      out.print(parameters.getPort());
    }

    encode(out, parameters.getResource());
    out.print(' ');
    out.print("HTTP/1.1\r\n");
    out.print("Accept: */*\r\n");
    out.print("Accept-Language: en-us\r\n");
    // The response may arrive gzip-compressed, so whatever reads it has to accept that encoding.
    out.print("Accept-Encoding: gzip\r\n");
    if (proxy != null) {
      out.print("Proxy-Connection: keep-alive\r\n");
      if (proxy.isAuthorized()) {
        out.print("Proxy-Authorization: " + proxy.getAuthorization() + '\r' + '\n');
      }
    }

    out.print("Connection: Keep-Alive\r\nUA-CPU: x86\r\nUser-Agent: ");
    print(out, browser.getUserAgent(runtime));
    out.print("\r\n");
    // The option value is Base64-encoded as a whole into a Basic Authorization header.
    CharArrayReference a = runtime.getOption(HTTPEngine.HTTP_AUTHORIZATION);
    if (a != null) {
      printAuthorization(out, a);
    }

    out.print("Host: ");
    print(out, parameters.getHost());
    int port = parameters.getPort();
    if (proxy != null && port != HTTPUrl.DEFAULT_PORT) {
      out.print(':');
      out.print(port);
    }

    if (allCookies != null) {
      allCookies.print(out, parameters);
    }

    // Ends the last header line and adds the blank line that closes the header block; flush pushes
    // the text into the byte buffer.
    out.print("\r\n\r\n");
    out.flush();
  }

  /**
   * Writes the request for the blocking path and returns the given input stream unchanged. After
   * the Host line, each header is written with a leading CRLF rather than a trailing one; the CRLF
   * before the authorization step ends the last header line. The authorization scheme then writes
   * its own headers, and a false result fails as unauthorized access.
   */
  protected InputStream doGetRequest(QueryRuntime runtime, PrintWriter out,
      OutputStream ostream, Proxy proxy, ConnectParameters parameters, Browser browser,
      Cookies allCookies, Socket socket, InputStream input, int timeout,
      CharArrayReference eTag, long ifModifiedSince, boolean conditional,
      AuthorizationScheme authorization, CharArrayReference wwwAuthenticate,
      PostData post) throws IOException, TLException {
    out.print((post != null) ? "POST " : "GET ");
    if (proxy != null && !this.useRelativeResourceRequest()) {
      out.print(parameters.getProtocol());
      out.print("://");
      print(out, parameters.getHost());
      out.print(':');
      out.print(parameters.getPort());
    }

    encode(out, parameters.getResource());
    out.print(' ');
    out.print("HTTP/1.1\r\n");
    out.print("Accept: */*\r\n");
    out.print("Accept-Language: en-us\r\n");
    out.print("Accept-Encoding: gzip\r\n");
    if (proxy != null) {
      out.print("Proxy-Connection: keep-alive\r\n");
      if (proxy.isAuthorized()) {
        out.print("Proxy-Authorization: " + proxy.getAuthorization() + '\r' + '\n');
      }
    }

    out.print("Connection: Keep-Alive\r\nUA-CPU: x86\r\nUser-Agent: ");
    print(out, browser.getUserAgent(runtime));
    out.print("\r\nHost: ");
    print(out, parameters.getHost());
    int port = parameters.getPort();
    // Unlike printRequest, the port is left out only when isDefaultPort says so, whether or not a
    // proxy is used.
    if (!this.isDefaultPort(port)) {
      out.print(':');
      out.print(port);
    }

    // Cookie-manager cookies for this URL are merged into the shared collection before printing,
    // so the collection grows across retries.
    Cookies cookies = this.getCookies(runtime);
    if (allCookies != null) {
      allCookies.addAll(cookies, parameters);
      allCookies.print(out, parameters);
    }

    // A conditional request depends on the time and, when there is one, the ETag.
    if (conditional) {
      if (ifModifiedSince != 0L) {
        out.print("\r\nIf-Modified-Since: ");
        // The instant is shifted by the default zone's raw offset because HTTP_DATE formats in
        // that zone. In a zone at +1 hour, 3,600,000 ms are subtracted, so the printed wall time
        // equals GMT.
        out.print(HTTP_DATE.format(new Date(ifModifiedSince - TimeZone.getDefault().getRawOffset())));
      }

      if (eTag != null) {
        out.print("\r\nIf-None-Match: ");
        // The ETag is written exactly as given, so the caller must supply any quotes the server
        // expects.
        out.write(eTag.getArray(), eTag.getOffset(), eTag.getLength());
      }
    }

    if (this.m_requestHeaders != null) {
      Iterator<Header> ite = this.m_requestHeaders.iterator();

      while (ite.hasNext()) {
        Header header = ite.next();
        out.print("\r\n");
        CharArrayReference name = header.getName();
        CharArrayReference value = header.getValue();
        out.write(name.getArray(), name.getOffset(), name.getLength());
        out.print(':');
        out.write(value.getArray(), value.getOffset(), value.getLength());
      }
    }

    out.print("\r\n");
    if (authorization != null
        && !authorization.authorize(runtime, this.m_parameters, wwwAuthenticate, out)) {
      throw QueryIOException.unauthorizedAccess(null, parameters.toString(),
          authorization.getName(), parameters.getHost().toString());
    }

    // The body is rendered through both the writer and the raw byte stream; on an auth retry
    // getDocument resets it first so it can be sent again.
    if (post != null) {
      post.render(out, ostream);
    }

    // This final CRLF is written after any body and before the single flush that sends the whole
    // request.
    out.print("\r\n");
    out.flush();
    return input;
  }

  /**
   * Only a non-HTTP descriptor asks for the relative request form.
   */
  protected boolean useRelativeResourceRequest() {
    return this.m_isNonHTTP;
  }

  /**
   * Blocking fetch of one hop. It tries the cache first, then connects and sends the request. A
   * 401 is retried with a chosen scheme up to five times, and each failure is turned into a
   * QueryIOException. It returns null after a back-off sleep, so that getStream sends the request
   * again. A redirect is passed on as ObjectMovedException.
   */
  private HTTPInputStream getDocument(QueryRuntime runtime, Browser browser,
      ConnectParameters parameters, Cookies allCookies, MutableBoolean fromCache,
      CharArrayReference eTag, long ifModifiedSince, boolean conditional, PostData post)
      throws ObjectMovedException, TLException {
    Socket socket = null;
    InputStream input = null;
    fromCache.setBooleanValue(false);
    Log log = runtime.getSystemLog();
    boolean debug = log.isLoggingEnabledForDebug();
    boolean isFaultTolerant = XQueryOptions.getBooleanOption(runtime,
        HTTPEngine.HTTP_RECOVERY, false);
    this.m_lastCached.makeEmpty();
    HTTPCache cache = HTTPEngine.getCache();
    // The cache is consulted only for requests without a body and when the bypass option is not
    // set; a cache read failure is logged and the network is used instead.
    if (cache != null && post == null && !XQueryOptions.getBooleanOption(runtime,
        HTTPEngine.BYPASS_CACHE, false)) {
      try {
        InputStream cached = cache
            .get(runtime, parameters, 10000L, this.m_lastCached);
        if (cached != null) {
          fromCache.setBooleanValue(true);
          return new CachedHTTPInputStream(runtime, cache, this.m_parameters, cached,
              this, allCookies, isFaultTolerant, false);
        }
      } catch (IOException e) {
        if (log.isLoggingEnabledForError()) {
          log.error("HTTPCache get failed.", e);
        }
      }
    }

    PrintWriter out = null;
    try {
      int timeout = XQueryOptions
          .getIntOption(runtime, HTTPEngine.HTTP_TIMEOUT, -1);
      if (timeout < 0) {
        timeout = DEFAULT_TIMEOUT;
      }

      Proxy proxy = this.getProxy(browser, parameters);
      socket = this.newSocket(parameters, proxy, timeout);
      OutputStream outputStream = socket.getOutputStream();
      OutputStream socketOutput = outputStream;
      if (debug) {
        if (proxy != null) {
          log.debug("Proxy " + proxy + " employed for " + this.m_parameters);
        } else {
          log.debug("No proxy employed for " + this.m_parameters);
        }

        // buffer the request so it can be logged before it is sent
        outputStream = new ByteArrayOutputStream();
      }

      BufferedOutputStream bos = new BufferedOutputStream(outputStream);
      out = new PrintWriter(bos);
      AuthorizationScheme authorization = this.m_authorization;
      CharArrayReference wwwAuthenticate = this.m_wwwAuthenticate;
      // socketInput tracks the raw stream for the current socket, so it can be closed when a Basic
      // retry opens a new socket.
      InputStream socketInput = new RawSocketInputStream(socket);
      input = socketInput;
      int authAttempts = 0;

      while (true) {
        try {
          input = this
              .doGetRequest(runtime, out, bos, proxy, parameters, browser, allCookies, socket,
                  socketInput, timeout, eTag, ifModifiedSince, conditional, authorization, wwwAuthenticate, post);
          if (debug) {
            log.debug("BEGIN REQUEST: " + parameters);
            log.debug(redactCredentials(outputStream.toString()));
            log.debug("END REQUEST");
            ((ByteArrayOutputStream) outputStream).writeTo(socketOutput);
            socketOutput.flush();
          }

          // A network response is wrapped for caching only if the cache is enabled and the request
          // has no authorization, no body and no bypass option; otherwise the plain stream is
          // returned.
          if (cache == null || !cache.isEnabled() || authorization != null || post != null
              || fromCache.getBooleanValue()
              || XQueryOptions.getBooleanOption(runtime, HTTPEngine.BYPASS_CACHE,
              false)) {
            return new HTTPInputStream(runtime, input, this, allCookies, isFaultTolerant);
          }

          return new CachedHTTPInputStream(runtime, cache, parameters, input, this,
              allCookies, isFaultTolerant, true);
        } catch (AuthorizationRequiredException authRequired) {
          // Each 401 carries a fresh challenge. On the fifth, the request gives up with an
          // UnauthorizedAuthenticateException and, unless the URI is a robots file or reporting is
          // switched off, first sends an error notification.
          wwwAuthenticate = authRequired.getWWWAuthenticate();
          ++authAttempts;
          if (authAttempts == 5) {
            if (!parameters.getURI().toString().contains(ROBOTS_FILE)
                && !XQueryOptions.getBooleanOption(runtime,
                HTTPEngine.SKIP_REPORTING_EVENT, false)) {
              sendNotify(runtime, parameters, MessageFormat
                  .format(WEB_AUTH_FAIL_MSG, new Object[] { getDisplayURL(
                      parameters.getBaseURL()), wwwAuthenticate }));
            }

            throw new UnauthorizedAuthenticateException(parameters.getURI()
                .toString(), String.valueOf(wwwAuthenticate));
          }

          // The scheme name is the challenge text before the first space. For "Digest realm=x"
          // that is "Digest"; a challenge with no space is used whole.
          CharArrayReference schemeName = wwwAuthenticate;
          if (Strings.lengthOf(wwwAuthenticate) > 0) {
            int space = wwwAuthenticate.indexOf(' ');
            if (space > 0) {
              schemeName = wwwAuthenticate.getSubSequence(0, space);
            }
          }

          // A scheme is chosen only once per call. Choosing one expires any cached copy of the
          // URL, so a response fetched without credentials is not reused.
          if (authorization == null) {
            authorization = AuthorizationScheme.getInstance(schemeName);
            if (authorization != null && cache != null) {
              cache.expire(runtime, parameters, 0L);
            }
          }

          // Basic needs a new connection for the retry; other schemes keep the same keep-alive
          // socket, so a challenge-response exchange stays on one connection.
          boolean reconnect = authorization != null
              && authorization.getName().equals("Basic");
          if (reconnect) {
            socket.close();
            socket = this.newSocket(parameters, proxy, timeout);
          }

          outputStream = socket.getOutputStream();
          // In debug mode, the old writer only wraps a memory buffer, so it can be closed.
          // Otherwise it is not closed, because closing it would close the socket's output stream
          // and so the socket.
          if (debug) {
            out.close();
            outputStream = new ByteArrayOutputStream();
          }

          bos = new BufferedOutputStream(outputStream);
          out = new PrintWriter(bos);
          if (reconnect) {
            IO.close(socketInput);
            socketInput = new RawSocketInputStream(socket);
            input = socketInput;
          }

          if (post != null) {
            post.reset();
          }
          continue;
        } catch (IOException e) {
          IO.close(out);
          IO.close(input);
          throw e;
        }
      }
    } catch (ObjectMovedException moved) {
      if (out != null) {
        out.close();
      }

      IO.close(input);
      throw moved;
    } catch (SocketTimeoutException timedOut) {
      CharArrayReference host = this.m_parameters.getHost();
      if (host.length() == 0) {
        host = UNKNOWN_HOST;
      }

      if (debug) {
        log.debug("Socket timed out", timedOut);
      }

      throw QueryIOException.socketTimeout(timedOut, host + ":" + this.m_parameters
          .getPort());
    } catch (ConnectException connectFailure) {
      CharArrayReference host = this.m_parameters.getHost();
      if (host.length() == 0) {
        host = UNKNOWN_HOST;
      }

      throw QueryIOException.connectionFailure(host + ":" + this.m_parameters
          .getPort(), connectFailure.getMessage());
    } catch (UnknownHostException unknownHost) {
      throw QueryIOException.unknownHost(this.m_parameters.getHost().toString());
    } catch (BadRequestException badRequest) {
      throw QueryIOException.badRequest(badRequest.getMessage(), this.m_parameters.toString());
    } catch (NoRouteToHostException noRoute) {
      throw QueryIOException.networkUnavailable(noRoute, "socket.connect");
    } catch (SocketException socketFailure) {
      if ("Network is unreachable".equals(socketFailure.getMessage())) {
        throw QueryIOException.uriNotLoaded(socketFailure, this.m_parameters.toString());
      } else {
        throw QueryIOException.streamError(socketFailure);
      }
    } catch (BackOffException backOff) {
      ++this.m_backOffAttempts;
      if (this.m_backOffAttempts > MAX_BACKOFF) {
        throw QueryIOException.docUnavailable(backOff, parameters.toString());
      } else {
        // The delay grows with each back-off of this descriptor: 250 ms, 750 ms, 1750 ms and so
        // on. Returning null makes the while (inputStream == null) loop in getStream send the
        // request again.
        this.m_lastBackOff = (this.m_lastBackOff << 1) + BACKOFF_INTERVAL;
        if (log.isLoggingEnabledForDebug()) {
          log.debug("[HTTPStreamDescriptor(backoff)]: " + parameters + " ("
              + this.m_lastBackOff + ")");
        }

        try {
          Thread.sleep(this.m_lastBackOff);
        } catch (InterruptedException e) {
          ;
        }

        return null;
      }
    } catch (IOException e) {
      throw handleIOException(e, parameters.getURI());
    }
  }

  /** Masks the values of authorization headers in a logged request. */
  private static String redactCredentials(String request) {
    return request.replaceAll("(?im)^((?:Proxy-)?Authorization:).*$", "$1 ***");
  }

  /**
   * Writes the referenced chars directly, with no conversion or escaping.
   */
  protected static void print(PrintWriter out, CharArrayReference s) {
    out.write(s.getArray(), s.getOffset(), s.getLength());
  }

  /**
   * Escapes only spaces. "/a b/c d" is written as "/a%20b/c%20d"; every other character, including
   * non-ASCII ones, is written unchanged.
   */
  private static void encode(PrintWriter out, CharArrayReference resource) {
    int last = 0;
    int len = resource.length();
    char[] array = resource.getArray();
    int offset = resource.getOffset();

    for (int ii = 0; ii < len; ++ii) {
      if (resource.charAt(ii) == ' ') {
        out.write(array, offset + last, ii - last);
        out.write("%20");
        last = ii + 1;
      }
    }

    if (last < len) {
      out.write(array, offset + last, len - last);
    }

  }

  /**
   * With a proxy, the connection goes to the proxy's host and port; otherwise it goes to the
   * target. InetSocketAddress resolves the name here, and an unresolvable name yields an
   * unresolved address.
   */
  protected static SocketAddress getSocketAddress(ConnectParameters parameters,
      Proxy proxy) {
    String addr;
    int port;
    if (proxy != null) {
      addr = proxy.getHost();
      port = proxy.getPort();
    } else {
      addr = parameters.getHost().toString();
      port = parameters.getPort();
    }

    return new InetSocketAddress(addr, port);
  }

  /**
   * Closes the socket when connect fails, so a failed attempt does not keep an open socket, then
   * rethrows the original error.
   */
  protected Socket getSocket(SocketAddress address, int timeout, boolean proxying)
      throws IOException {
    Socket socket = FACTORY.createSocket();

    try {
      socket.connect(address, timeout);
      return socket;
    } catch (IOException e) {
      try {
        socket.close();
      } catch (IOException closeFailure) {
        ;
      }

      throw e;
    }
  }

  /**
   * Clears the response fields before each request or redirect hop, so values from an earlier
   * response do not carry into the next; a feed: URI keeps its RSS content type.
   */
  protected void refresh() {
    this.m_contentType = null;
    this.m_contentLength = -1;
    this.m_etag = null;
    this.m_charset = null;
    this.m_lastModified = null;
    this.m_expires = null;
    this.checkForRSSContentType(this.m_parameters);
  }

  /**
   * The only setter for the target; it also presets the RSS content type for a feed: URI.
   */
  protected void setConnectParameters(ConnectParameters parameters) {
    this.m_parameters = parameters;
    this.checkForRSSContentType(parameters);
  }

  /**
   * The test is a case-sensitive prefix match on the URI text.
   */
  private void checkForRSSContentType(ConnectParameters parameters) {
    if (parameters.getURI().toString().startsWith("feed:")) {
      this.m_contentType = ContentType.APPLICATION_RSS_XML;
    }

  }

  private static void printAuthorization(PrintWriter out,
      CharArrayReference authorization) throws IOException {
    out.print("Authorization: Basic ");
    Base64Encoder.encode(out, authorization);
    out.print("\r\n");
  }

  /**
   * Maps an IOException to a QueryIOException by rethrowing it and catching by type; subclasses
   * must come before their parents, with IOException last. The result is returned rather than
   * thrown, so callers write throw handleIOException(...).
   */
  protected TLException handleIOException(IOException oops,
      CharArrayReference documentURI) {
    QueryIOException returnValue;
    try {
      throw oops;
    } catch (MalformedURLException e) {
      returnValue = QueryIOException.malformedUri(oops, documentURI.toString());
    } catch (AuthorizationRequiredException e) {
      returnValue = QueryIOException.docUnavailable(oops, documentURI.toString());
    } catch (ForbiddenException e) {
      returnValue = QueryIOException.docUnavailable(oops, documentURI.toString());
    } catch (NoContentException e) {
      returnValue = QueryIOException.uriNotLoaded(oops, documentURI.toString());
    } catch (FileNotFoundException e) {
      returnValue = QueryIOException.uriNotLoaded(oops, documentURI.toString());
    } catch (SocketTimeoutException e) {
      returnValue = QueryIOException.socketTimeout(oops, documentURI.toString());
    } catch (InternalServerError e) {
      returnValue = QueryIOException.internalServerError(e.getMessage(), documentURI
          .toString());
    } catch (BadRequestException e) {
      returnValue = QueryIOException.badRequest(e.getMessage(), this.m_parameters
          .toString());
    } catch (SocketException e) {
      // A SocketException whose message is exactly "Operation timed out" is reported as a timeout;
      // any other SocketException is reported as a stream error.
      if ("Operation timed out".equals(e.getMessage())) {
        returnValue = QueryIOException.socketTimeout(oops, documentURI.toString());
      } else {
        returnValue = QueryIOException.streamError(e);
      }
    } catch (IOException e) {
      returnValue = QueryIOException.streamError(e);
    }

    assert returnValue != null : "All cases should have been considered in the code above.";

    return returnValue;
  }

  /**
   * The constructor's proxy takes priority; otherwise the Browser decides per URL, possibly
   * returning null for a direct connection.
   */
  private Proxy getProxy(Browser browser, URL url) throws TLException {
    return this.m_proxy == null ? browser.getProxy(url) : this.m_proxy;
  }

  /**
   * Runs the blocking fetch once per instance. The inner loop repeats while no stream exists:
   * after a back-off (null from getDocument), after a followed redirect, or after a redirect
   * without a target. A conditional request answered as not modified returns null. Later calls
   * only refresh and return null.
   */
  protected final InputStream getStream(QueryRuntime runtime,
      CharArrayReference eTag, long ifModifiedSince, boolean conditional,
      HeaderListener headerListener, PostData post) throws TLException {
    InputStream inputStream = null;
    if (!this.m_hasNextBeenCalled) {
      this.m_hasNextBeenCalled = true;
      this.m_headerListener = headerListener;
      ConnectParameters parameters = this.m_parameters;
      Cookies cookies = new Cookies();
      HTTPStreamDescriptor sd = this;
      Browser browser = Browser.getInstance(runtime);
      Log log = runtime.getSystemLog();
      boolean needToLog = log.isLoggingEnabledForDebug();
      MutableBoolean fromCache = new MutableBoolean(false);
      int rcount = 0;
      Set redirectKeys = null;

      while (true) {
        while (inputStream == null) {
          // Clears the current hop's response fields; sd is this on the first hop and a new
          // descriptor after each followed redirect.
          sd.refresh();
          if (!this.m_isNonHTTP) {
            cookies.addAll(this.getCookies(runtime), parameters);
            Iterator<Cookie> browserCookies = browser.getCookies(runtime, parameters);

            while (browserCookies.hasNext()) {
              Cookie cookie = browserCookies.next();
              if (cookie.appliesTo(parameters)) {
                if (needToLog) {
                  log.debug("Cookie [" + cookie + "] applied to [" + parameters + "]");
                }

                cookies.add(cookie);
              }
            }
          }

          try {
            if (this.m_isNonHTTP) {
              inputStream = sd.getDocument(runtime, browser, parameters, cookies,
                  fromCache, eTag, ifModifiedSince, conditional, post);
            } else {
              inputStream = sd.getDocument(runtime, browser, parameters, cookies,
                  fromCache, eTag, ifModifiedSince, conditional, post);
              // A not-modified answer is closed and turned into a null result, which is how a
              // conditional caller learns its copy is still current.
              if (conditional && inputStream != null
                  && ((HTTPInputStream) inputStream).isNotModified()) {
                IO.close(inputStream);
                inputStream = null;
                break;
              }
            }

            // Records the URI of the hop that answered, so getDocumentURI reports the final
            // redirect target unless checkStableRedirects keeps the original.
            this.m_documentURI = this.checkStableRedirects(runtime, parameters
                .getURI());
          } catch (ObjectMovedException moved) {
            // Redirects are followed here only when the option is explicitly true.
            if (XQueryOptions.getBooleanOption(runtime,
                HTTPEngine.HTTP_FOLLOW_REDIRECTS, false)) {
              try {
                cookies.add(moved.getCookies());
                CharArrayReference redirect = moved.getRedirect();
                if (redirect != null) {
                  CharArrayReference baseURL = parameters.getBaseURL();
                  if (redirect.length() > 0 && redirect.charAt(0) == '/' && URI.isRelative(redirect)) {
                    baseURL = (new UnsyncStringBuffer())
                        .append(parameters.getProtocol()).append("://").append(
                            parameters.getHost()).append(':').append(parameters
                        .getPort());
                  }

                  // From the sixth hop on, each target plus cookie text is remembered. For
                  // example, two URLs redirecting to each other with unchanged cookies give the
                  // same key at hops 6 and 8, so hop 8 fails as not loaded.
                  ++rcount;
                  if (rcount >= REDIRECT_LOOP_CHECK) {
                    if (redirectKeys == null) {
                      redirectKeys = new HashSet();
                    }

                    String key = redirect.toString() + cookies.toString();
                    if (redirectKeys.contains(key)) {
                      throw QueryIOException.uriNotLoaded(moved, this.m_parameters
                          .toString());
                    }

                    redirectKeys.add(key);
                  }

                  URI uri = new URI(
                      runtime, baseURL, redirect);
                  CharArrayReference protocol = Strings.toLowerCase(uri
                      .getProtocol());
                  if (HttpProtocolHandler.getInstance().handles(protocol)) {
                    parameters = new HTTPUrl(uri.getURI());
                    sd = new HTTPStreamDescriptor(parameters);
                  } else {
                    // A redirect to any protocol other than http or https is handed to the runtime
                    // reader, and that result is returned directly, without copying response
                    // properties.
                    if (!HTTPSProtocolHandler.getInstance().handles(protocol)) {
                      try {
                        return runtime.read(null,
                            new SingletonIterator(uri.getURI()));
                      } catch (IOException e) {
                        throw this.handleIOException(e, uri.getURI());
                      }
                    }

                    parameters = new HTTPSUrl(uri.getURI());
                    sd = new HTTPSStreamDescriptor(parameters);
                  }

                  // Applies the feed: check for the new target to this descriptor, whose fields
                  // are the ones reported to callers.
                  this.checkForRSSContentType(parameters);
                } else {
                  // A moved response without a target only adds its cookies; the loop then retries
                  // the same parameters with them.
                  assert moved.getCookies().hasNext();
                }
              } catch (MalformedURLException e) {
                throw QueryIOException.malformedUri(e, moved.getRedirect()
                    .toString());
              }
            } else {
              throw QueryIOException.objectMoved(parameters.toString(), moved
                  .getRedirect().toString());
            }
          } catch (IOException e) {
            throw this.handleIOException(e, parameters.getURI());
          }
        }

        // copy the response properties gathered by the redirect target
        if (sd != this) {
          this.m_contentType = sd.m_contentType;
          this.m_contentLength = sd.m_contentLength;
          this.m_charset = sd.m_charset;
          this.m_lastModified = sd.m_lastModified;
          this.m_expires = sd.m_expires;
          this.m_etag = sd.m_etag;
          this.m_contentLanguage = sd.m_contentLanguage;
        }
        break;
      }
    } else {
      this.refresh();
    }

    return inputStream;
  }

  /**
   * Returns the manager's cookies for this descriptor's URL, or null when the runtime supplies no
   * cookie manager.
   */
  private Cookies getCookies(QueryRuntime runtime) throws TLException {
    if (this.m_cookieManager == null) {
      this.m_cookieManager = (CookieManager) runtime
          .getExternalObject(COOKIE_MANAGER);
    }

    return this.m_cookieManager != null
        ? this.m_cookieManager.cookiesFor(this.m_parameters) : null;
  }

  /**
   * Failure to obtain the manager is only logged, so Set-Cookie handling goes on without it.
   */
  private void initCookieManager(QueryRuntime runtime) {
    if (this.m_cookieManager == null) {
      try {
        this.m_cookieManager = (CookieManager) runtime.getExternalObject(COOKIE_MANAGER);
      } catch (TLException e) {
        runtime
            .getSystemLog()
            .error(
                "[HTTPStreamDescriptor:initCookieManager]: Failed to initialize cookie-manager.",
                e);
      }
    }

  }

  /**
   * The same timeout applies to connecting and to each read. Keep-alive and no-delay are on, and
   * linger is off so that close returns at once.
   */
  private Socket newSocket(ConnectParameters parameters, Proxy proxy, int timeout)
      throws IOException {
    Socket socket = this.getSocket(getSocketAddress(parameters, proxy), timeout,
        proxy != null);
    socket.setSoTimeout(timeout);
    socket.setKeepAlive(true);
    socket.setTcpNoDelay(true);
    socket.setSoLinger(false, 0);
    return socket;
  }

  /**
   * URIs longer than 60 chars become the first 30, "..." and the last 30. A 100-char URI, for
   * example, shows as 63 chars.
   */
  private static CharArrayReference getDisplayURL(CharArrayReference uri) {
    int length = Strings.lengthOf(uri);
    if (length > 60) {
      UnsyncStringBuffer display = new UnsyncStringBuffer();
      display.append(uri.getSubSequence(0, 30));
      display.append("...");
      display.append(uri.getSubSequence(length - 30, length));
      return display;
    } else {
      return uri;
    }
  }

  /**
   * Sends an error notification for the failed authentication. Credential details are added only
   * when a WebAuth with a credential is registered for the base URL and origin, and the password
   * is always masked.
   */
  private static void sendNotify(QueryRuntime runtime, ConnectParameters parameters,
      String message) {
    CharArrayReference origin = runtime.getOption(HTTPEngine.HTTP_ORIGIN);
    WebAuth wa = WebAuthManager.getInstance().getWebAuthFromRootURI(
        parameters.getBaseURL(), origin);
    boolean auth = wa != null && wa.hasCredential();
    List<Pair> details = new ArrayList<Pair>();
    details.add(new Pair("host", parameters.getHost().toString()));
    details.add(new Pair("port", String.valueOf(parameters.getPort())));
    details.add(new Pair("url", parameters.getBaseURL().toString()));
    if (auth) {
      WebCredential credential = wa.getCredential();
      details.add(new Pair("authrequired", String.valueOf(auth)));
      details.add(new Pair("authscheme", credential.getAuthScheme().toString()));
      details.add(new Pair("username", credential.getUsername().toString()));
      details.add(new Pair("password", "********"));
      details.add(new Pair("domain", credential.getDomain().toString()));
      details.add(new Pair("inherited", String.valueOf(credential.isInherit())));
      details.add(new Pair("websource", wa.getDocumentUri().toString()));
    }

    Notifications.notify(Severity.ERROR, "web", Origin.WEB.toString(), "", "http_url_web",
        message, details.toArray(new Pair[details.size()]));
  }

  /**
   * When the STABLE_REDIRECTS option is on and the document URI starts with the fixed prefix
   * tested here, that URI is kept instead of the redirected one. getDocumentURI caches the
   * original request URI on first use, so after a redirect the original is what stays.
   */
  private CharArrayReference checkStableRedirects(QueryRuntime runtime,
      CharArrayReference uri) throws TLException {
    CharArrayReference documentUri = this.getDocumentURI();
    if (documentUri != null && XQueryOptions.getBooleanOption(runtime,
        HTTPEngine.STABLE_REDIRECTS, false)
        && Strings.startsWith(documentUri, "http://twitpic.com/show/full/")) {
      uri = documentUri;
    }

    return uri;
  }

  static {
    // Registers the custom properties and feature once at class load; getProperty and
    // isFeatureSupported compare against these QNames by identity.
    ETAG_PROPERTY = InputSequenceProperties.register("http://www.rainingdata.com/TigerLogic/namespaces/tig", "etag", BaseAtomicType.XS_STRING).getName();
    IF_MODIFIED_SINCE = XQueryFeatures.register("http://www.rainingdata.com/TigerLogic/namespaces/tig", "if-modified-since");
    LAST_CACHED = InputSequenceProperties.register("http://www.rainingdata.com/TigerLogic/namespaces/tig", "last-cached", BaseAtomicType.XS_DATE_TIME).getName();
    FACTORY = SocketFactory.getDefault();
    CONTENT_TYPE = new CharString("Content-Type");
    LAST_MODIFIED = new CharString("Last-Modified");
    EXPIRES = new CharString("Expires");
    CONTENT_LANGUAGE = new CharString("Content-Language");
    CONTENT_LENGTH = new CharString("Content-Length");
    ETAG = new CharString("ETag");
    PROPERTY_DEFINITIONS = new PropertyDefinition[] { InputSequenceProperties.getPropertyDefinition(InputSequenceProperties.ORIGINAL_ENCODING), InputSequenceProperties.getPropertyDefinition(InputSequenceProperties.ORIGINAL_CONTENT_TYPE), InputSequenceProperties.getPropertyDefinition(InputSequenceProperties.LAST_UPDATE_TIME), InputSequenceProperties.getPropertyDefinition(InputSequenceProperties.CONTENT_LANGUAGE), InputSequenceProperties.getPropertyDefinition(ETAG_PROPERTY), InputSequenceProperties.getPropertyDefinition(InputSequenceProperties.DOCUMENT_SIZE), InputSequenceProperties.getPropertyDefinition(InputSequenceProperties.SELECTABLE_CHANNEL), InputSequenceProperties.getPropertyDefinition(LAST_CACHED)};
    // kk prints hours 1 to 24; the format object uses the JVM default zone, which doGetRequest
    // offsets.
    HTTP_DATE = new SimpleDateFormat("EEE, dd MMM yyyy kk:mm:ss 'GMT'");
    TZ_OFFSET = TimeZone.getDefault().getRawOffset();
    // Loaded once from the resource bundle; the pattern takes the display URL and the challenge
    // text.
    WEB_AUTH_FAIL_MSG = ResourceBundleFacade.getInstance().getValue("notification_web_authentication_failure");
  }
}
