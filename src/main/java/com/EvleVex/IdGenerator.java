/*
 * Keeps one static atomic counter that every caller shares.
 */
package com.EvleVex;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a new one on each call, so that no PendingIntent
 * is taken for an earlier one with other extras.
 */
public class IdGenerator {

	private static final AtomicInteger lastId = new AtomicInteger();

	public static int next() {
		// The first code handed out is 1, and concurrent callers never get the same code until the
		// int wraps.
		return lastId.incrementAndGet();
	}
}
