/*
 * Base type whose allowAllSSL sets the process-wide TLS defaults that HttpsURLConnection uses.
 */
package com.tm.datamanager.webservicesmanager.certifieds;

public abstract class BaseCertified {

    public abstract void allowAllSSL();
}
