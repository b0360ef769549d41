/*
 * Posts a batch payload as a UTF-8 string entity to /pipes/r.2/bulk_record_stats under the
 * configured base URL, using BaseHttpClient backed by a one-thread pool. isOpen reports whether
 * that pool is still running. Once the pool is shut down, sendPayload drops payloads with an info
 * log instead of sending. The listener is handed straight to the client's execute.
 */
package com.ralnevan.android.analytics;

import com.ralnevan.android.http.BaseHttpClient;
import com.ralnevan.android.http.RequestParams;
import com.ralnevan.android.http.ResponseHandler;
import com.ralnevan.android.utils.DebugLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.http.entity.StringEntity;

public final class NgPipesSender implements PayloadSender {

    private BaseHttpClient client = new BaseHttpClient();
    private ExecutorService executor;

    NgPipesSender(String pipesUrl) {
        executor = Executors.newFixedThreadPool(1);
        // Executors.newFixedThreadPool returns a ThreadPoolExecutor, so the cast holds.
        client.setThreadPool((ThreadPoolExecutor) executor);
        client.setBaseUrl(pipesUrl);
    }

    /**
     * Sends an ngpipes request.
     * The payload is posted as a batch to the bulk_record_stats API, version 1.0.
     */
    @Override
    public final void sendPayload(String payload, ResponseHandler listener) throws Exception {
        // Checks shutdown under the same monitor that isOpen uses.
        synchronized (this) {
            if (executor.isShutdown()) {
                DebugLog.info("NGPipesSender", "Closed. Dropping message:" + payload);
                // A dropped payload gets no listener callback at all.
                return;
            }
        }

        StringEntity entity = new StringEntity(payload, "utf-8");
        RequestParams params = new RequestParams();
        params.setMethod("POST");
        params.setEntity(entity);
        params.setPath("/pipes/r.2/bulk_record_stats");
        // Declares the body as a JSON batch and sets the API version the endpoint expects.
        params.addHeader("Content-Type", "application/json+batch");
        params.addHeader("X-Ngpipes-Api", "1.0");
        params.addHeader("If-None-Match", "0");
        DebugLog.verbose("NGPipesSender", "Sending : " + client.getBaseUrl() + params.getPath());
        client.execute(params, listener);
    }

    @Override
    public final synchronized boolean isOpen() {
        return !executor.isShutdown();
    }
}
