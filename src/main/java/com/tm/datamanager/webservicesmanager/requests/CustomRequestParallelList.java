package com.tm.datamanager.webservicesmanager.requests;

import java.util.ArrayList;

// Requests sent in parallel; the listener is told once all of them have finished
public class CustomRequestParallelList extends ArrayList<CustomRequest> {

    private OnRequestListFinishedListener listener;
    private int finishedRequests;

    public CustomRequestParallelList(OnRequestListFinishedListener listener) {
        this.listener = listener;
    }

    /**
     * Call this exactly once per request. The listener runs only when the count equals size(), so
     * an empty list never reports.
     */
    public void finishRequest() {
        if (++finishedRequests == size()) {
            listener.onRequestListFinished();
        }
    }

    public interface OnRequestListFinishedListener {
        public void onRequestListFinished();
    }
}
