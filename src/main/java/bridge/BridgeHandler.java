package bridge;

/**
 * Handles a message that the page sends to a handler by name.
 */
public interface BridgeHandler {
    void handle(String data, BridgeCallback callback);
}
