// Stand-in for the web page, which is not part of the project: it posts plugin messages through the
// bridge's "androidBridge" interface as the page's Capacitor runtime does, and reads, in order, what
// the app sends back to it (window.Capacitor.fromNative(...)) and the activities that the app starts.
package com.meldetia.app.stubs;

import android.content.Intent;
import android.os.Looper;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginHandle;
import com.getcapacitor.PluginMethodHandle;
import com.getcapacitor.PluginMethod;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public final class Page {
    private static final String RECEIVED = "window.Capacitor.fromNative(";
    private final BridgeActivity activity;
    private final WebViewProvider.Host webView;
    private final List<String> log = new ArrayList<>();
    private final List<JSONObject> received = new ArrayList<>();
    private int scripts;
    private int callbacks;

    public Page(BridgeActivity activity) {
        this.activity = activity;
        this.webView = Shadow.extract(activity.getBridge().getWebView());
    }

    /** Posts a message and returns its callbackId. */
    public String post(String pluginId, String methodName, JSONObject options) throws Exception {
        String callbackId = String.valueOf(++callbacks);
        JSONObject message = new JSONObject().put("type", "message").put("callbackId", callbackId)
            .put("pluginId", pluginId).put("methodName", methodName)
            .put("options", options == null ? new JSONObject() : options);
        ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage(message.toString());
        return callbackId;
    }

    /** Whether the method answers the page; addListener, for one, does not. */
    public boolean answers(String pluginId, String methodName) {
        PluginHandle plugin = activity.getBridge().getPlugin(pluginId);
        if (plugin != null) for (PluginMethodHandle method : plugin.getMethods())
            if (method.getName().equals(methodName)) return !PluginMethod.RETURN_NONE.equals(method.getReturnType());
        return true;
    }

    /** Waits (up to a minute) for the first message that the page receives for the callback: its reply. */
    public JSONObject reply(String callbackId) throws Exception {
        for (long deadline = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < deadline; Thread.sleep(5)) {
            for (JSONObject message : settle()) if (callbackId.equals(message.optString("callbackId"))) return message;
        }
        throw new AssertionError("No reply for callback " + callbackId);
    }

    /** Runs what is due on the main thread and returns all that the page has received so far. */
    public List<JSONObject> settle() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        for (String script : webView.scripts(scripts)) {
            scripts++;
            if (!script.startsWith(RECEIVED)) continue;
            String json = script.substring(RECEIVED.length(), script.length() - 1);
            received.add(new JSONObject(json));
            log.add(json);
        }
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            log.add(new JSONObject().put("activity", new JSONObject().put("action", started.getAction())
                .put("data", started.getDataString())).toString());
        }
        return new ArrayList<>(received);
    }

    /** What the page received and the activities started, one JSON line each, in order. */
    public List<String> log() { return log; }
}
