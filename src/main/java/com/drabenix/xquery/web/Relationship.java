package com.drabenix.xquery.web;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.IntObjectMap;
import com.drabenix.util.Stack;
import com.drabenix.xquery.fulltext.FTComparator;
import com.drabenix.xquery.fulltext.common.Trie;
import com.drabenix.xquery.fulltext.common.Trie.State;

/**
 * The <code>Relationship</code> enumeration defines the set of supported relationships.
 */
public enum Relationship
{
  // Extensions standardized using the Microformat process
  STYLESHEET, ALTERNATE, CANONICAL, OPENID_SERVER("openid.server"), OPENID_DELEGATE("openid.delegate"), WLWMANIFEST,

  // Robots META extensions
  NOINDEX, NOFOLLOW, INDEX, FOLLOW,

  // Microformats
  LICENSE("license", "license"),

  // Relationships used by automated tools and plugins
  NOSEARCH, CATEGORY, TAG;

  /**
   * The <code>Listener</code> interface receives the relationships matched by <code>parse()</code>.
   */
  public interface Listener
  {
    /**
     * Invoked when a relationship is matched.
     *
     * @param relationship
     *          The relationship that was matched.
     */
    void onRelationship(final Relationship relationship);
  }

  // State variables
  private final String[] m_literals;

  // Statically constructed map of relationships -> enumeration values
  private final static Stack<State> STATES = new Stack<State>();
  /**
   * Keyed by the index of the trie's accepting state for each literal, so a match maps straight
   * back to its relationship.
   */
  private final static IntObjectMap<Relationship> MAP = new IntObjectMap<Relationship>();
  private final static Trie REL_VALUES = new Trie(FTComparator.DEFAULT);

  static
  {
    // Add all possible values to the trie
    for (Relationship relationship : values())
      for (String value : relationship.m_literals)
        REL_VALUES.add(value);
    // The trie must be built before any literal is matched to read its index.
    REL_VALUES.build(false, true);

    // Build indexes for each value
    for (Relationship relationship : values())
      for (String value : relationship.m_literals)
        MAP.put(REL_VALUES.match(value, REL_VALUES.newState()).getIndex(), relationship);
  }

  /**
   * Creates a new instance of the <code>Relationship</code> enumeration.
   *
   * @param values
   *          A list of string values that may be used to express this relationship inline.
   */
  private Relationship(final String... values)
  {
    // With no literals given, the lowercase name is used: NOFOLLOW matches "nofollow".
    // OPENID_SERVER passes "openid.server" because its name would give "openid_server".
    if (values == null || values.length <= 0)
      m_literals = new String[]
      { name().toLowerCase() };
    else
      m_literals = values;
  }

  /**
   * Returns the enumeration value of the specified string.
   *
   * @param text
   *          The text of the value to look for.
   *
   * @return The enumeration value with a matching text representation. Otherwise <code>null</code>.
   */
  public static Relationship getInstance(CharArrayReference text)
  {
    // Trie states are pooled. Each call takes its own state and returns it in finally, even if
    // matching or a listener throws.
    State state = newTrieState();
    try
    {
      // The whole text is treated as a single token, with no splitting on whitespace.
      return matchToken(null, state, text, 0, text.length());
    }
    finally
    {
      releaseTrieState(state);
    }
  }

  /**
   * The <code>parse()</code> method is used to parse a text span and signal back on matches.
   *
   * @param listener
   *          Handler to signal back on.
   * @param text
   *          Data whose relationships are to be parsed.
   */
  public static void parse(final Listener listener, final CharArrayReference text)
  {
    // Discover state for common values
    State state = newTrieState();

    // Process incoming text and discover tokens
    final int lengthOfText = text.length();
    // index is the scan position and tokenStart is the start of the current token.
    int index, tokenStart = 0;
    boolean inWhiteSpace = true;
    try
    {
      // Runs one step past the end, and the end counts as whitespace so the last token is flushed.
      // For "nofollow tag" the tokens are [0,8) and [9,12).
      for (index = 0; index <= lengthOfText;)
      {
        // Discover a transition point
        boolean currWhiteSpace = index < lengthOfText ? CharacterClasses.isWhitespace(text.charAt(index)) : true;
        // The XOR is true only where whitespace and content meet, that is, at token starts and
        // token ends.
        if (inWhiteSpace ^ currWhiteSpace)
        {
          // Found a token whose prior state was white-space
          if (inWhiteSpace)
            tokenStart = index;

          // Found a token whose prior state was content!
          else
            matchToken(listener, state, text, tokenStart, index);
          inWhiteSpace = !inWhiteSpace;
        }
        index++;
      }
    }
    finally
    {
      releaseTrieState(state);
    }
  }

  /**
   * The <code>newTrieState()</code> private static method allocates a reusable state object for processing text within a <code>Trie</code>.
   *
   * @return A reusable instance of a <code>State</code> object that may be used for processing text within a <code>Trie</code>.
   */
  private static State newTrieState()
  {
    // The pool is shared by all threads, so both taking and returning a state lock it.
    synchronized (STATES)
    {
      return STATES.isEmpty() ? REL_VALUES.newState() : STATES.pop();
    }
  }

  /**
   * The <code>releaseTrieState()</code> private static method returns a reusable state object to the global state cache.
   *
   * @param toRelease
   *          State to be returned to the static cache to be available for future reuse.
   */
  private static void releaseTrieState(State toRelease)
  {
    synchronized (STATES)
    {
      STATES.push(toRelease);
    }
  }

  /**
   * The <code>matchToken()</code> private static method will seek to find a relationship that match the specified token.
   *
   * @param listener
   *          The listener notified of a match; may be <code>null</code>.
   * @param state
   *          Trie state that will be used to help perform the relationship matching process.
   * @param text
   *          Text that within which the specified token may found.
   * @param tokenStart
   *          The index within <i>text</i> where the token starts.
   * @param tokenEnd
   *          The index within <i>text</i> where the token ends.
   *
   * @return The relationship identified.
   */
  private static Relationship matchToken(final Listener listener, State state, final CharArrayReference text, final int tokenStart, final int tokenEnd)
  {
    // Stays null when the token does not reach an accepting state, and the listener is then not
    // called.
    Relationship result = null;

    // Lookup the relationship
    state.reset();
    // The state is reset first, so a pooled state carries nothing over from an earlier token.
    state = REL_VALUES.match(text, tokenStart, tokenEnd, state);
    if (state.isAccepting())
    {
      result = MAP.get(state.getIndex());
      if (listener != null)
        listener.onRelationship(result);
    }

    return result;
  }
}
