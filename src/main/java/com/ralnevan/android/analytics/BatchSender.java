/*
 * Buffers event payloads and sends them in batches through a wrapped PayloadSender, either when
 * the buffer reaches 32768 characters or when a java.util.Timer fires. The timer delay follows an
 * exponential backoff from 1 s, doubling up to a 60 s cap, and drops back to 1 s after a response
 * whose JSON body has "success": true. A fresh batch that fails to send is stored in the request
 * store's "analytics" table. Each sendPayload call first tries to resend stored requests, oldest
 * first, while holding the store's read lock. buffer, timer and backoffMillis are shared between
 * caller threads, the timer thread and response callbacks, and are touched inside synchronized
 * methods or blocks on this instance.
 */
package com.ralnevan.android.analytics;

import com.ralnevan.android.http.ResponseHandler;
import com.ralnevan.android.http.storage.RequestStore;
import com.ralnevan.android.http.storage.StoredRequest;
import com.ralnevan.android.utils.DebugLog;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public final class BatchSender implements BatchableSender {

    /**
     * Holds pending payloads, each followed by CRLF, until a size-triggered send or the timer task
     * drains it.
     */
    StringBuilder buffer = new StringBuilder();
    /**
     * True while a size-triggered batch is in flight, and cleared by that batch's handler. While
     * it is set, further payloads only buffer, and the timer task re-arms instead of sending.
     */
    AtomicBoolean sending = new AtomicBoolean(false);
    /**
     * The one pending timer, or null when none is armed; scheduleIfNeeded relies on null meaning
     * "nothing scheduled".
     */
    Timer timer = null;
    /**
     * Current backoff delay in ms; 0 means the next nextBackoff call starts over at 1000.
     */
    long backoffMillis = 0l;

    PayloadSender sender;
    private RequestStore store;
    /**
     * Optional observer told of every success, failure and finish; the public constructor passes
     * null.
     */
    private ResponseHandler listener;

    public BatchSender(PayloadSender sender, RequestStore store) {
        this(sender, store, null);
    }

    private BatchSender(PayloadSender sender, RequestStore store, ResponseHandler listener) {
        this.sender = sender;
        this.store = store;
        this.listener = listener;
        // backoffMillis is still 0, so the first timer fires after 1000 ms.
        rescheduleTimer(nextBackoff()); // start the send timer
    }

    /**
     * Cancelling also ends the old Timer's thread; clearing the reference lets scheduleIfNeeded
     * arm a new one.
     */
    final synchronized void cancelTimer() {
        if (timer != null) {
            DebugLog.debug("BatchSender", "ensureTimerCanceled: Timer canceled.");
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Arms a timer only when none is pending, and each arming advances the backoff. For example,
     * three arms without a success between them wait 1000, 2000 and then 4000 ms.
     */
    final synchronized void scheduleIfNeeded() {
        if (timer == null) {
            DebugLog.debug("BatchSender", "ensureTimerIsScheduled: no timer scheduled - reschedule.");
            rescheduleTimer(nextBackoff());
        } else {
            DebugLog.debug("BatchSender", "ensureTimerIsScheduled:  timer scheduled - nop.");
        }
    }

    /**
     * Always drops the pending timer first. Once the wrapped sender reports closed, no new timer
     * is made, so timed sending stops for good.
     */
    private void rescheduleTimer(long backoffMs) {
        cancelTimer();

        if (!sender.isOpen()) {
            DebugLog.debug("BatchSender", "_rescheduleTimer: Sender is closing. Don't reschedule anymore.");
            return;
        }
        // Integer division, so a 1500 ms delay logs as 1 second.
        DebugLog.debug("BatchSender", "#### Rescheduling with a delay of[" + backoffMs / 1000 + "] seconds.");

        timer = new Timer();
        timer.schedule(new SendTask(this), backoffMs);
    }

    // Exponential backoff strategy
    private long nextBackoff() {
        // Starting from zero, successive calls give 1000, 2000, 4000, ... 32000; the next
        // doubling, 64000, is capped to 60000, which then stays fixed.
        if (backoffMillis == 0) {
            backoffMillis = 1000;
        } else {
            backoffMillis *= 2;
            if (backoffMillis > 60000) {
                backoffMillis = 60000;
            }
        }
        // The returned delay is also kept, so the next call doubles it.
        return backoffMillis;
    }

    @Override
    public final boolean isOpen() {
        return sender.isOpen();
    }

    /**
     * The handler argument is never used; outcomes reach only the constructor's listener and the
     * request store.
     */
    @Override
    public final synchronized void sendPayload(String payload, ResponseHandler ignored) throws Exception {

        // Retry previously stored requests first.
        retryFailedRequests(null);

        // The CRLF separator puts each payload on its own line of the batch body.
        buffer.append(payload).append("\r\n");
        // Sends at once only when no size-triggered batch is in flight. For example, 32760
        // buffered chars plus a 10-char payload and CRLF make 32772, which triggers a send.
        if (buffer.length() >= 32768 && !sending.get()) {
            DebugLog.debug("BatchSender", "Sending batch because we reach max size.");
            // Set before the send so that later calls keep buffering instead of starting a second
            // batch.
            sending.set(true);
            sendRequests(drainBuffer(), true, new ResponseHandler() {
                @Override
                public final void onSuccess(String response) {
                    sending.set(false);
                }
                @Override
                public final void onFailure(Throwable error, String content) {
                    sending.set(false);
                }
                @Override
                public final void onFinish() {
                    sending.set(false);
                }
            });
        } else {
            // Below the threshold, the payload waits in the buffer; this makes sure a timer is
            // armed to flush it.
            scheduleIfNeeded(); // just make sure schedule is executed
        }
    }

    /**
     * Runs on the Timer's own thread and flushes the owner's buffer.
     */
    private static final class SendTask extends TimerTask {

        private BatchSender owner = null;

        SendTask(BatchSender sender) {
            super();
            owner = sender;
        }

        @Override
        public final void run() {
            // Locking the owner keeps the drain and timer changes from interleaving with
            // sendPayload.
            synchronized (owner) {
                // Clears the fired timer. If the buffer turns out empty, nothing is re-armed here,
                // and the next sendPayload arms it.
                owner.cancelTimer();
                if (owner.buffer.length() > 0) {
                    if (!owner.sending.get()) {
                        // Passing true means a failed timer batch is stored for retry; the
                        // response callbacks in sendRequests re-arm the timer.
                        owner.sendRequests(owner.drainBuffer(), true, new ResponseHandler() {

                        });
                    } else {
                        DebugLog.debug("BatchSender",
                                "#### Can't send events, because we are sending. Try again later.");
                        // While a size-triggered batch is in flight, the buffer is kept and the
                        // timer re-arms with the next, longer delay.
                        owner.scheduleIfNeeded();
                    }
                }
            }
        }
    }

    /**
     * Sends one payload. A response whose JSON has "success": true resets the backoff and re-arms
     * at 1000 ms; every other response or failure re-arms with the doubled delay. handleFalure is
     * true for fresh batches, which are stored if the send fails, and false for payloads already
     * read from the store.
     */
    final void sendRequests(String payload, final boolean handleFalure, final ResponseHandler handler) {
        try {
            DebugLog.verbose("BatchSender", "sendRequests:" + payload);
            final String request = payload;
            sender.sendPayload(request, new ResponseHandler() {

                @Override
                public void onStart() {
                    DebugLog.debug("BatchSender", "Start sendRequests...");
                }

                @Override
                public void onSuccess(String response) {
                    DebugLog.verbose("BatchSender", "sendRequests success: " + response);
                    // The listener hears every response body before the success check, including
                    // bodies that are later treated as failures.
                    if (listener != null) {
                        listener.onSuccess(response);
                    }
                    try {
                        // Only a JSON body with "success": true counts. Anything else reschedules but
                        // does not store the request.
                        if (response != null && new JSONObject(response).optBoolean("success", false)) {
                            handler.onSuccess(response);
                            synchronized (BatchSender.this) {
                                // After the reset, nextBackoff returns 1000.
                                backoffMillis = 0;
                                rescheduleTimer(nextBackoff());
                                // Returning here skips the failure handling further down.
                                return;
                            }
                        }
                    } catch (JSONException je) {
                        // A body that is not JSON counts as a failure for the handler, but the
                        // request is not stored.
                        DebugLog.warn("BatchSender", "JSON result cannot be parsed", je);
                        handler.onFailure(je, response);
                        synchronized (BatchSender.this) {
                            rescheduleTimer(nextBackoff());
                            return;
                        }
                    }
                    // Reached for a null body, or for JSON without a true "success", for example
                    // {} or {"success":false}.
                    DebugLog.error("BatchSender", "Analytics server did not signal successful reporting. Request:" + request + " Response: " + response);
                    synchronized (BatchSender.this) {
                        rescheduleTimer(nextBackoff());
                    }
                    // The handler gets a bare Throwable, since no exception was thrown here.
                    handler.onFailure(new Throwable(), response);
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    DebugLog.verbose("BatchSender", "Could not send event. Error response content: " + request.substring(0, Math.min(request.length(), 128)), error);
                    // A payload read from the store is not inserted again; its row stays, because
                    // only a successful retry deletes it.
                    if (handleFalure) { // Not from read failed queue.
                        store.insert("analytics", request); // Store request if any exception occured.
                    }
                    synchronized (BatchSender.this) {
                        rescheduleTimer(nextBackoff());
                    }
                    handler.onFailure(error, content);
                    if (listener != null) {
                        listener.onFailure(error, content);
                    }
                }
                // Routes dispatched failures through onFailure, so they are also stored and re-arm
                // the timer.
                @Override
                public void dispatchFailure(Throwable throwable, String content) {
                    onFailure(throwable, content);
                }

                @Override
                public void onFinish() {
                    // Forwards the finish to the handler, then the listener; the timer is left as
                    // it is.
                    DebugLog.debug("BatchSender", "OnFinish");
                    handler.onFinish();
                    if (listener != null) {
                        listener.onFinish();
                    }
                }
            });
        } catch (Exception e) {
            // Catches exceptions thrown synchronously by the wrapped sender. No timer is re-armed
            // on this path.
            DebugLog.warn("BatchSender", "Exception occurred when sending request", e);
            // As a failed send: a fresh batch is stored, and the handler hears the failure.
            if (handleFalure) {
                store.insert("analytics", payload);
            }
            handler.onFailure(e, null);
        }
    }

    /**
     * Resends stored requests one at a time, oldest first. Each success deletes that request and
     * calls this method again, so the store drains until it is empty or a send fails. An empty
     * store ends the chain by calling onFinish on the listener and the handler.
     */
    public final void retryFailedRequests(final ResponseHandler handler) {
        // The lock is held across the asynchronous send and released in the callbacks. A call made
        // meanwhile fails to get it and returns, so only one retry chain runs at a time.
        if (!store.tryReadLock()) {
            DebugLog.debug("BatchSender", "retryFailedRequests failed to aquire read lock");
            return;
        }

        // We got the read lock
        try {
            final StoredRequest request = store.getOldestRequest();
            if (request != null) {
                // false keeps a failed retry from being stored a second time.
                sendRequests(request.getPayload(), false, new ResponseHandler(){
                    @Override
                    public void onSuccess(String response) {
                        DebugLog.debug("BatchSender", "Successfully sent previously failed request [" + response + "]");
                        try {
                            store.delete(request.getId());
                        } catch (Exception e) {
                            DebugLog.warn("BatchSender", "Error deleting request from DB", e);
                        } finally {
                            // Released before the recursive call, which must get the lock again to
                            // continue.
                            store.releaseLock();
                        }
                        retryFailedRequests(handler);
                    }
                    @Override
                    public void onFailure(Throwable error, String content) {
                        DebugLog.error("BatchSender", "Failed to send previously failed request [" + error.getMessage() + "] - Content: [" + content + "]");
                        // The chain stops here; the request stays stored for the next sendPayload.
                        store.releaseLock();
                    }
                    @Override
                    public void onFinish() {
                    }
                });
            } else { // nothing to do, release read lock.
                store.releaseLock();
                try {
                    if (listener != null) {
                        listener.onFinish();
                    }
                    if (handler != null) {
                        handler.onFinish();
                    }
                } catch (Throwable t) {
                    // Exceptions thrown from the onFinish callbacks are logged and swallowed.
                    DebugLog.warn("BatchSender", "exception in test response handler onFinish ignored! ", t);
                }
            }
        } catch (Throwable t) {
            // On any other throw, for example from getOldestRequest, the lock is released and the
            // error is rethrown unchecked to the caller.
            store.releaseLock();
            throw new RuntimeException(t);
        }
    }

    /**
     * Reads and empties the buffer under the monitor, so no payload is both sent and kept.
     */
    private synchronized String drainBuffer() {
        final String payload = buffer.toString();
        buffer.setLength(0);
        return payload;
    }
}
