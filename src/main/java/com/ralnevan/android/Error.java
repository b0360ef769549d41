/*
 * Holds an error code and description, built directly, from an ErrorType or from JSON, and written
 * back as JSON or as "code:description" text.
 */
package com.ralnevan.android;

import com.ralnevan.android.utils.ErrorType;

import org.json.JSONException;
import org.json.JSONObject;

public class Error {
	private int code;
	private String description;

	public Error() {
	}

	public Error(int code_, String description_) {
		this.code = code_;
		this.description = description_;
	}

	public Error(ErrorType err) {
		this.code = err.getCode();
		this.description = err.getDescription();
	}

	public Error(ErrorType err, Throwable cause) {
		this.code = err.getCode();
		this.description = err.getDescription();
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}	
	
    public static Error createFromJson(JSONObject jobj) {        
		Error error = new Error();
		error.setFromJson(jobj);
		return error;
    }
    
	public void setFromJson(JSONObject jobj) {
		// A missing code reads as NaN, which casts to 0, and fractions are cut, so 404.9 becomes
		// 404. A missing description becomes an empty string.
		this.setCode((int) jobj.optDouble("code"));
		this.setDescription(jobj.optString("description"));
	}    

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("code", this.getCode());
			json.put("description", this.getDescription());
		} catch (JSONException jsone) {
			jsone.printStackTrace();
		}
		return json;
	}
	
	public String toString() {
		// For example, code 404 with description "Not found" gives "404:Not found", and a null
		// description prints as "null".
		return Integer.toString(this.getCode()) + ":" + this.getDescription();
	}
}
