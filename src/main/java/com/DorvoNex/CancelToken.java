/*
 * One volatile flag, set once and never cleared, so a cancel can't be undone and a worker's next
 * check sees it.
 */
package com.DorvoNex;

/**
 * Cancel flag handed to AudioCacheMap.save and load; cancel may come from any thread.
 */
public class CancelToken implements CacheOperation {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
