package com.ralnevan.android.utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Registry of callback implementations, fetched by request ids issued when initiating asynchronous processes.<br />
 * Registration and deregistration of callbacks is a single atomic operation so can be treated safely as fetch-once.
 */
public class CallbackRegistry {

	private static CallbackRegistry instance = null;
	
	private int nextId = 0;
	
	private Map<String, Object> callbacks = Collections
		.synchronizedMap(new HashMap<String, Object>());
	
	private CallbackRegistry() {};
	
	/**
	 * Replaces any existing registry, so callbacks pushed on an earlier instance can no longer be
	 * reached through getInstance.
	 */
	public static CallbackRegistry createInstance() {
		instance = new CallbackRegistry();
		return instance;
	}

	public static boolean isCreatedInstance() {
		return (instance != null);
	}

	
	public static CallbackRegistry getInstance()
	{
		if (instance == null)
		{
			// Only logs a warning; null is still returned, so callers of getInstance before
			// createInstance must handle null themselves.
			DebugLog.warn("CallbackRegistry", "CallbackRegistry's instance is not created yet.", new IllegalStateException());
		}
		return instance;
	}
	
	/**
	 * Registers a callback so that several messages can be answered in any order, since callbacks
	 * are keyed on request ids. This method is synchronized so that ids are handed out safely.
	 * 
	 * @param callbackListener
	 * @return requestId - Integer ID for callback allocated.
	 */
	public synchronized int push(Object callbackListener)
	{
		// Ids start at 1 and rise by one per push. They are stored as decimal strings, so pop and
		// get need that form: push returning 3 is looked up with "3".
		++nextId;
		callbacks.put(Integer.toString(nextId), callbackListener);
		return nextId;
	}
	
	/**
	 * Fetch and remove callback handler for a given request id.
	 * This method is synchronized to allow safe deregistration of callbacks.
	 * 
	 * @param requestId
	 * @return callbackHandler
	 */
	public synchronized Object pop(String requestId)
	{
		// Removing makes each id fetchable once; a second pop for the same id returns null.
		return callbacks.remove(requestId);
	}

	/**
	 * Fetch callback handler for a given request id.
	 * This method is synchronized to allow safe deregistration of callbacks.
	 * 
	 * @param requestId
	 * @return callbackHandler
	 */
	public synchronized Object get(String requestId)
	{
		return callbacks.get(requestId);
	}
}
