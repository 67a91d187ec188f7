/*
 * Groups its values by phase: loading, expanding and saving each have a start value followed by
 * their outcomes, with UNKNOWN standing apart.
 */
package com.seltatec.qiara;

/**
 * Stages of a playlist manager's work, as stored in its preferences and sent in its broadcasts.
 */
public enum PlaylistStatus
{
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
