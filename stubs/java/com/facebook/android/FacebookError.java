/*
 * Stand-in for the Facebook Android SDK's FacebookError (an error reported by the Facebook service).
 */
package com.facebook.android;

/**
 * The SDK's class carries a message, type and code; this one has none.
 */
public class FacebookError extends RuntimeException {
}
