/*
 * Names a PlaylistManager's current work or the result of its last operation; values are stored by
 * name, so renaming a constant breaks stored values.
 */
package com.EvleVex;

/**
 * Status of a screen's PlaylistManager: what it is doing, or how its last load, expand or save
 * ended. Stored and broadcast by name(), read back with valueOf.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	EXPANDING,
	SAVING,
	FRESH,
	STALE,
	NOT_FOUND,
	EXPANDED,
	SAVED,
	ERROR_LOADING,
	ERROR_EXPANDING,
	ERROR_SAVING,
	CANCELLED_LOADING,
	CANCELLED_EXPANDING
}
