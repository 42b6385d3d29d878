/*
 * One static atomic counter shared by every caller, so concurrent calls never get the same value.
 */
package com.beldemex.jefactorymp3;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that differ from each other, so PendingIntents made with them are never
 * merged by the system.
 */
final class RequestCodes
{
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes()
    {
    }

    static int next()
    {
        // The counter starts at 1000 and incrementAndGet returns the new value, so the first code
        // is 1001.
        return last.incrementAndGet();
    }
}
