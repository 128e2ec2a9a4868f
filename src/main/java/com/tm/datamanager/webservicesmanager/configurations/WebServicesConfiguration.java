/*
 * Abstract holder of back-end settings. A subclass constructor assigns the protected fields and
 * callers read them through the getters. Timeout, attempts and backoff fall back to Volley's
 * DefaultRetryPolicy values when a subclass leaves them unset. The dummy flag and the chosen
 * environment are runtime state that change only through their setters. checkError is the subclass
 * hook that turns a response body into an error.
 */
package com.tm.datamanager.webservicesmanager.configurations;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.VolleyError;
import com.tm.datamanager.webservicesmanager.certifieds.BaseCertified;

// The app's settings for its back end: a subclass sets the protected fields
public abstract class WebServicesConfiguration {

    /**
     * Base URLs, paired by index with the display names in ENVIRONMENTS_NAMES.
     */
    protected String[] ENVIRONMENTS;
    protected String[] ENVIRONMENTS_NAMES;
    protected int TIMEOUT = DefaultRetryPolicy.DEFAULT_TIMEOUT_MS;
    protected int ATTEMPTS = DefaultRetryPolicy.DEFAULT_MAX_RETRIES;
    protected float BACKOFFMULTIPLIER = DefaultRetryPolicy.DEFAULT_BACKOFF_MULT;
    protected boolean SHOW_REQUEST_LOGS;
    protected boolean SHOW_REQUEST_LOGS_FILE;
    protected String FILE_LOG;
    protected boolean SAVECOOKIES;
    protected String DEFAULT_REQUEST_ERROR_MESSAGE;
    /**
     * Stays null unless a subclass assigns it, and getCertified then returns null.
     */
    protected BaseCertified certified;

    /**
     * Runtime state rather than a subclass setting: only the setters below change these three
     * fields.
     */
    private boolean DUMMY;
    private String environment;
    private String environmentName;

    // The error in a response body, null when it is none
    public abstract VolleyError checkError(String response);

    public String[] getENVIRONMENTS() {
        return ENVIRONMENTS;
    }

    public String[] getENVIRONMENTS_NAMES() {
        return ENVIRONMENTS_NAMES;
    }

    public int getTIMEOUT() {
        return TIMEOUT;
    }

    public int getATTEMPTS() {
        return ATTEMPTS;
    }

    public float getBACKOFFMULTIPLIER() {
        return BACKOFFMULTIPLIER;
    }

    public boolean isSHOW_REQUEST_LOGS() {
        return SHOW_REQUEST_LOGS;
    }

    public boolean isSHOW_REQUEST_LOGS_FILE() {
        return SHOW_REQUEST_LOGS_FILE;
    }

    public String getFILE_LOG() {
        return FILE_LOG;
    }

    public boolean isSAVECOOKIES() {
        return SAVECOOKIES;
    }

    public String getDEFAULT_REQUEST_ERROR_MESSAGE() {
        return DEFAULT_REQUEST_ERROR_MESSAGE;
    }

    public BaseCertified getCertified() {
        return certified;
    }

    public boolean isDUMMY() {
        return DUMMY;
    }

    public void setDUMMY(boolean DUMMY) {
        this.DUMMY = DUMMY;
    }

    public String getEnvironment() {
        return environment;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    public String getEnvironmentName() {
        return environmentName;
    }

    public void setEnvironmentName(String environmentName) {
        this.environmentName = environmentName;
    }
}
