package com.belvotor.lagufatinshidqialubislengkap;

import java.util.concurrent.atomic.AtomicInteger;

// Hands out request codes that differ from each other, so PendingIntents are not reused.
public final class RequestCodes {

    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
