package app.data;

import java.util.List;
import java.util.Map;

/** Receives the rows of a request, or its error. */
public interface DataCallback {
    /** @param empty true when the request found no rows; the rows are then not to be read */
    void onListLoaded(List<Map<String, String>> rows, String[] columns, boolean empty);

    void handleError(String message, Exception e);
}
