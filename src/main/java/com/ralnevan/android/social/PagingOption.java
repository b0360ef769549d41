package com.ralnevan.android.social;

/**
 * The page a list request asks for: start index and number of items. Both start at 0.
 */
public class PagingOption {
	/**
	 * Public fields with no checks; any value a caller sets is kept.
	 */
	public int start;
	public int count;
}
