/*
 * A Volley queue whose network layer opens no connection and instead serves bodies from
 * DummyResponses.DUMMY_RESPONSES, keyed by the request's path.
 */
package com.tm.datamanager.webservicesmanager.requests;

import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NoCache;
import com.tm.datamanager.webservicesmanager.configurations.DummyResponses;

// Answers each request with the dummy response stored under its path
public class DummyRequestQueue extends RequestQueue {

    public DummyRequestQueue() {
        super(new NoCache(), new Network() {
            @Override
            public NetworkResponse performRequest(Request<?> request) throws VolleyError {
                // Every request put in this queue has to be a CustomRequest, or this cast throws
                // ClassCastException.
                String path = ((CustomRequest) request).getPath();
                String response = DummyResponses.DUMMY_RESPONSES.get(path);
                if (response == null) {
                    // Volley hands this error to the request's error path.
                    throw new VolleyError("No dummy response for " + path);
                }
                // getBytes encodes the body with the platform default charset.
                return new NetworkResponse(response.getBytes());
            }
        });
        // Starting here lets the queue dispatch as soon as it is built.
        start();
    }
}
