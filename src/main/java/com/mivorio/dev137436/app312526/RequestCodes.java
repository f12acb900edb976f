/*
 * Hands out request codes from one process-wide atomic counter, so concurrent callers each get a
 * different value.
 */
package com.mivorio.dev137436.app312526;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out PendingIntent request codes. PendingIntents outlive the process, so the counter
 * starts from the current time in seconds rather than from 0: a code handed out after a restart
 * does not match one still held by the system from an earlier run.
 */
final class RequestCodes {

    /**
     * The cast keeps the seconds as an int; getAndIncrement wraps to negative values past
     * Integer.MAX_VALUE.
     */
    private static final AtomicInteger nextCode =
            new AtomicInteger((int) (System.currentTimeMillis() / 1000L));

    private RequestCodes() {
    }

    /**
     * A code not handed out before in this process.
     */
    static int next() {
        return nextCode.getAndIncrement();
    }
}
