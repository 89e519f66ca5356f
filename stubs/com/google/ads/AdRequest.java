// Stand-in for the ad SDK's ad request: it carries nothing, since no ad is served.
package com.google.ads;

public class AdRequest {
}
