// Stand-in for the analytics service, which is not rebuilt here: events are dropped.
package com.belvotor.lagufatinshidqialubislengkap;

public final class Analytics {

    private Analytics() {
    }

    public static void logEvent(String category, String action, String label) {
    }

    public static void logDetailEvent(String category, String action, String label) {
    }
}
