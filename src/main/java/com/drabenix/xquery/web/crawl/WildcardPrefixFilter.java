package com.drabenix.xquery.web.crawl;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.Strings;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple URL filter that accepts URLs containing a prefix with Robots
 * wildcards.  E.g. a URL pattern of "/bl*ck/" would match "/blabla/ck/".
 */
class WildcardPrefixFilter
    implements LinkFilter
{
    private final boolean m_isAnyStart;
    private final boolean m_isEndFixed;
    private final List<CharArrayReference> m_fragments;
    private final CharArrayReference m_original;
    private final int m_line;


    /**
     * @param prefix
     * @param line
     */
    WildcardPrefixFilter(
        CharArrayReference prefix,
        int line )
    {
        final int length = prefix.length();

        // explain() reports this copy of the pattern.
        m_original = prefix.copy(true);
        m_line = line;

        m_isAnyStart = ((length > 0) && (prefix.charAt(0) == '*'));
        m_fragments = new ArrayList<CharArrayReference>();
        // A trailing '$' ties the last fragment to the end of the URL and is not part of any
        // fragment.
        m_isEndFixed = ((length > 0) && (prefix.charAt(length - 1) == '$'));

        final int endIndex = m_isEndFixed ? length - 1 : length;
        final char[] array = prefix.getArray();
        final int offset = prefix.getOffset();
        int startIndex = 0;

        // Extract the fragments from between the wildcards

        do
        {
            // The loop runs at least once, so a pattern without '*' gives one fragment. A run of
            // several '*' adds no empty fragments. E.g. "/bl*ck/" gives "/bl" and "ck/"; "*.php$"
            // gives ".php".
            int wildcardIndex = prefix.indexOf('*', startIndex);

            if( wildcardIndex < 0 )
                wildcardIndex = endIndex;

            if( startIndex < wildcardIndex )
            {
                m_fragments.add(
                    new CharString(
                        array,
                        offset + startIndex,
                        wildcardIndex - startIndex) );
            }

            startIndex = wildcardIndex + 1;
        }
        while( startIndex < endIndex );
    }


    /**
     *
     * @see com.drabenix.xquery.web.crawl.LinkFilter#accepts(
     *      com.drabenix.util.CharArrayReference)
     */
    public boolean accepts(
        CharArrayReference url )
    {
        boolean matches = true;
        final int length;
        int startIndex;
        int fragmentIndex = 1;
        final int fragmentCount = m_fragments.size();

        if( m_isAnyStart )
        {
            startIndex = 0;
            // With a leading '*' the first fragment may occur anywhere, so it is searched for like
            // the rest.
            fragmentIndex = 0;
        }
        else
        {
            // Find the initial prefix match

            final CharArrayReference firstFragment = m_fragments.isEmpty() ?
                CharArrayReference.NULL_REFERENCE : m_fragments.get(0);

            matches = m_fragments.isEmpty() ||
                      Strings.startsWith(url, firstFragment);

            // Otherwise the first fragment must be the URL's prefix, and the search for the next
            // one starts right after it.
            startIndex = firstFragment.length();
        }

        length = url.length();

        while( matches && (fragmentIndex < fragmentCount) )
        {
            final CharArrayReference fragment = m_fragments.get(fragmentIndex);
            final int fragmentLength = fragment.length();

            // A fragment longer than the rest of the URL cannot match, so no search is made.
            if( (startIndex + fragmentLength) > length )
                matches = false;
            else
            {
                // Each fragment is found at its leftmost place after the previous match, which
                // keeps the fragments in order. E.g. for "/blabla/ck/", "ck/" is found at 8 and
                // ends at 11. With '$' the last fragment is looked for only at the end of the URL.
                final int match = Strings.indexOf(url, (m_isEndFixed && (fragmentIndex == (fragmentCount - 1))) ?
                    (length - fragmentLength) : startIndex, fragment);

                matches = match >= 0;
                startIndex = match + fragmentLength;
            }

            fragmentIndex++;
        }

        // With '$' the last match must end exactly at the end of the URL.
        return (matches &&
                (fragmentIndex == fragmentCount) &&
                (!m_isEndFixed || (startIndex == length)));
    }


    /**
     * Explains why accepts rejected a URL.
     *
     * @return the explanation
     */
    public String explain()
    {
        return ("Disallow: " + m_original + " on line " + m_line +
                " of robots.txt");
    }
}
