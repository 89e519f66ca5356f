// Stand-in for the ad SDK's handler of messages from an ad's web view.
package com.google.ads;

import android.webkit.WebView;

import com.google.ads.internal.d;

import java.util.HashMap;

public interface n {
	void a(d adWebView, HashMap<String, String> paramMap, WebView webView);
}
