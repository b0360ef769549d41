/*
 * Contract for sending one payload with a response handler, plus the open check inherited from
 * SenderStatus.
 */
package com.ralnevan.android.analytics;

import com.ralnevan.android.http.ResponseHandler;

public interface PayloadSender extends SenderStatus {

    void sendPayload(String payload, ResponseHandler handler) throws Exception;
}
