/*
 * Collects what is needed to build one Apache HttpClient request (path, query pairs, headers,
 * method and an optional body) and turns it into a request with buildRequest. Query pairs go into
 * the URL whatever the method, and only POST and PUT carry the entity.
 */
package com.ralnevan.android.http;

import com.ralnevan.android.utils.Pair;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;

public final class RequestParams implements Serializable
{
  private String path;
  /**
   * Transient, so a serialized copy comes back with no body.
   */
  private transient HttpEntity entity;
  private ArrayList<Pair<String, String>> params;
  /**
   * A ConcurrentHashMap rejects null keys and values, so addHeader with either null throws
   * NullPointerException; a repeated key keeps the last value.
   */
  private ConcurrentHashMap<String, String> headers;
  private String method;

  public RequestParams()
  {
    super();
    this.params = new ArrayList<Pair<String, String>>();
    this.headers = new ConcurrentHashMap<String, String>();
    this.path = "";
  }

  public final void setEntity(HttpEntity entity)
  {
    this.entity = entity;
  }

  public final HttpEntity getEntity()
  {
    return entity;
  }

  public final void setPath(String path)
  {
    this.path = path;
  }

  public final String getPath()
  {
    return this.path;
  }

  public final void addParam(String key, String value)
  {
    this.params.add(new Pair<String, String>(key, value));
  }

  /**
   * Returns the live list, so a caller's changes alter the query string.
   */
  public final ArrayList<Pair<String, String>> getParams()
  {
    return this.params;
  }

  public final void addHeader(String key, String value)
  {
    this.headers.put(key, value);
  }

  public final void setMethod(String method)
  {
    this.method = method;
  }

  public final String getMethod()
  {
    // An unset method reads as GET, the same fallback buildRequest uses.
    return this.method == null ? "GET" : this.method;
  }

  public final HttpUriRequest buildRequest(String base)
  {
    HttpUriRequest request;
    StringBuffer urlBuilder = new StringBuffer(base);
    urlBuilder.append(this.path);
    if (this.params != null && this.params.size() != 0)
    {
      urlBuilder.append("?");
      try
      {
        urlBuilder.append(this.encodeParams());
      } catch (UnsupportedEncodingException ex)
      {
        throw new RuntimeException("Unsupported encoding used while encoding");
      }
    }
    // Compared against the raw field, so a null or unrecognised method such as "PATCH" builds a
    // GET.
    if (HttpPost.METHOD_NAME.equals(method))
    {
      request = attachEntity(new HttpPost(urlBuilder.toString()), entity);
    } else if (HttpPut.METHOD_NAME.equals(method))
    {
      request = attachEntity(new HttpPut(urlBuilder.toString()), entity);
    } else if (HttpDelete.METHOD_NAME.equals(method))
    {
      // DELETE is built without the entity even when one is set.
      request = new HttpDelete(urlBuilder.toString());
    } else
    {
      request = new HttpGet(urlBuilder.toString());
    }

    if (this.headers.size() > 0)
    {
      for (Map.Entry<String, String> entry : this.headers.entrySet())
      {
        request.setHeader(entry.getKey(), entry.getValue());
      }
    }
    return request;
  }

  private String encodeParams() throws UnsupportedEncodingException
  {
    StringBuilder encodedParams = new StringBuilder();
    for (Pair<String, String> param : this.params)
    {
      // URLEncoder.encode throws NullPointerException on a null key or value.
      encodedParams.append(URLEncoder.encode(param.first, "UTF-8"));
      encodedParams.append("=");
      encodedParams.append(URLEncoder.encode(param.second, "UTF-8"));
      encodedParams.append("&");
    }
    // Only called with at least one pair, so there is always a trailing "&" to drop; e.g. ("a", "1
    // 2") and ("b", "x") give "a=1+2&b=x".
    encodedParams.deleteCharAt(encodedParams.length() - 1);
    return encodedParams.toString();
  }

  private static HttpEntityEnclosingRequestBase attachEntity(HttpEntityEnclosingRequestBase e, HttpEntity entity)
  {
    if (entity != null)
    {
      // With a null entity, the POST or PUT is sent with no body.
      e.setEntity(entity);
    }
    return e;
  }
}
