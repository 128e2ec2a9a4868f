package com.tm.datamanager.webservicesmanager.configurations;

import java.util.HashMap;

/**
 * Shared by every DummyRequestQueue. A path with no entry here fails its request.
 */
public class DummyResponses {

    // The response body for each request path
    public static HashMap<String, String> DUMMY_RESPONSES = new HashMap<>();
}
