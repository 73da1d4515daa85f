/*
 * The first code is 1. The atomic increment keeps codes distinct across threads, and the count
 * starts again with each new process.
 */
package com.dorvezo.cazzu;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents. Each call gives a new code, so intents that differ
 * only in their extras are kept apart.
 */
public class RequestIdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    public static int next() {
        return lastId.incrementAndGet();
    }
}
