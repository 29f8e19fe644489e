// Stand-in for the Android System WebView provider, which Robolectric lacks: a WebView package, a
// ServiceWorkerController and WebViewFeature answering as a WebView with no optional features. The
// WebView also keeps every script evaluated in it, in order, which is what the page stand-in reads.
package com.meldetia.app.stubs;

import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.webkit.WebViewFeature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

public final class WebViewProvider {
    private WebViewProvider() {}

    @Implements(WebView.class)
    public static class Host extends ShadowWebView {
        private final List<String> scripts = new ArrayList<>();

        @Implementation
        protected static PackageInfo getCurrentWebViewPackage() {
            PackageInfo set = ShadowWebView.getCurrentWebViewPackage();
            if (set != null) return set;
            PackageInfo info = new PackageInfo();
            info.packageName = "com.google.android.webview";
            info.versionName = "130.0.6723.102";
            return info;
        }

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            synchronized (scripts) { scripts.add(script); }
        }

        /** The scripts evaluated so far, from the given index on. */
        public List<String> scripts(int from) {
            synchronized (scripts) { return new ArrayList<>(scripts.subList(from, scripts.size())); }
        }
    }

    @Implements(ServiceWorkerController.class)
    public static class ServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    @Implements(WebViewFeature.class)
    public static class Features {
        @Implementation
        public static boolean isFeatureSupported(String feature) { return false; }
    }
}
