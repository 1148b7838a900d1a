// Stand-in for AdMob's AdRequest (Google Mobile Ads SDK), which cannot be had here.
// Carries nothing: the stand-in AdView shows the same banner for every request.
package com.google.android.gms.ads;

public final class AdRequest {

	private AdRequest() {
	}

	public static final class Builder {

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
