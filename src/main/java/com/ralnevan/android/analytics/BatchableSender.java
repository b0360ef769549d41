/*
 * Marker interface for a PayloadSender that batches; it adds no methods.
 */
package com.ralnevan.android.analytics;

public interface BatchableSender extends PayloadSender {

}
