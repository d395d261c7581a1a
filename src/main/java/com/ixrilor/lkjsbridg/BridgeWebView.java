/*
 * The native half of a JSON message bridge. Outgoing messages become a call to
 * WebViewJavascriptBridge._handleMessageFromNative on the main thread. Incoming ones arrive as
 * URLs that BridgeWebViewClient hands to handleMessage. A message with responseId completes a
 * callback that callHandler stored; any other goes to a named or the default handler, with a
 * callback that posts the reply back.
 */
package com.ixrilor.lkjsbridg;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

import bridge.BridgeCallback;
import bridge.BridgeHandler;

/**
 * A WebView that exchanges messages with the page's WebViewJavascriptBridge: the page sends
 * them as URLs of {@link #SCHEME}, the view answers by running the bridge's script.
 */
public class BridgeWebView extends WebView {

    public static final String SCHEME = "lkjsbridge://message/";

    private final Map<String, BridgeHandler> handlers = new HashMap<>();
    private final Map<String, BridgeCallback> responseCallbacks = new HashMap<>();
    private BridgeHandler defaultHandler = null;
    private long uniqueId = 0;

    public BridgeWebView(Context context) {
        this(context, null);
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        // Its own client is what routes messages and injects the script; setting another client
        // later cuts both.
        setWebViewClient(new BridgeWebViewClient(this));
    }

    public void setDefaultHandler(BridgeHandler handler) {
        defaultHandler = handler;
    }

    public void registerHandler(String handlerName, BridgeHandler handler) {
        handlers.put(handlerName, handler);
    }

    /**
     * Sends data to the handler that the page registered under handlerName.
     */
    public void callHandler(String handlerName, String data, BridgeCallback responseCallback) {
        JsonObject message = new JsonObject();
        message.addProperty("handlerName", handlerName);
        // Data goes in as a JSON string, so an object passed here reaches the page as text.
        message.addProperty("data", data);
        if (responseCallback != null) {
            String callbackId = "java_cb_" + (++uniqueId);
            responseCallbacks.put(callbackId, responseCallback);
            message.addProperty("callbackId", callbackId);
        }
        dispatch(message);
    }

    private void dispatch(JsonObject message) {
        // The compact JSON is a valid script literal: callHandler("callBack", "x", null) runs
        // WebViewJavascriptBridge._handleMessageFromNative({"handlerName":"callBack","data":"x"});
        final String script = "WebViewJavascriptBridge._handleMessageFromNative(" + message + ");";
        Runnable run = new Runnable() {
            @Override
            public void run() {
                evaluateJavascript(script, null);
            }
        };
        // evaluateJavascript belongs on the UI thread, so calls from other threads are posted to
        // the view.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            run.run();
        } else {
            post(run);
        }
    }

    private static String text(JsonObject message, String key) {
        JsonElement value = message.get(key);
        if (value == null || value.isJsonNull()) {
            return null;
        }
        // Strings come back unquoted, and numbers, objects and arrays as their JSON text, so 5
        // gives "5"; a missing key or JSON null gives null.
        return value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    /**
     * Takes a message that the page sent as a URL of {@link #SCHEME}.
     */
    void handleMessage(String url) {
        // Strips the scheme, percent-decodes and parses; input that is not a JSON object throws to
        // the caller.
        JsonObject message = JsonParser.parseString(Uri.decode(url.substring(SCHEME.length()))).getAsJsonObject();
        String responseId = text(message, "responseId");
        if (responseId != null) {
            // Removing the callback makes each fire at most once; unknown or repeated ids do
            // nothing.
            BridgeCallback callback = responseCallbacks.remove(responseId);
            if (callback != null) {
                callback.send(text(message, "responseData"));
            }
            return;
        }
        final String callbackId = text(message, "callbackId");
        BridgeCallback callback = new BridgeCallback() {
            @Override
            public void send(String data) {
                // Without a callbackId the page expects no answer, so send does nothing and
                // handlers may call it regardless.
                if (callbackId == null) {
                    return;
                }
                JsonObject response = new JsonObject();
                response.addProperty("responseId", callbackId);
                response.addProperty("responseData", data);
                dispatch(response);
            }
        };
        String handlerName = text(message, "handlerName");
        // No handlerName goes to the default handler; a name with no registration runs nothing,
        // and the page gets no reply.
        BridgeHandler handler = handlerName == null ? defaultHandler : handlers.get(handlerName);
        if (handler != null) {
            handler.handle(text(message, "data"), callback);
        }
    }
}
