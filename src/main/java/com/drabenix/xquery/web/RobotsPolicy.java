package com.drabenix.xquery.web;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.Strings;

/**
 * The <code>RobotsPolicy</code> holds the index and follow directives for a page: [index/follow] / [noindex/nofollow] / [index/nofollow] /
 * [noindex/follow]
 */
public class RobotsPolicy
{
  /**
   * Both flags default to true.
   */
  private boolean m_follow, m_index;

  /**
   * Default constructor. Configures the policy such that the resource is both indexed and followed.
   */
  public RobotsPolicy()
  {
    this(true, true);
  }

  /**
   * Constructs a new <code>RobotsPolicy</code> and initially sets the follow and index flags to the specified values.
   *
   * @param follow
   *          Indicates whether links contained within the resource should be followed.
   * @param index
   *          Indicates whether the resource should be indexed.
   */
  public RobotsPolicy(boolean follow, boolean index)
  {
    m_follow = follow;
    m_index = index;
  }

  /**
   * Copy constructor. Will duplicate the state of <code>toDupe</code> to the newly created instance.
   *
   * @param toDupe
   *          The instance to be duplicated.
   */
  protected RobotsPolicy(RobotsPolicy toDupe)
  {
    m_follow = toDupe.m_follow;
    m_index = toDupe.m_index;
  }

  /**
   * Indicates whether a resource should be followed.
   *
   * @return If <code>true</code> then the resource should be followed.
   */
  public final boolean follow()
  {
    return m_follow;
  }

  /**
   * The <code>setFollow()</code> method is an accessor method used to manipulate whether this resource should be followed.
   *
   * @param follow
   *          If <code>true</code> then the resource should be followed.
   */
  public final void setFollow(boolean follow)
  {
    m_follow = follow;
  }

  /**
   * Indicates whether a resource should be indexed.
   *
   * @return If <code>true</code> then the resource should be indexed.
   */
  public final boolean index()
  {
    return m_index;
  }

  /**
   * The <code>setIndex()</code> method is an accessor method used to set whether this resource should be indexed.
   *
   * @param index
   *          If <code>true</code> then the resource should be indexed.
   */
  public final void setIndex(boolean index)
  {
    m_index = index;
  }

  public final void reset()
  {
    m_follow = m_index = true;
  }

  /**
   * The <code>parseMetaContent()</code> parses the specified input text as either an HTML or XML META content value.
   *
   * @param text
   *          Text to be parsed.
   * @param errors
   *          If <code>true</code> then an error will be raised for invalid tokens.
   *
   * @return This <code>RobotsPolicy</code> once the text is parsed.
   *
   * @throws IllegalArgumentException
   *           A <i>text</i> value was encountered that cannot be understood given the <i>errors</i> parameter.
   */
  public final RobotsPolicy parseMetaContent(CharArrayReference text, boolean errors) throws IllegalArgumentException
  {
    // Parsing starts from index and follow, so a directive that is not mentioned stays true:
    // "noindex" gives noindex with follow.
    reset();

    boolean hasToken = false;

    final int length = text.length();
    // Runs one step past the end using a synthetic ',' so the final token is matched. "noindex,
    // nofollow" yields the tokens "noindex" and "nofollow".
    for (int index = 0, tokenStart = 0; index <= length; index++)
    {
      final char curr = index < length ? text.charAt(index) : ',';

      // Detect token punctuation
      if (CharacterClasses.isWhitespace(curr))
      {
        if (hasToken)
        {
          // An unknown token throws only when errors is true. Directives matched earlier in the
          // text have already changed this policy by then. Without errors the token is skipped.
          if (!matchToken(text, tokenStart, index) && errors)
            throw new IllegalArgumentException(text.toString());

          tokenStart = index + 1;
          hasToken = false;
        }

        else
        {
          // Record token start as beginning at one past the character
          tokenStart++;
        }
      }

      else if (curr == ',')
      {
        if (hasToken)
        {
          // A comma ends a token just as whitespace does, so "noindex,nofollow" needs no spaces.
          // Consecutive commas just produce no token.
          if (!matchToken(text, tokenStart, index) && errors)
            throw new IllegalArgumentException(text.toString());

          tokenStart = index + 1;
          hasToken = false;
        }

        else
        {
          // Record token start as beginning at one past the character
          tokenStart = index + 1;
        }
      }

      else if (!hasToken)
      {
        // A token starts at the first character that is neither whitespace nor a comma.
        tokenStart = index;
        hasToken = true;
      }
    }

    return this;
  }

  /**
   * Attempts to decode the specified token into a value.
   *
   * @param text
   *          Text containing the token.
   * @param tokenStart
   *          The index within <i>text</i> where the token starts.
   * @param tokenEnd
   *          The index within <i>text</i> where the token ends.
   *
   * @return If <code>true</code> then the token could be decoded as a <code>RobotsPolicy</code>. Otherwise, <code>false</code>.
   */
  private boolean matchToken(CharArrayReference text, int tokenStart, int tokenEnd)
  {
    // Later tokens override earlier ones: "index,noindex" ends with noindex.
    boolean result = true;

    final int length = tokenEnd - tokenStart;
    if (Strings.equalsIgnoreCase(text, tokenStart, length, "index"))
      m_index = true;

    else if (Strings.equalsIgnoreCase(text, tokenStart, length, "noindex"))
      m_index = false;

    else if (Strings.equalsIgnoreCase(text, tokenStart, length, "follow"))
      m_follow = true;

    else if (Strings.equalsIgnoreCase(text, tokenStart, length, "nofollow"))
      m_follow = false;

    // noodp / noydir are accepted but have no effect on the policy
    else if (Strings.equalsIgnoreCase(text, tokenStart, length, "noodp") || Strings.equalsIgnoreCase(text, tokenStart, length, "noydir"))
    {
    }

    else
      result = false;

    return result;
  }
}
