package request;

/**
 * A body that can be posted to the server.
 */
public interface PostBody {
    /** Throws IllegalArgumentException with a message for the user when the body is incomplete. */
    void check();

    /** The text that is sent. */
    @Override
    String toString();
}
