package com.ralnevan.android.analytics;

import android.content.Context;

import com.ralnevan.android.http.ResponseHandler;
import com.ralnevan.android.http.storage.RequestStore;
import com.ralnevan.android.utils.DebugLog;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * This is the core class for reporting events. It runs events through a list of
 * processors and hands them to a batch sender, which keeps failed requests in a
 * request store for a later retry.
 */
public class EventReporter {

    private static EventReporter instance = null;
    private ExecutorService executor = null;
    private RequestStore store = null;
    BatchSender sender = null;
    ArrayList<EventProcessor> processors = null;

    /**
     * Builds the store table, batch sender and processor chain. The batch sender starts its send
     * timer as soon as it is built.
     */
    private EventReporter(Context context, String serviceUrl) {
        // One worker thread, so events are processed and handed to the batch sender one at a time,
        // in report order.
        executor = Executors.newFixedThreadPool(1);
        store = new RequestStore(context);
        store.createTable("analytics");
        sender = new BatchSender(new NgPipesSender(serviceUrl), store);

        // Init processor chain
        processors = new ArrayList<EventProcessor>();
        // Order matters because both processors rewrite "evid", and the normalizer runs on what
        // the sanitizer left.
        processors.add(new EventIdSanitizer());
        processors.add(new FieldNormalizer());
    }

    /**
     * Each call builds a new reporter and replaces the previous instance.
     */
    public static EventReporter init(Context context, String serviceUrl) {
        instance = new EventReporter(context, serviceUrl);
        return instance;
    }

    public static boolean isInitialized() {
        return (instance != null);
    }

    /**
     * Reports an event.
     * The event is processed and sent on the reporter's own executor thread to prevent UI blocking.
     *
     * @param event The event to report.
     */
    public static void report(EventBase event) {
        if (isInitialized()) {
            if (instance == null) {
                DebugLog.info("EventReporter", "EventReporter's instance is not created yet.",
                        new IllegalStateException());
            }

            final EventReporter reporter = instance;
            // Built on the caller's thread, so "evts" is the report time, not the time the worker
            // picks the event up.
            final JSONObject object = event.toJson();
            reporter.executor.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Runs event through all processors
                        for (EventProcessor processor : reporter.processors) {
                            // A processor that throws drops this event, and the exception is only
                            // logged below.
                            processor.process(object);
                        }

                        String payload = object.toString();
                        if (reporter.sender != null) {
                            // BatchSender.sendPayload ignores the handler passed here.
                            reporter.sender.sendPayload(payload, new ResponseHandler() {
                            });
                        }
                    } catch (Exception e) {
                        DebugLog.warn("EventReporter", "Exception sending event:", e);
                    }
                }
            });

        } else {
            DebugLog.warn("EventReporter",
                    "EventReporter's instance is not created. Please initialize Ralnevan.");
        }
    }
}
