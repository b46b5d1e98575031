/*
 * Holds one robots.txt Disallow rule: accepts() is true for URLs starting with the stored prefix
 * copy, and explain() cites that prefix and its line.
 */
package com.drabenix.xquery.web.crawl;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Strings;

class PrefixFilter implements LinkFilter
{
   private final CharArrayReference m_prefix;
   private final int m_line;

   PrefixFilter(CharArrayReference prefix, int line)
   {
      m_prefix = prefix.copy(true);
      m_line = line;
   }

   public boolean accepts(CharArrayReference url)
   {
      return Strings.startsWith(url, m_prefix);
   }

   public String explain()
   {
      return "Disallow: " + m_prefix + " on line " + m_line + " of robots.txt";
   }
}
