package com.ralnevan.android.utils;

/**
 * A code with its description, as carried by com.ralnevan.android.Error.
 */
public interface ErrorType {
    /**
     * The code and its description come from the same implementing error type.
     */
    int getCode();

    String getDescription();
}
