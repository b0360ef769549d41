package com.ralnevan.android.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.HttpResponseException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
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
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/ok");
            byte[] body = (found ? "hello " + exchange.getRequestURI().getQuery() : "missing")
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
                events.add("failure:" + ((HttpResponseException) e).getStatusCode() + ":" + data);
            }
        };
        RequestParams params = new RequestParams();
        params.setPath(path);
        params.addParam("a", "b c");
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Created off the main looper, the handler calls back inline on the request thread.
        new AsyncRequest(new DefaultHttpClient(), new BasicHttpContext(), params.buildRequest(base), handler, params).run();
        return events;
    }

    @Test
    public void successCarriesTheBodyAndFailureTheStatus() throws Exception {
        final List<List<String>> results = new ArrayList<>();
        Thread worker = new Thread(() -> {
            results.add(run("/ok"));
            results.add(run("/gone"));
        });
        worker.start();
        worker.join();
        assertEquals(List.of("start", "success:hello a=b+c", "finish"), results.get(0));
        assertEquals(List.of("start", "failure:404:missing", "finish"), results.get(1));
        assertTrue(results.size() == 2);
    }
}
