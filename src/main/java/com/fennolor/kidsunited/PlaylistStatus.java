/*
 * The phases of a manager's work, which is loading, expanding and saving. Each phase has an
 * in-progress value and its outcomes.
 */
package com.fennolor.kidsunited;

/**
 * Where a playlist manager stands with its playlist; the managers keep the latest in their
 * shared preferences.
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
