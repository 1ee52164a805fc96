package app.callback;

/**
 * Receives a status message, e.g. from PrintThread. An empty message with a null exception means
 * the work is done.
 */
public interface MessageListener {
    void onMessage(String message, Exception e);
}
