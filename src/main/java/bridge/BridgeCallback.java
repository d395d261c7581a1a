package bridge;

/**
 * Answers a message by running the page's callback, on the UI thread.
 */
public interface BridgeCallback {
    void send(String data);
}
