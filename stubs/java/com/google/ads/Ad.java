/*
 * Stand-in for the Google AdMob SDK (com.google.ads), whose ad service is not rebuilt here:
 * anything that serves or fails to serve an ad.
 */
package com.google.ads;

public interface Ad {
}
