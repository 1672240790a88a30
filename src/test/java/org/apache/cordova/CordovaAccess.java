package org.apache.cordova;

/**
 * Test helper: reaches the started activity's web view, as Cordova's own bridge does.
 */
public final class CordovaAccess {

    private CordovaAccess() {
    }

    public static CordovaWebView webView(CordovaActivity activity) {
        return activity.appView;
    }
}
