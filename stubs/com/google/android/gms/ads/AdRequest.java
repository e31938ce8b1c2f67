// Stand-in for the ad network's request (play-services-ads is not served here): built empty and
// handed to AdView.loadAd, which sends nothing.
package com.google.android.gms.ads;

public class AdRequest {
	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
