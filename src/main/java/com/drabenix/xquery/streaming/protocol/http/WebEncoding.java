package com.drabenix.xquery.streaming.protocol.http;

import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.framework.deployment.DeploymentListener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * <code>WebEncoding</code> holds mapping between the Internet character 
 * encoding identifiers and Java ones. This class uses configurable mapping 
 * in deployment properties. Allowed format of entries are:
 * 
 * encoding.web.ignore=CP1251|ISO-8859-3
 * encoding.web.alias.my-enc=Cp866
 */
public final class WebEncoding
{
  /**
   * Set of encoding identifiers that should be ignored. It is filled from the
   * "encoding.web.ignore" deployment property and lowercase ISO country codes.
   */
  private static final Set<String> IGNORABLE = new HashSet<String>();
  
  /**
   * Extended encoding mapping from Web to Java. Empty map by default.
   */
  private static final Map<String, String> EXTENDED = new HashMap<String, String>();
	
  /**
   * Runs once at class load, so deployment properties must be available then. Entries in
   * encoding.web.ignore are matched exactly, case included.
   */
  static
  {
    String ignored = XQueryEngine.getDeploymentProperties().getProperty("encoding.web.ignore");
    if (ignored != null)
    {
      StringTokenizer st = new StringTokenizer(ignored, "|");
      while (st.hasMoreElements())
      {
        IGNORABLE.add(st.nextToken());
      }
    }
    // Each property under the alias prefix is stored under the key exactly as onProperty receives
    // it.
    XQueryEngine.getDeploymentProperties(new DeploymentListener()
    {
      public String getPrefix()
      {
        return "encoding.web.alias.";
      }

      public void onProperty(final String key, final String value)
      {
        EXTENDED.put(key, value);
      }
    });

    // load ISO country codes
    String[] isoCountries = Locale.getISOCountries();
    if (isoCountries != null)
    {
      for (int i = 0; i < isoCountries.length; i++)
      {
        // Lowercase country codes are ignored, so a value such as "us" maps to null.
        IGNORABLE.add(isoCountries[i].toLowerCase());
      }
    }
  }
  
  /**
   * Class designed to have only static members and it cannot be instantiated.
   */
  private WebEncoding()
  {
  }
  
  /**
   * Maps Web encoding name into Java equivalent. This method is using "encoding.web.alias."
   * entries from deployment properties as well as some default ones.
   * 
   * @param webEncoding Web encoding name.
   * 
   * @return Java encoding name or null if it was marked as ignorable.
   */
  public static String map(final String webEncoding)
  {
  	// webEncoding must not be null. Spaces become hyphens first, e.g. "win 1251" becomes
  	// "win-1251", then "windows-1251". Alias values are returned as is.
  	String result = webEncoding.replace(' ', '-');
    if (IGNORABLE.contains(result))
    {
      result = null;
    }
    else
    {
      String mapped = EXTENDED.get(result);
      if (mapped != null)
      {
        result = mapped;
      }
      else if (result.startsWith("win-"))
      {
        result = "windows-" + result.substring(4);
      }
      else if (result.indexOf(' ') > 0)
      {
        result = map(result.replace(' ', '-'));
      }
      else
      {
        // The part from the first underscore on is dropped and the rest mapped again; the string
        // shrinks, so the recursion ends.
        int pos = result.indexOf('_');
        if (pos > 0)
        {
          result = map(result.substring(0, pos));
        }
      }
    }
    return result;
  }
}
