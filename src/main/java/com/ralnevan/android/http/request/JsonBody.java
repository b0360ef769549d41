package com.ralnevan.android.http.request;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;

/**
 * A JSON request body, sent as UTF-8. It is repeatable, so the signer can read it before it is
 * sent.
 */
public class JsonBody extends StringEntity
{
  public JsonBody(String json) throws UnsupportedEncodingException
  {
    // The bytes are encoded as UTF-8. The content type set below replaces StringEntity's own and
    // names the same charset.
    super(json, "UTF-8");
    setContentType("application/json; charset=UTF-8");
  }
}
