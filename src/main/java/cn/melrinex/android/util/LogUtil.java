/*
 * d accepts a debug message and discards it, whatever DEBUG holds.
 */
package cn.melrinex.android.util;

public class LogUtil {
	private static final boolean DEBUG = false;
	public static void d(String message) {
	}
}
