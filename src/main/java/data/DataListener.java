/*
 * Callback that receives the full list of items a background query produced.
 */
package data;

import java.util.List;

/**
 * Receives the rows of a query run in the background, on the main thread.
 */
public interface DataListener<T> {

    void onDataLoaded(List<T> items);
}
