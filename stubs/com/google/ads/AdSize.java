// Stand-in for the AdMob SDK's banner sizes (ad service, not served here).
package com.google.ads;

public class AdSize {
	public static final AdSize SMART_BANNER = new AdSize();
}
