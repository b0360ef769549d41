package com.ralnevan.android.social;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The page a list response holds: start index, items per page and total number of items.
 */
public class PagingResult {
	public int start;
	public int count;
	public int total;

	/**
	 * Reads "startIndex", "itemsPerPage" and "totalResults". A field whose key is absent keeps its
	 * value; a present value that is not a number throws.
	 */
	public void setFromResponseJson(JSONObject json) throws JSONException {
		// getInt also accepts a numeric string and truncates a fraction, so 2.5 reads as 2.
		if (json.has("startIndex")) {
			start = json.getInt("startIndex");
		}
		if (json.has("itemsPerPage")) {
			count = json.getInt("itemsPerPage");
		}
		if (json.has("totalResults")) {
			total = json.getInt("totalResults");
		}
	}
}
