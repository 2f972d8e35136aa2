// Stand-in for Google Mobile Ads' AdSize (no registry here serves the SDK); only the members the
// app calls.
package com.google.android.gms.ads;

public final class AdSize {

	public static final AdSize BANNER = new AdSize();

	private AdSize() {
	}
}
