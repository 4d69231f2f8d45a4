// Stand-in for the AdMob SDK's ad request (ad service, not served here).
package com.google.ads;

public class AdRequest {
}
