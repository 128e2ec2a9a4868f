/*
 * Sample use of the library under Robolectric. It initializes DataManager, stores environment
 * index 0, builds a WebServicesManager on a fresh BackEnd server, then sends a GET, a POST and a
 * request to an error path, printing each answer with its arrival number.
 */
package example;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.tm.datamanager.DataManager;
import com.tm.datamanager.webservicesmanager.WebServicesManager;
import com.tm.datamanager.webservicesmanager.configurations.WebServicesConfiguration;
import com.tm.datamanager.webservicesmanager.requests.CustomRequest;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.BackEnd;

// An app using the library, run under Robolectric
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * Sets only the environments, the names and the default error message, leaving logging and
     * cookie saving off and Volley's retry defaults in place.
     */
    static class Configuration extends WebServicesConfiguration {
        Configuration(String url) {
            ENVIRONMENTS = new String[]{url};
            ENVIRONMENTS_NAMES = new String[]{"LOCAL"};
            DEFAULT_REQUEST_ERROR_MESSAGE = "Something went wrong";
        }

        /**
         * An error key in a JSON body marks a failure, and any other body counts as success.
         */
        @Override
        public VolleyError checkError(String response) {
            try {
                JSONObject json = new JSONObject(response);
                return json.has("error") ? new VolleyError(json.getString("error")) : null;
            } catch (JSONException e) {
                return null;
            }
        }
    }

    /**
     * Counts answers of either kind, since both listeners increment it on the main looper.
     */
    private int answers;

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DataManager.init(context);
        // Must follow DataManager.init, because the preferences manager is null until then, and
        // must come before the WebServicesManager constructor.
        DataManager.getPreferencesManagerInstance().setValue(0, "ENVIRONMENT");
        WebServicesManager manager = new WebServicesManager(context, new Configuration(BackEnd.start()), null);

        manager.addRequest(request(Request.Method.GET, "/users", "?page=1"), "example");
        manager.addRequest(request(Request.Method.POST, "/users", "{\"name\":\"Ana\"}"), "example");
        // BackEnd answers this path with status 500 and an error body, so this one is expected to
        // print through the error listener.
        manager.addRequest(request(Request.Method.GET, "/error/users", ""), "example");
        // Callbacks arrive only while the main looper is idled. The loop stops after three answers
        // or 500 rounds of 10 ms sleep, and it asserts nothing either way.
        for (int i = 0; i < 500 && answers < 3; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private CustomRequest<String> request(int method, String path, String body) {
        return new CustomRequest<String>(method, path, body,
                response -> System.out.println(++answers + " RESPONSE " + response),
                error -> System.out.println(++answers + " ERROR " + error.getMessage()));
    }
}
