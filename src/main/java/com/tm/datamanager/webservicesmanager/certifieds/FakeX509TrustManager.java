/*
 * Serves as the trust manager behind the default HTTPS socket factory while passing each server
 * check on to the platform's own trust manager, which is built lazily on the first check.
 * allowAllSSL puts back the hostname verifier captured when the class loaded and then installs a
 * socket factory built on this object. Both settings apply to every HttpsURLConnection opened
 * afterwards that sets none of its own.
 */
package com.tm.datamanager.webservicesmanager.certifieds;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

// Checks server certificates and hosts as the platform does
public class FakeX509TrustManager extends BaseCertified implements X509TrustManager {

    /**
     * Captured at class initialization, before allowAllSSL runs, so it holds whatever default was
     * in place at that moment.
     */
    private static final HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();
    private X509TrustManager defaultTrustManager;

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            if (defaultTrustManager == null) {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory use the platform's default trust store.
                factory.init((KeyStore) null);
                defaultTrustManager = (X509TrustManager) factory.getTrustManagers()[0];
            }
        } catch (GeneralSecurityException e) {
            // Wrapping keeps CertificateException as the only checked failure callers of this
            // method see.
            throw new CertificateException(e);
        }
        defaultTrustManager.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }

    @Override
    public void allowAllSSL() {
        HttpsURLConnection.setDefaultHostnameVerifier(DEFAULT_HOSTNAME_VERIFIER);
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{this}, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        } catch (GeneralSecurityException e) {
            // On failure the hostname verifier has already been reset, but the previous socket
            // factory stays in place.
            e.printStackTrace();
        }
    }
}
