/*
 * Sends HTTP requests through Volley queues. A main queue runs one request at a time: later ones
 * wait in a FIFO list and are released one by one by this object's finished-listener. Each
 * parallel request instead gets its own fresh queue, which is stopped and dropped when that
 * request finishes. The configuration and the saved headers sit in static fields that
 * CustomRequest reads to build its URLs and headers, so this constructor has to set them before
 * any request is built. Choosing an environment is stored as an int preference, where -1 means
 * dummy. It swaps the main queue for a DummyRequestQueue or a real Volley queue and sets the base
 * URL.
 */
package com.tm.datamanager.webservicesmanager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.tm.datamanager.DataManager;
import com.tm.datamanager.webservicesmanager.certifieds.BaseCertified;
import com.tm.datamanager.webservicesmanager.certifieds.FakeX509TrustManager;
import com.tm.datamanager.webservicesmanager.configurations.DummyResponses;
import com.tm.datamanager.webservicesmanager.configurations.WebServicesConfiguration;
import com.tm.datamanager.webservicesmanager.requests.CustomRequest;
import com.tm.datamanager.webservicesmanager.requests.CustomRequestParallelList;
import com.tm.datamanager.webservicesmanager.requests.DummyRequestQueue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class WebServicesManager implements RequestQueue.RequestFinishedListener {

    private RequestQueue requestQueue;
    /**
     * Requests waiting while currentRequest is running, released in insertion order, one per
     * finished callback.
     */
    private LinkedList<Request> queue;
    /**
     * Non-null while the main queue has a request in flight; addRequest uses null to choose
     * between starting at once and deferring.
     */
    private Request currentRequest;
    /**
     * Keeps each live parallel queue reachable so cancelRequest can reach it; every queue removes
     * itself when its request finishes.
     */
    private ArrayList<RequestQueue> parallelRequestQueues = new ArrayList<>();
    private Context context;
    /**
     * Shared with CustomRequest: when SAVECOOKIES is on, it is filled from the latest response
     * headers and sent by requests that have no headers of their own.
     */
    public static Map<String, String> headers;
    private BaseCertified certified;
    public static WebServicesConfiguration configuration;

    public WebServicesManager(Context context, WebServicesConfiguration configuration, HashMap<String, String> dummyResponses) {

        queue = new LinkedList<>();

        this.context = context;

        WebServicesManager.configuration = configuration;

        certified = configuration.getCertified() != null ? configuration.getCertified() : new FakeX509TrustManager();

        if (dummyResponses != null) {
            DummyResponses.DUMMY_RESPONSES = dummyResponses;
        }

        // Start with no saved headers, so requests use their own headers or the Volley defaults.
        headers = null;

        // Restores the last chosen environment index; selectEnvironment writes the same index back
        // to preferences.
        selectEnvironment(DataManager.getPreferencesManagerInstance().getIntValue("ENVIRONMENT"));

        requestQueue = generateRequestQueue();
        requestQueue.addRequestFinishedListener(this);

        // generateLogFile opens the file without append and writes an empty string, so each run's
        // log starts empty; CustomRequest.writeLogInFile appends after that.
        if (configuration.isSHOW_REQUEST_LOGS_FILE()) {
            generateLogFile();
        }

    }

    private void generateLogFile() {
        File root = Environment.getExternalStorageDirectory();
        File logFile = new File(root.getAbsolutePath() + "/" + configuration.getFILE_LOG());
        try {
            FileWriter writer = new FileWriter(logFile, false);
            writer.append("");
            writer.flush();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the DUMMY flag at call time, so parallel queues created after an environment switch
     * follow the new mode.
     */
    private RequestQueue generateRequestQueue() {
        if (configuration.isDUMMY()) {
            return new DummyRequestQueue();
        } else {
            return Volley.newRequestQueue(context.getApplicationContext());
        }
    }

    @Override
    public void onRequestFinished(Request request) {
        currentRequest = null;
        if (queue.size() != 0) {
            currentRequest = requestQueue.add(queue.removeFirst());
        }
    }

    public void addRequest(Request request, String tag) {
        // The tag is what cancelRequest matches on.
        request.setTag(tag);
        configureRetryPolicy(request);
        if (request.getUrl().contains("https://")) {
            certified.allowAllSSL();
        }
        if (currentRequest == null) {
            currentRequest = requestQueue.add(request);
        } else {
            queue.addLast(request);
        }
    }

    /**
     * A separate queue per call means this request never waits behind the main queue's
     * one-at-a-time chain.
     */
    public void addParallelRequest(Request request, String tag) {
        final RequestQueue requestQueue = generateRequestQueue();
        request.setTag(tag);
        configureRetryPolicy(request);
        if (request.getUrl().contains("https://")) {
            certified.allowAllSSL();
        }

        requestQueue.add(request);
        requestQueue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
            @Override
            public void onRequestFinished(Request<Object> request) {
                parallelRequestQueues.remove(requestQueue);
                // The queue holds only this one request, so its dispatcher threads can be stopped
                // as soon as it finishes.
                requestQueue.stop();
            }
        });
        parallelRequestQueues.add(requestQueue);
    }

    /**
     * Like addParallelRequest, but for every list entry; each finished request calls
     * requestList.finishRequest() once.
     */
    public void addParallelRequestList(final CustomRequestParallelList requestList, String tag) {
        for (CustomRequest request : requestList) {
            final RequestQueue requestQueue = generateRequestQueue();
            request.setTag(tag);
            configureRetryPolicy(request);
            requestQueue.add(request);
            if (request.getUrl().contains("https://")) {
                certified.allowAllSSL();
            }
            requestQueue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
                @Override
                public void onRequestFinished(Request<Object> request) {
                    parallelRequestQueues.remove(requestQueue);
                    requestQueue.stop();
                    requestList.finishRequest();
                }
            });

            parallelRequestQueues.add(requestQueue);
        }
    }

    private void configureRetryPolicy(Request request) {
        request.setRetryPolicy(new DefaultRetryPolicy(configuration.getTIMEOUT(), configuration.getATTEMPTS(), configuration.getBACKOFFMULTIPLIER()));
    }

    /**
     * Cancels across the main queue and every parallel queue. It also drops waiting entries that
     * Volley has not seen yet. Iterating a copy allows removing from queue inside the loop.
     */
    public void cancelRequest(String tag) {
        this.requestQueue.cancelAll(tag);
        for (RequestQueue requestQueue : parallelRequestQueues) {
            requestQueue.cancelAll(tag);
        }
        for (Request request : new ArrayList<>(queue)) {
            if (request.getTag().equals(tag)) {
                queue.remove(request);
            }
        }
    }


    public interface OnEnvironmentSelectedListener {
        public void onEnvironmentSelected(String selectedEnvironment);
    }


    public void configureEnvironment(final Context context, final OnEnvironmentSelectedListener onEnvironmentSelectedListener) {


        // DUMMY is placed at position 0, ahead of the configured names, so dialog position p maps
        // to environment index p - 1. Example: names {"DEV","PRO"} give {"DUMMY","DEV","PRO"}, and
        // tapping "PRO" (2) selects index 1.
        String[] list = {"DUMMY"};
        if (configuration.getENVIRONMENTS_NAMES() != null) {
            list = new String[configuration.getENVIRONMENTS_NAMES().length + 1];
            list[0] = "DUMMY";
            for (int i = 0; i < configuration.getENVIRONMENTS_NAMES().length; i++) {
                list[i + 1] = configuration.getENVIRONMENTS_NAMES()[i];
            }
        }


        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("ENVIRONMENTS");
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                android.R.layout.select_dialog_singlechoice, list);

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Position 0 is the DUMMY entry, which maps to index -1
                selectEnvironment(which - 1);
                if (onEnvironmentSelectedListener != null) {
                    onEnvironmentSelectedListener.onEnvironmentSelected(configuration.getEnvironmentName());
                }
                // Shows the base URL that was picked, which is empty for the dummy entry.
                Toast.makeText(context, configuration.getEnvironment(), Toast.LENGTH_SHORT).show();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * which is -1 for dummy, or an index that must be valid in both ENVIRONMENTS and
     * ENVIRONMENTS_NAMES. The flag is set before the queue is generated so the new queue matches
     * the mode, and the index is persisted for the constructor to restore.
     */
    private void selectEnvironment(int which) {
        configuration.setDUMMY(which == -1);
        requestQueue = generateRequestQueue();
        requestQueue.addRequestFinishedListener(this);
        configuration.setEnvironment(which == -1 ? "" : configuration.getENVIRONMENTS()[which]);
        configuration.setEnvironmentName(which == -1 ? "DUMMY" : configuration.getENVIRONMENTS_NAMES()[which]);
        DataManager.getPreferencesManagerInstance().setValue(which, "ENVIRONMENT");
    }


    /**
     * Later requests fall back to their own or default headers until a response refills the map
     * while SAVECOOKIES is on.
     */
    public void clearCookies() {
        headers = null;
    }
}
