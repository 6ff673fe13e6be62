/*
 * Base for typed reads from one content URI. Subclasses set the projection and sort keys, and
 * callers set or combine selections. execute passes these to ContentStore.query and turns the
 * cursor into a list. The listener form queues that same work on one shared daemon thread and
 * posts the result to the main looper. query and fetch are aliases of the synchronous execute, and
 * load, queryAsync and fetchAsync of the listener form.
 */
package app.data;

import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import data.ContentStore;
import data.DataListener;
import data.QueryParams;

/**
 * A query on one content URI: a projection, an optional selection and sort keys. Rows are read
 * into items by readList, which by default calls readItem once per row.
 */
public abstract class LocalQuery<T> {

    /**
     * Background queries run one after another, off the main thread.
     */
    private static final ExecutorService background = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "local-query");
        // As a daemon the worker does not hold up process exit.
        thread.setDaemon(true);
        return thread;
    });

    private final Uri uri;
    private String[] projection;
    private QueryParams selection;
    /**
     * The order of addition is the sort precedence.
     */
    private final List<String> sortKeys = new ArrayList<>();

    protected LocalQuery(Uri uri) {
        this.uri = uri;
    }

    protected void setProjection(String[] projection) {
        this.projection = projection;
    }

    /**
     * Each call adds a sort key after the ones already given.
     */
    protected void orderBy(String column, boolean ascending) {
        // For example, orderBy("seq", true) then orderBy("name", false) gives the sort order "seq
        // ASC, name DESC".
        sortKeys.add(column + (ascending ? " ASC" : " DESC"));
    }

    /**
     * Replaces the selection.
     */
    public void setSelection(QueryParams selection) {
        this.selection = selection;
    }

    public void setParams(QueryParams params) {
        // Like setFilter, this replaces the selection and does not combine it.
        setSelection(params);
    }

    public void setFilter(QueryParams params) {
        setSelection(params);
    }

    /**
     * Adds a condition that rows must meet as well as the current selection.
     */
    public void addParam(QueryParams params) {
        // With no selection yet, params becomes the selection; later calls nest, so A, then B,
        // then C gives and(and(A, B), C).
        setSelection(selection == null ? params : QueryParams.and(selection, params));
    }

    public abstract T readItem(Cursor cursor);

    /**
     * Reads every row with readItem and closes the cursor. A null cursor gives an empty list.
     */
    public List<T> readList(Cursor cursor) {
        List<T> items = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                items.add(readItem(cursor));
            }
            // Closed here, so readItem must not keep the cursor.
            cursor.close();
        }
        return items;
    }

    /**
     * Runs the query on the calling thread.
     */
    public List<T> execute(ContentStore client) {
        // With no keys the sort order is null, and the row order is left to the store.
        String sortOrder = sortKeys.isEmpty() ? null : String.join(", ", sortKeys);
        return readList(client.query(uri, projection, selection, sortOrder));
    }

    public List<T> query(ContentStore client) {
        return execute(client);
    }

    public List<T> fetch(ContentStore client) {
        return execute(client);
    }

    /**
     * Runs the query in the background and hands the items to the listener on the main thread.
     */
    public void execute(ContentStore client, DataListener<T> listener) {
        // Bound to the main looper, so this method can be called from any thread.
        Handler mainThread = new Handler(Looper.getMainLooper());
        background.execute(() -> {
            List<T> items = execute(client);
            // The listener is called even when the list is empty.
            mainThread.post(() -> listener.onDataLoaded(items));
        });
    }

    public void load(ContentStore client, DataListener<T> listener) {
        execute(client, listener);
    }

    public void queryAsync(ContentStore client, DataListener<T> listener) {
        execute(client, listener);
    }

    public void fetchAsync(ContentStore client, DataListener<T> listener) {
        execute(client, listener);
    }
}
