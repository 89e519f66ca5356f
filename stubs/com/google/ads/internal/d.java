// Stand-in for the ad SDK's ad web view: nothing is shown.
package com.google.ads.internal;

public class d {
}
