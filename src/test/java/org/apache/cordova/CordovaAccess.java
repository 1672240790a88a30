package org.apache.cordova;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test helper: reaches the started activity's web view, as Cordova's own bridge does, and keeps
 * what a plug-in sends back on its callback.
 */
public final class CordovaAccess {

    private CordovaAccess() {
    }

    public static CordovaWebView webView(CordovaActivity activity) {
        return activity.appView;
    }

    /** A plug-in as the JS bridge reaches it, by its name in config.xml. */
    public static CordovaPlugin plugin(CordovaActivity activity, String name) {
        return activity.appView.getPluginManager().getPlugin(name);
    }

    public static class RecordingCallback extends CallbackContext {
        public final List<PluginResult> results = new CopyOnWriteArrayList<>();

        public RecordingCallback() {
            super("test", null);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            results.add(pluginResult);
        }

        /** The results with the given status whose message holds the text. */
        public boolean has(PluginResult.Status status, String text) {
            for (PluginResult result : results) {
                if (result.getStatus() == status.ordinal() && result.getMessage().contains(text)) {
                    return true;
                }
            }
            return false;
        }
    }
}
