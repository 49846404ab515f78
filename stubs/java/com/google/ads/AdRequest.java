/*
 * Stand-in for the Google AdMob SDK (com.google.ads): a request for an ad. No ad is served, so its
 * keywords go nowhere.
 */
package com.google.ads;

public class AdRequest {
	/**
	 * Empty here; the SDK's enum lists codes such as NO_FILL and NETWORK_ERROR.
	 */
	public enum ErrorCode {
	}

	public AdRequest addKeyword(String keyword) {
		return this;
	}
}
