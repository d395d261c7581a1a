package com.ixrilor.lkjsbridg;

import bridge.BridgeCallback;
import bridge.BridgeHandler;

/**
 * The default handler: answers the page's callback with the data it got.
 */
public class DefaultHandler implements BridgeHandler {
    @Override
    public void handle(String data, BridgeCallback callback) {
        callback.send(data);
    }
}
