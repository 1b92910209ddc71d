/*
 * Lets a worker poll, between steps, a cancel requested on another thread.
 */
package com.DorvoNex;

/**
 * A long-running cache operation (save or load) that another thread can cancel.
 */
public interface CacheOperation {
    void cancel();

    boolean isCancelled();
}
