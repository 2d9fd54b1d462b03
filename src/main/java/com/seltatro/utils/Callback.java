package com.seltatro.utils;

/**
 * The outcome of an asynchronous call: a result, or the exception that stopped it.
 */
public interface Callback<T> {
    void done(T result, Exception e);
}
