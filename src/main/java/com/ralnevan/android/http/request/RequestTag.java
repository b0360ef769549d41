package com.ralnevan.android.http.request;

/**
 * Marks the user data of a JsonResponseHandler as a tagged request.
 */
public class RequestTag
{
}
