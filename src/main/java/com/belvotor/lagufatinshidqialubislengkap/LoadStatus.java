/*
 * Names each state a playlist load, expansion or save can be in, from in-progress through fresh,
 * stale, missing, error or cancelled outcomes.
 */
package com.belvotor.lagufatinshidqialubislengkap;

// Status of Audio492987_PlaylistManager, stored by name in its SharedPreferences and sent in its broadcasts.
public enum LoadStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
