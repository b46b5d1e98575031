/*
 * Checks X.509 client and server certificates by handing each check to the platform's default
 * trust manager, and logs each call at info level. The delegate is looked up on first use and
 * cached in a volatile field. Concurrent first calls may each look one up, and the field keeps
 * whichever was stored last. The log starts as a NullLog and is static, so initialize on any
 * instance redirects logging for all instances.
 */
package com.drabenix.xquery.streaming.protocol.https;

import com.drabenix.error.TLException;
import com.drabenix.util.log.Log;
import com.drabenix.util.log.NullLog;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.framework.OptionalComponent;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class TrustManager implements X509TrustManager, OptionalComponent
{
  private static Log log = NullLog.getInstance();

  private volatile X509TrustManager m_platformTrustManager;

  private X509TrustManager platformTrustManager() throws CertificateException
  {
    // Reads the volatile field once into a local so the null check and the return see the same
    // value.
    X509TrustManager result = m_platformTrustManager;
    if (result == null)
    {
      try
      {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the platform's default trust store.
        factory.init((KeyStore) null);
        // Keeps the first X509TrustManager the factory offers and ignores any other kinds of
        // manager.
        for (javax.net.ssl.TrustManager candidate : factory.getTrustManagers())
          if (candidate instanceof X509TrustManager)
          {
            result = (X509TrustManager) candidate;
            break;
          }
      }
      catch (GeneralSecurityException e)
      {
        // Wraps factory failures so callers only see CertificateException, the one checked type
        // the check methods declare.
        throw new CertificateException(e);
      }
      if (result == null)
        throw new CertificateException("No X509TrustManager available");
      m_platformTrustManager = result;
    }
    return result;
  }

  @Override
  public void initialize(final XQueryEngine engine) throws TLException
  {
    // Replaces the shared static log, so every instance logs through the engine from here on.
    log = engine.getInternalContext().getLog();
  }

  @Override
  public void checkClientTrusted(final X509Certificate[] certs, final String authType) throws CertificateException
  {
    if (log.isLoggingEnabledForInfo())
      log.info("[https.TrustManager]: checkClientTrusted() called for " + authType);

    platformTrustManager().checkClientTrusted(certs, authType);
  }

  @Override
  public void checkServerTrusted(final X509Certificate[] certs, final String authType) throws CertificateException
  {
    if (log.isLoggingEnabledForInfo())
      log.info("[https.TrustManager]: checkServerTrusted() called for " + authType);

    platformTrustManager().checkServerTrusted(certs, authType);
  }

  @Override
  public final X509Certificate[] getAcceptedIssuers()
  {
    if (log.isLoggingEnabledForInfo())
      log.info("[https.TrustManager]: getAcceptedIssuers() called.");

    // getAcceptedIssuers declares no checked exception, so a failed lookup yields an empty array
    // instead of an error.
    try
    {
      return platformTrustManager().getAcceptedIssuers();
    }
    catch (CertificateException e)
    {
      return new X509Certificate[0];
    }
  }
}
