/*
 * Stand-in for the Google AdMob SDK (com.google.ads): a request for an ad, with its keywords.
 */
package com.google.ads;

import java.util.LinkedHashSet;
import java.util.Set;

public class AdRequest {
	public enum ErrorCode {
	}

	private final Set<String> keywords = new LinkedHashSet<String>();

	public AdRequest addKeyword(String keyword) {
		keywords.add(keyword);
		return this;
	}
}
