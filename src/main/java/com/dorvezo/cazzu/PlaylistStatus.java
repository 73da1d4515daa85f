/*
 * Values are grouped by stage (loading, expanding, saving), each with an in-progress value and its
 * outcomes. Names are stored, so renaming a value changes what saved preferences read back.
 */
package com.dorvezo.cazzu;

/**
 * The state of a playlist manager's last request, stored by name in its preferences and sent in
 * its broadcasts' STATUS extra.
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
