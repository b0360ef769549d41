/*
 * Reports whether a sender still accepts payloads; BatchSender stops re-arming its timer once this
 * is false.
 */
package com.ralnevan.android.analytics;

public interface SenderStatus {

    boolean isOpen();
}
