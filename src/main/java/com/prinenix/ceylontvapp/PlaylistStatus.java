/*
 * Names the phases of a playlist job: a running state for load, expand and save, then a success,
 * error or, for load and expand, cancelled outcome.
 */
package com.prinenix.ceylontvapp;

/**
 * The state of a playlist manager's last job (load, expand or save). The managers store name()
 * in their preferences and read it back with valueOf, so renaming a constant breaks stored values.
 */
public enum PlaylistStatus {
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
