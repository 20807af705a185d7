// Stand-in for Capacitor's Bridge (Capacitor's Android library is served by no registry reachable
// here): a WebView with JavaScript on that serves the folder persisted as serverBasePath, else the
// built-in web assets.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;

import java.io.File;

public class Bridge {
    private final WebView webView;
    private final String serverBasePath;

    public Bridge(Activity activity) {
        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        String path = activity.getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE)
            .getString("serverBasePath", "");
        if (path.length() > 0 && new File(path).isDirectory()) {
            serverBasePath = path;
            // Loads a file URL directly, whereas Capacitor's Bridge serves the folder through its
            // built-in local web server.
            webView.loadUrl(Uri.fromFile(new File(path, "index.html")).toString());
        } else {
            serverBasePath = "public";
            webView.loadUrl("file:///android_asset/public/index.html");
        }
    }

    public WebView getWebView() {
        return webView;
    }

    public String getServerBasePath() {
        return serverBasePath;
    }
}
