package request;

/**
 * A body that can be posted to the server.
 */
public interface PostBody {
    /** The text that is sent. */
    @Override
    String toString();
}
