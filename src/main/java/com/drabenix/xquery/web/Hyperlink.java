/*
 * Holds one link's URL, title, target and rel-derived flags, together with its robots policy and
 * crawl info. Relationship tokens arrive through onRelationship and set those flags or the policy.
 * The URL may be set whole, built up with appendToLink, or resolved against a base URI. Each of
 * these clears the cached anchor-free form, which getURLNoAnchor recomputes on demand. Equality
 * and hashing both use that trimmed, anchor-free URL, so links that differ only in fragment are
 * equal. reset() restores defaults but keeps the buffers, so one instance can be reused across
 * links.
 */
package com.drabenix.xquery.web;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.Strings;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.URI;
import com.drabenix.xquery.web.crawl.CrawlInfo;

/**
 * Store Hyperlink model object
 */
public class Hyperlink implements Relationship.Listener
{
  private CharArrayReference m_url;
  /**
   * Computed lazily by getURLNoAnchor() and cleared by reset() and each change of the URL.
   */
  private CharArrayReference m_urlNoAnchor;
  private CharArrayReference m_title;

  /**
   * Both buffers are created on first append; reset only clears them, so a reused instance keeps
   * its capacity.
   */
  private UnsyncStringBuffer m_titleBuffer;
  private UnsyncStringBuffer m_urlBuffer;

  private final RobotsPolicy m_robots;
  private final CrawlInfo m_crawlInfo;

  private CharArrayReference m_target;
  private boolean m_isTag, m_isCategory, m_isAlternate, m_isLicense, m_noSearch;

  public Hyperlink()
  {
    m_robots = new RobotsPolicy();
    m_crawlInfo = new CrawlInfo();
  }

  public Hyperlink(String url)
  {
    this(new CharString(url));
  }

  public Hyperlink(CharArrayReference url)
  {
    this();
    setURL(url);
  }

  /**
   * Deep-copies URL, title and target and duplicates policy and crawl info. The relationship flags
   * start false and the buffers start null, and the anchor-free cache is rebuilt on demand.
   */
  protected Hyperlink(Hyperlink toCopy)
  {
    m_url = toCopy.m_url != null ? toCopy.m_url.copy(true) : null;
    m_title = toCopy.m_title != null ? toCopy.m_title.copy(true) : null;

    m_robots = new RobotsPolicy(toCopy.m_robots);
    m_crawlInfo = toCopy.m_crawlInfo.copy();

    m_target = toCopy.m_target != null ? toCopy.m_target.copy(true) : null;
  }

  @Override
  public int hashCode()
  {
    // Uses the same anchor-free URL as equals so equal links hash alike; a link with no URL hashes
    // to 0.
    return m_url != null ? getURLNoAnchor().hashCode() : 0;
  }

  @Override
  public String toString()
  {
    return String.valueOf(m_url);
  }

  @Override
  public boolean equals(Object obj)
  {
    boolean result = obj instanceof Hyperlink;
    if (result)
    {
      CharArrayReference objURL = ((Hyperlink) obj).getURLNoAnchor();
      CharArrayReference thisURL = getURLNoAnchor();

      result = thisURL != null ? objURL != null && objURL.equals(thisURL) : objURL == null;
    }

    return result;
  }

  @Override
  public void onRelationship(Relationship relationship)
  {
    switch (relationship)
    {
    case ALTERNATE:
      m_isAlternate = true;
      break;

    case NOINDEX:
      // Robots tokens write the shared policy in arrival order, so "nofollow follow" leaves follow
      // set to true.
      getRobotsPolicy().setIndex(false);
      break;

    case NOFOLLOW:
      getRobotsPolicy().setFollow(false);
      break;

    case INDEX:
      getRobotsPolicy().setIndex(true);
      break;

    case FOLLOW:
      getRobotsPolicy().setFollow(true);
      break;

    case LICENSE:
      m_isLicense = true;
      break;

    case NOSEARCH:
      m_noSearch = true;
      break;

    case CATEGORY:
      m_isCategory = true;
      break;

    case TAG:
      m_isTag = true;
      break;

    default:
      break;
    }
  }

  public final void reset()
  {
    m_url = null;
    m_urlNoAnchor = null;
    m_title = null;
    m_target = null;

    m_isTag = m_isCategory = m_isAlternate = m_isLicense = m_noSearch = false;

    m_robots.reset();
    m_crawlInfo.reset();

    if (m_urlBuffer != null)
      m_urlBuffer.clear();
    if (m_titleBuffer != null)
      m_titleBuffer.clear();
  }

  public final CharArrayReference getURL()
  {
    return m_url;
  }

  public final CharArrayReference getURLNoAnchor()
  {
    if (m_urlNoAnchor == null)
    {
      int pos = m_url != null ? m_url.indexOf('#') : -1;
      if (pos < 0)
        m_urlNoAnchor = m_url != null ? Strings.trim(getURL()) : null;
      else
        m_urlNoAnchor = Strings.trim(getURL().getSubSequence(0, pos));
    }
    return m_urlNoAnchor;
  }

  public final boolean hasURL()
  {
    // A fragment-only link such as "#top" has an empty anchor-free URL and so reports no URL.
    return Strings.lengthOf(getURLNoAnchor()) > 0;
  }

  public final void setURL(CharArrayReference url)
  {
    m_url = url;
    m_urlNoAnchor = null;
  }

  public final CharArrayReference getTitle()
  {
    return m_title;
  }

  public final void setTitle(CharArrayReference title)
  {
    m_title = title;
  }

  public final RobotsPolicy getRobotsPolicy()
  {
    return m_robots;
  }

  public final CrawlInfo getCrawlInfo()
  {
    return m_crawlInfo;
  }

  public final void appendToLink(CharArrayReference text)
  {
    if (m_urlBuffer == null)
      m_urlBuffer = new UnsyncStringBuffer(128);

    // The buffer accumulates every appended piece, so m_url always holds the full text so far; the
    // cache must be dropped as the URL grew.
    m_url = m_urlBuffer.append(text);
    m_urlNoAnchor = null;
  }

  public final void appendToTitle(CharArrayReference text)
  {
    if (m_titleBuffer == null)
      m_titleBuffer = new UnsyncStringBuffer(128);

    m_title = m_titleBuffer.append(text);
  }

  public final void resolve(QueryRuntime runtime, CharArrayReference baseURI) throws TLException
  {
    // Clearing the cache keeps equals and hashCode in step with the resolved URL.
    m_url = new URI(runtime, baseURI, m_url).getURI();
    m_urlNoAnchor = null;
  }

  public final CharArrayReference getTarget()
  {
    return m_target;
  }

  public final void setTarget(CharArrayReference target)
  {
    m_target = target;
  }

  public final boolean hasFrameTarget()
  {
    // Any target except "_blank", matched ignoring case, counts as a frame target, for example
    // "_top" or a named frame.
    return m_target != null && !Strings.equalsIgnoreCase(m_target, "_blank");
  }

  public final boolean isTag()
  {
    // A TAG relationship only counts once the link also has a title.
    return m_isTag && m_title != null;
  }

  public final boolean isCategory()
  {
    return m_isCategory;
  }

  public final boolean isAlternate()
  {
    return m_isAlternate;
  }

  public final boolean isLicense()
  {
    return m_isLicense;
  }

  public final boolean isNoSearch()
  {
    return m_noSearch;
  }
}
