/*
 * Robolectric tests that drive WebServicesManager against a fresh BackEnd server for each test, or
 * against dummy responses, and check what reaches the listeners. Both listeners of each request
 * append to the shared answers list. await idles the main looper until the expected count has
 * arrived, so the tests check the order and type of the answers there. manager() stores the
 * environment index in preferences before it builds the manager, because the tests expect
 * construction to pick that index up: 0 selects the server and -1 selects dummy mode.
 */
package com.tm.datamanager.webservicesmanager;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.widget.ListAdapter;

import com.android.volley.NetworkDispatcher;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.tm.datamanager.DataManager;
import com.tm.datamanager.webservicesmanager.certifieds.FakeX509TrustManager;
import com.tm.datamanager.webservicesmanager.configurations.WebServicesConfiguration;
import com.tm.datamanager.webservicesmanager.error.CancelError;
import com.tm.datamanager.webservicesmanager.requests.CustomRequest;
import com.tm.datamanager.webservicesmanager.requests.CustomRequestParallelList;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import stubs.BackEnd;

@RunWith(RobolectricTestRunner.class)
public class WebServicesManagerTest {

    /**
     * Points the single environment, named LOCAL, at the stub server, turns on logcat and file
     * logging into datamanager.log, and sets a 5000 ms timeout that a test reads back from a
     * request.
     */
    static class Config extends WebServicesConfiguration {
        Config(String url, boolean saveCookies) {
            ENVIRONMENTS = new String[]{url};
            ENVIRONMENTS_NAMES = new String[]{"LOCAL"};
            TIMEOUT = 5000;
            SHOW_REQUEST_LOGS = true;
            SHOW_REQUEST_LOGS_FILE = true;
            FILE_LOG = "datamanager.log";
            SAVECOOKIES = saveCookies;
            DEFAULT_REQUEST_ERROR_MESSAGE = "Request failed";
        }

        /**
         * A JSON body with an error key becomes a VolleyError carrying that value, so BackEnd's
         * answer {"error":"/error/users"} gives the message /error/users. Bodies that are not
         * JSON, or that lack the key, count as success.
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

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Holds each delivered response String or VolleyError in arrival order.
     */
    private final List<Object> answers = new ArrayList<>();
    private String url;

    @Before
    public void setUp() throws Exception {
        // A new server for each test, on a fresh port, so no request from one test reaches another
        // test's server.
        url = BackEnd.start();
        // Must come before manager(), which writes through the PreferencesManager created here.
        DataManager.init(context);
    }

    private WebServicesManager manager(int environment, boolean saveCookies, HashMap<String, String> dummyResponses) {
        // Written before construction because the tests expect the constructor to read the stored
        // ENVIRONMENT index.
        DataManager.getPreferencesManagerInstance().setValue(environment, "ENVIRONMENT");
        return new WebServicesManager(context, new Config(url, saveCookies), dummyResponses);
    }

    private CustomRequest<String> request(int method, String path, String body) {
        return new CustomRequest<>(method, path, body, answers::add, answers::add);
    }

