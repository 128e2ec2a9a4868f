/*
 * Volley request whose URL is a base plus a path; the base is the shared configuration's
 * environment unless the caller passes one. It takes an optional priority, its own headers and
 * params. A response body is decoded to a string with the charset from its headers, screened by
 * configuration.checkError, then handed to parseResponse, which subclasses override; the default
 * returns the raw string. Network failures become either the configured error parsed from the body
 * or a VolleyError with the default message. With SAVECOOKIES on, each response's headers become
 * the shared headers that later requests send. Logcat and file logging depend on configuration
 * flags.
 */
package com.tm.datamanager.webservicesmanager.requests;

import android.os.Environment;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.tm.datamanager.webservicesmanager.WebServicesManager;
import com.tm.datamanager.webservicesmanager.error.CancelError;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;

import org.json.JSONException;

public class CustomRequest<T> extends JsonRequest<T> {

    /**
     * Kept here because setListener can replace it; deliverResponse uses this field rather than
     * the listener passed to the superclass.
     */
    private Response.Listener listener;

    private Map<String, String> params;
    private Map<String, String> headers;

    private String path;
    private String requestBody;
    private Response.ErrorListener errorListener;

    private static final String REQUEST_EXCEPTION = "REQUEST_EXCEPTION";
    private static final String RESPONSE = "response";
    private Priority priority;


    public CustomRequest(int method, String path, String requestBody, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        // The base URL is fixed at construction, so switching environment later does not change
        // requests already built.
        super(method, WebServicesManager.configuration.getEnvironment() + path, requestBody, listener, errorListener);
        this.path = path;
        this.requestBody = requestBody;
        this.listener = listener;
        this.errorListener = errorListener;
    }

    public CustomRequest(int method, String path, String requestBody, Response.Listener<T> listener, Response.ErrorListener errorListener, Priority priority) {
        super(method, WebServicesManager.configuration.getEnvironment() + path, requestBody, listener, errorListener);
        this.priority = priority;
        this.path = path;
        this.requestBody = requestBody;
        this.listener = listener;
        this.errorListener = errorListener;
    }

    /**
     * These variants take an explicit base url and ignore the configured environment.
     */
    public CustomRequest(int method, String url, String path, String requestBody, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url + path, requestBody, listener, errorListener);
        this.path = path;
        this.requestBody = requestBody;
        this.listener = listener;
        this.errorListener = errorListener;
    }

    public CustomRequest(int method, String url, String path, String requestBody, Response.Listener<T> listener, Response.ErrorListener errorListener, Priority priority) {
        super(method, url + path, requestBody, listener, errorListener);
        this.priority = priority;
        this.path = path;
        this.requestBody = requestBody;
        this.listener = listener;
        this.errorListener = errorListener;
    }

    @Override
    protected void deliverResponse(T response) {
        this.listener.onResponse(response);
    }


    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        if (WebServicesManager.configuration.isSHOW_REQUEST_LOGS()) {
            Log.e("DATAMANAGER", "REQUEST: " + path + requestBody);
        }
        if (WebServicesManager.configuration.isSHOW_REQUEST_LOGS_FILE()) {
            writeLogInFile("REQUEST: " + path + requestBody);
        }

        volleyError.printStackTrace();

        String errorString = "";
        VolleyError parseError = null;

        if (volleyError.getMessage() != null) {
            errorString = volleyError.getMessage();
        } else if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
            errorString = new String(volleyError.networkResponse.data);
            parseError = WebServicesManager.configuration.checkError(errorString);
        } else if (volleyError.networkResponse != null) {
            errorString = volleyError.networkResponse.statusCode + "";
        }

        Log.e("DATAMANAGER", "ERROR: " + errorString);

        if (WebServicesManager.configuration.isSHOW_REQUEST_LOGS_FILE()) {
            writeLogInFile("ERROR:  " + errorString);
        }


        if (parseError != null) {
            return parseError;
        }

        return new VolleyError(WebServicesManager.configuration.getDEFAULT_REQUEST_ERROR_MESSAGE()) ;

    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        if (WebServicesManager.configuration.isSAVECOOKIES()) {
            // Stores this response's map object itself, so removing Content-Length also changes
            // response.headers. The removal keeps a length taken from a response off later request
            // bodies.
            WebServicesManager.headers = response.headers;
            WebServicesManager.headers.remove("Content-Length");
        }

        if (WebServicesManager.configuration.isSHOW_REQUEST_LOGS()) {
            Log.e("DATAMANAGER", "REQUEST: " + path + requestBody);
        }
        if (WebServicesManager.configuration.isSHOW_REQUEST_LOGS_FILE()) {
            writeLogInFile("REQUEST: " + path + requestBody);
        }

        try {
            // Volley's parseCharset falls back to ISO-8859-1 when Content-Type names no charset.
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));

            if (WebServicesManager.configuration.isSHOW_REQUEST_LOGS()) {
                Log.e("DATAMANAGER", "RESPONSE: " + path + " " + jsonString);
            }

            if (WebServicesManager.configuration.isSHOW_REQUEST_LOGS_FILE()) {
                writeLogInFile("RESPONSE: " + path + " " + jsonString);
            }

            // A successfully received body can still count as an error; the error listener gets it
            // and deliverResponse is skipped.
            VolleyError volleyError = WebServicesManager.configuration.checkError(jsonString);
            if (volleyError != null) {
                return Response.error(volleyError);
            }

            return Response.success((T) parseResponse(jsonString), HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            e.printStackTrace();
            return Response.error(new VolleyError(WebServicesManager.configuration.getDEFAULT_REQUEST_ERROR_MESSAGE()));
        }
    }

    /**
     * Hook for subclasses; its result is cast unchecked to T in parseNetworkResponse.
     */
    protected Object parseResponse(String response) throws JSONException {
        return response;
    }

    /**
     * Opens in append mode on each call; WebServicesManager truncates the file when it is created.
     */
    public static void writeLogInFile(String text) {
        File root = Environment.getExternalStorageDirectory();
        File logFile = new File(root.getAbsolutePath() + "/" + WebServicesManager.configuration.getFILE_LOG());
        try {
            FileWriter writer = new FileWriter(logFile, true);
            writer.append(text + "\n");
            writer.flush();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Priority getPriority() {
        // Requests built without a priority fall back to Volley's default, NORMAL.
        if (priority == null) {
            return super.getPriority();
        } else {
            return priority;
        }
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        if (headers != null) {
            return headers;
        } else if (WebServicesManager.headers != null) {
            return WebServicesManager.headers;
        }
        return super.getHeaders();
    }

    @Override
    public Map<String, String> getParams() {
        if (params != null) {
            return params;
        } else {
            try {
                return super.getParams();
            } catch (AuthFailureError e) {
                Log.e(REQUEST_EXCEPTION, "Error en las cabeceras");
                return null;
            }
        }
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public Response.Listener getListener() {
        return listener;
    }

    public void setListener(Response.Listener listener) {
        this.listener = listener;
    }

    public String getPath() {
        return this.path;
    }

    // For anything but POST the request body is appended to the URL
    @Override
    public String getUrl() {
        return getMethod() == Method.POST ? super.getUrl() : super.getUrl() + requestBody;
    }

    @Override
    public void cancel() {
        // After Volley marks the request cancelled, the error listener gets a CancelError, so
        // callers hear about cancellations made through cancelRequest.
        super.cancel();
        errorListener.onErrorResponse(new CancelError());
    }
}
