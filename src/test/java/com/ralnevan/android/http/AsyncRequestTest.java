/*
 * Runs AsyncRequest against a local HttpServer whose paths each answer in a fixed way, recording
 * the handler's callbacks in order. send builds the request from RequestParams and runs it on the
 * calling thread; run and json wrap it with a plain or a JSON handler. Both tests call them from a
 * worker thread and join it before reading the results.
 */
package com.ralnevan.android.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.ralnevan.android.Error;

import org.apache.http.client.HttpResponseException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A request through the SDK's own HTTP path, with httpclient's classes beside android-all's. */
@RunWith(RobolectricTestRunner.class)
public class AsyncRequestTest {
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which send reads back from getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/empty")) {
                // A length of -1 sends the 204 with no body, which the handler sees as a success
                // with an empty body.
                exchange.sendResponseHeaders(204, -1);
                exchange.close();
                return;
            } else if (path.equals("/cut")) {
                // The body breaks off: the connection closes after 7 of 100 bytes.
                exchange.sendResponseHeaders(200, 100);
                exchange.getResponseBody().write("partial".getBytes(StandardCharsets.UTF_8));
                exchange.close();
                return;
            }
            // Paths other than /ok, /json and /method answer 404 with the body missing. /ok echoes
            // hello plus the query, so a set to "b c" comes back as hello a=b+c.
            boolean found = path.equals("/ok");
            String query = exchange.getRequestURI().getQuery();
            if (path.equals("/json")) {
                found = true;
                // Drops the leading = that send's empty parameter name leaves in the query.
                query = query.substring(1);
            } else if (path.equals("/method")) {
                found = true;
                // Echoes the method, so the /method case shows that the built POST was used.
                query = exchange.getRequestMethod();
            }
            byte[] body = (found ? (path.equals("/ok") ? "hello " : "") + query : "missing")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private List<String> run(String path) {
        final List<String> events = new ArrayList<>();
        ResponseHandler handler = new ResponseHandler() {
            @Override public void onStart() { events.add("start"); }
            @Override public void onFinish() { events.add("finish"); }
            @Override public void onSuccess(String body) { events.add("success:" + body); }
            @Override public void onFailure(Throwable e, String data) {
                // HTTP errors record their status code, and other failures the exception's simple
                // class name, followed by the data passed along.
                events.add("failure:" + (e instanceof HttpResponseException ? ((HttpResponseException) e).getStatusCode()
                        : e.getClass().getSimpleName()) + ":" + data);
            }
        };
        send(path, "a", "b c", handler);
        return events;
    }

    /** The JSON body is given as the query "=" + body; returns what the JSON handler hears. */
    private List<String> json(String body) {
        final List<String> events = new ArrayList<>();
        send("/json", "", body, new JsonResponseHandler() {
            @Override public void onSuccess(JSONObject object) { events.add("success:" + object); }
            @Override public void onApiError(Error e, JSONObject response) { events.add("error:" + e.getCode() + ":" + e.getDescription()); }
        });
        return events;
    }

    private void send(String path, String name, String value, ResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.setPath(path);
        params.addParam(name, value);
        // A method name built at runtime, not the library's constant.
        params.setMethod(path.equals("/method") ? new StringBuilder("PO").append("ST").toString() : null);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Created off the main looper, the handler calls back inline on the request thread.
        new AsyncRequest(new DefaultHttpClient(), new BasicHttpContext(), params.buildRequest(base), handler, params).run();
    }

    @Test
    public void successCarriesTheBodyAndFailureTheStatus() throws Exception {
        final List<List<String>> results = new ArrayList<>();
        // The calls run on a worker thread, and join() waits for it, so every callback is recorded
        // before the asserts.
        Thread worker = new Thread(() -> {
            results.add(run("/ok"));
            results.add(run("/gone"));
            results.add(run("/empty"));
            results.add(run("/cut"));
            results.add(run("/method"));
        });
        worker.start();
        worker.join();
        assertEquals(List.of("start", "success:hello a=b+c", "finish"), results.get(0));
        assertEquals(List.of("start", "failure:404:missing", "finish"), results.get(1));
        // The 204 reply gives success with an empty body, still between start and finish.
        assertEquals(List.of("start", "success:", "finish"), results.get(2));
        // The cut body fails with ConnectionClosedException and no data, and finish still follows.
        assertEquals(List.of("start", "failure:ConnectionClosedException:null", "finish"), results.get(3));
        assertEquals(List.of("start", "success:POST", "finish"), results.get(4));
        assertTrue(results.size() == 5);
    }

    @Test
    public void jsonErrorsAndValuesReachOnApiError() throws Exception {
        final List<List<String>> results = new ArrayList<>();
        Thread worker = new Thread(() -> {
            results.add(json("{\"error\":3,\"error_msg\":\"bad\"}"));
            results.add(json("{\"error\":true,\"error_msg\":\"bad\"}"));
            results.add(json("\"text\""));
            results.add(json("{\"error\":{\"code\":404}}"));
        });
        worker.start();
        worker.join();
        // A numeric error is used as the code, and error true gives code 0. A JSON string that is
        // not an object gives 10004 Invalid Data.
        assertEquals(List.of("error:3:bad"), results.get(0));
        assertEquals(List.of("error:0:bad"), results.get(1));
        assertEquals(List.of("error:10004:Invalid Data"), results.get(2));
        // A JSON-RPC error object is the caller's to read.
        assertEquals(List.of("success:{\"error\":{\"code\":404}}"), results.get(3));
    }
}