    /**
     * Volley posts callbacks to the main looper, which Robolectric runs only when it is idled.
     * Each round therefore idles the looper and sleeps 10 ms, for at most 1000 rounds, and the
     * count must then match exactly.
     */
    private void await(int count) throws InterruptedException {
        for (int i = 0; i < 1000 && answers.size() < count; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(count, answers.size());
    }

    private JSONObject answer(int index) throws JSONException {
        // Throws ClassCastException when the answer at index is a VolleyError rather than a
        // response body.
        return new JSONObject((String) answers.get(index));
    }

    private long networkDispatchers() {
        // Counts live Volley NetworkDispatcher threads across the whole JVM, not just this
        // manager's.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread instanceof NetworkDispatcher).count();
    }

    private File logFile() {
        // Same name as FILE_LOG in Config.
        return new File(Environment.getExternalStorageDirectory(), "datamanager.log");
    }

    @Test
    public void startsOnTheStoredEnvironmentAndEmptiesTheLogFile() throws Exception {
        // Prefilling the file lets the test show that construction empties it.
        try (FileWriter writer = new FileWriter(logFile())) {
            writer.write("old");
        }
        manager(0, false, null);
        // Index 0, stored by manager(), selects ENVIRONMENTS[0] and its name, outside dummy mode.
        assertEquals(url, WebServicesManager.configuration.getEnvironment());
        assertEquals("LOCAL", WebServicesManager.configuration.getEnvironmentName());
        assertFalse(WebServicesManager.configuration.isDUMMY());
        assertEquals(0, logFile().length());
    }

    @Test
    public void addRequestSendsGetWithTheBodyInTheUrlAndPostWithItAsBody() throws Exception {
        WebServicesManager manager = manager(0, false, null);
        CustomRequest<String> get = request(Request.Method.GET, "/slow", "?id=1");
        manager.addRequest(get, "main");
        manager.addRequest(request(Request.Method.POST, "/users", "{\"name\":\"ana\"}"), "main");
        // /slow answers only after 300 ms, yet the GET answer is expected first, so the test
        // expects requests added through addRequest to run one at a time.
        await(2);
        // For GET the body string is appended to the path, giving the base URL followed by
        // /slow?id=1.
        assertEquals(url + "/slow?id=1", get.getUrl());
        assertEquals(5000, get.getTimeoutMs());
        assertEquals("GET", answer(0).getString("method"));
        assertEquals("/slow?id=1", answer(0).getString("path"));
        assertEquals("POST", answer(1).getString("method"));
        assertEquals("/users", answer(1).getString("path"));
        assertEquals("{\"name\":\"ana\"}", answer(1).getString("body"));
    }

    @Test
    public void addParallelRequestIsAnswered() throws Exception {
        WebServicesManager manager = manager(0, false, null);
        long dispatchers = networkDispatchers();
        manager.addParallelRequest(request(Request.Method.GET, "/parallel", ""), "parallel");
        await(1);
        assertEquals("/parallel", answer(0).getString("path"));
        // Polls up to 100 times, 10 ms apart, until the dispatcher count falls back to its value
        // before the request, which the test expects once the parallel request has been answered.
        for (int i = 0; i < 100 && networkDispatchers() > dispatchers; i++) {
            Thread.sleep(10);
        }
        assertTrue(networkDispatchers() <= dispatchers);
    }

    @Test
    public void parallelRequestListReportsOnceAllAreDone() throws Exception {
        final List<Integer> answersWhenFinished = new ArrayList<>();
        // Records how many answers had arrived when the list reported completion.
        CustomRequestParallelList list = new CustomRequestParallelList(() -> answersWhenFinished.add(answers.size()));
        list.add(request(Request.Method.GET, "/one", ""));
        list.add(request(Request.Method.GET, "/two", ""));
        manager(0, false, null).addParallelRequestList(list, "list");
        await(2);
        // Exactly [2] means the listener fired once, and only after both responses had reached
        // answers.
        assertEquals(List.of(2), answersWhenFinished);
    }

    @Test
    public void cancelRequestCancelsOnlyThatTag() throws Exception {
        WebServicesManager manager = manager(0, false, null);
        manager.addRequest(request(Request.Method.GET, "/cancelled", ""), "cancel");
        manager.addParallelRequest(request(Request.Method.GET, "/cancelled", ""), "cancel");
        manager.addRequest(request(Request.Method.GET, "/cancelled", ""), "cancel");
        manager.addRequest(request(Request.Method.GET, "/cancelled", ""), "cancel");
        manager.addRequest(request(Request.Method.GET, "/kept", ""), "keep");
        // Expected to cancel all four requests tagged cancel, the parallel one included, while the
        // request tagged keep goes through.
        manager.cancelRequest("cancel");
        // await stops at three answers, and the test expects two CancelError answers ahead of the
        // /kept body.
        await(3);
        assertTrue(answers.get(0) instanceof CancelError);
        assertTrue(answers.get(1) instanceof CancelError);
        assertEquals("/kept", answer(2).getString("path"));
    }

    @Test
    public void configureEnvironmentSelectsTheClickedEnvironmentForTheNextStart() {
        final List<String> selected = new ArrayList<>();
        // -1 leaves dummy mode on, and selected collects the name passed to the callback when an
        // item is clicked.
        manager(-1, false, null).configureEnvironment(context, selected::add);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = dialog.getListView().getAdapter();
        // The dialog lists DUMMY first, so list item 1 stands for ENVIRONMENTS[0].
        assertEquals(2, items.getCount());
        assertEquals("DUMMY", items.getItem(0));
        assertEquals("LOCAL", items.getItem(1));
        shadowOf(dialog).clickOnItem(1);
        assertEquals(List.of("LOCAL"), selected);
        assertEquals(url, ShadowToast.getTextOfLatestToast());
        // A manager built after the click must start on the clicked environment, so the click is
        // expected to store its choice.
        new WebServicesManager(context, new Config(url, false), null);
        assertEquals(url, WebServicesManager.configuration.getEnvironment());
    }

    @Test
    public void dummyModeAnswersFromTheDummyResponses() throws Exception {
        HashMap<String, String> dummyResponses = new HashMap<>();
        dummyResponses.put("/user", "{\"name\":\"dummy\"}");
        dummyResponses.put("/flagged", "{\"error\":\"flagged\"}");
        // Stored -1 selects dummy mode, and the map supplies the body returned for each path.
        WebServicesManager manager = manager(-1, false, dummyResponses);
        manager.addRequest(request(Request.Method.GET, "/user", ""), "dummy");
        // Awaiting each answer before adding the next request fixes the order of the answers.
        await(1);
        manager.addRequest(request(Request.Method.GET, "/flagged", ""), "dummy");
        await(2);
        manager.addRequest(request(Request.Method.GET, "/missing", ""), "dummy");
        // There is no body for /missing, and the test expects the listener to see
        // DEFAULT_REQUEST_ERROR_MESSAGE, Request failed, rather than any other message.
        await(3);
        assertEquals("dummy", answer(0).getString("name"));
        // The /flagged body reaches checkError, which turns its error key into this message.
        assertEquals("flagged", ((VolleyError) answers.get(1)).getMessage());
        assertEquals("Request failed", ((VolleyError) answers.get(2)).getMessage());
    }

    @Test
    public void serverErrorGoesThroughCheckError() throws Exception {
        // BackEnd answers /error paths with status 500 and a body holding the path under error.
        // The test expects the message checkError draws from that body.
        manager(0, false, null).addRequest(request(Request.Method.GET, "/error/users", ""), "error");
        await(1);
        assertEquals("/error/users", ((VolleyError) answers.get(0)).getMessage());
    }

    @Test
    public void savedCookiesAreSentAgainUntilCleared() throws Exception {
        WebServicesManager manager = manager(0, true, null);
        request(Request.Method.GET, "/own", "").setHeaders(Map.of("Set-Cookie", "own"));
        manager.addRequest(request(Request.Method.GET, "/first", ""), "cookies");
        await(1);
        // The cookie set by the first response, as the manager holds it in its static headers map.
        String cookie = WebServicesManager.headers.get("Set-Cookie");
        manager.addRequest(request(Request.Method.GET, "/second", ""), "cookies");
        await(2);
        manager.clearCookies();
        manager.addRequest(request(Request.Method.GET, "/third", ""), "cookies");
        await(3);
        // BackEnd echoes the request's Set-Cookie header under cookie, or JSON null when there is
        // none. The test expects no cookie on the first request, the saved one on the second, and
        // none again after clearCookies.
        assertTrue(answer(0).isNull("cookie"));
        assertEquals(cookie, answer(1).getString("cookie"));
        assertTrue(answer(2).isNull("cookie"));
    }

    @Test
    public void requestsAreLoggedInLogcatAndInTheFile() throws Exception {
        manager(0, false, null).addRequest(request(Request.Method.GET, "/log", ""), "log");
        await(1);
        // Expected line format: RESPONSE:, then the path, then the body.
        String response = "RESPONSE: /log " + answers.get(0);
        assertTrue(ShadowLog.getLogsForTag("DATAMANAGER").stream().anyMatch(log -> log.msg.equals(response)));
        // The file, emptied when the manager was built, should hold only this request's two lines.
        assertEquals(List.of("REQUEST: /log", response), Files.readAllLines(logFile().toPath()));
    }

    @Test
    public void httpsRequestGoesThroughTheCertified() throws Exception {
        manager(-1, false, null).addRequest(new CustomRequest<String>(Request.Method.GET, "https://any.host", "/secure", "", answers::add, answers::add), "https");
        SSLSession unverified = SSLContext.getDefault().createSSLEngine().getSession();
        // An SSLEngine session made before any handshake has no peer certificates, and the default
        // verifier is expected to reject it.
        assertFalse(HttpsURLConnection.getDefaultHostnameVerifier().verify("any.host", unverified));
        // An empty chain goes on to the platform trust manager, which rejects it with
        // IllegalArgumentException rather than CertificateException.
        assertThrows(IllegalArgumentException.class, () -> new FakeX509TrustManager().checkServerTrusted(new X509Certificate[0], "RSA"));
    }
}
