package com.google.ads;

import android.webkit.WebView;

import com.google.ads.internal.d;
import com.google.ads.internal.e;
import com.google.ads.util.b;

import java.util.HashMap;

/**
 * Handles open GMSG messages.
 */
public class x implements n {

    private AdActivity.StaticMethodWrapper launcher;

    /**
     * The no-argument form builds its own launcher; the other constructor lets a caller supply
     * one.
     */
    public x() {
        this(new AdActivity.StaticMethodWrapper());
    }

    public x(AdActivity.StaticMethodWrapper launcher) {
        this.launcher = launcher;
    }

    /**
     * Handles an open GMSG. The "a" parameter selects the action: "webapp"
     * and "expand" launch the ad activity with that action, anything else
     * launches it with the "intent" action.
     */
    @Override
    public void a(d adWebView, HashMap<String, String> paramMap, WebView webView) {
        String adActionString = paramMap.get("a");
        // A missing "a" parameter only logs; no activity is launched.
        if (adActionString == null) {
            b.a("Could not get the action parameter for open GMSG.");
        } else if (adActionString.equals("webapp")) {
            launcher.launchAdActivity(adWebView, new e("webapp", paramMap));
        } else if (adActionString.equals("expand")) {
            launcher.launchAdActivity(adWebView, new e("expand", paramMap));
        } else {
            // Any other value, including a different letter case, ends up here.
            launcher.launchAdActivity(adWebView, new e("intent", paramMap));
        }
    }
}
