/*
 * Wraps a ContentResolver. Reads pass a QueryParams selection through to query, and writes are
 * queued as insert and delete operations in a Batch made by newBatch or one of its aliases. commit
 * sends the whole list in one applyBatch call to the authority of the first operation's URI, so
 * every operation in a batch goes to that one provider.
 */
package data;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import app.content.ContentItem;

/**
 * The local store: queries go to the content provider, and writes are collected in a Batch whose
 * commit applies them together in one transaction. Every write of an item replaces the row with
 * the same key.
 */
public class ContentStore {

    private final ContentResolver resolver;

    public ContentStore(ContentResolver resolver) {
        this.resolver = resolver;
    }

    /**
     * A null selection reads every row.
     */
    public Cursor query(Uri uri, String[] projection, QueryParams selection, String sortOrder) {
        // Selection and arguments come from the same object, so placeholders and values stay
        // paired; a null selection sends both as null.
        return resolver.query(uri, projection,
                selection == null ? null : selection.getSelection(),
                selection == null ? null : selection.getSelectionArgs(),
                sortOrder);
    }

    /**
     * Each call returns a new, empty batch, and the aliases below all delegate here.
     */
    public Batch newBatch() {
        return new Batch();
    }

    public Batch beginBatch() {
        return newBatch();
    }

    public Batch beginTransaction() {
        return newBatch();
    }

    public Batch createRequest() {
        return newBatch();
    }

    /**
     * Writes one item on its own.
     */
    public void save(ContentItem item) {
        // A one-item batch committed at once; a failure surfaces as the IllegalStateException from
        // commit.
        newBatch().put(item).commit();
    }

    /**
     * Deletes and inserts in the order they were added; nothing is written before commit.
     */
    public class Batch {

        /**
         * Operations are kept and later applied in the order they were added.
         */
        private final ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        /**
         * Deletes every row of the table.
         */
        public Batch delete(Uri uri) {
            return delete(uri, null);
        }

        public Batch deleteAll(Uri uri) {
            return delete(uri);
        }

        /**
         * Deletes the rows matching the selection; a null selection deletes every row.
         */
        public Batch delete(Uri uri, QueryParams params) {
            ContentProviderOperation.Builder op = ContentProviderOperation.newDelete(uri);
            // Without params the delete carries no selection, which the provider treats as every
            // row.
            if (params != null) {
                op.withSelection(params.getSelection(), params.getSelectionArgs());
            }
            operations.add(op.build());
            return this;
        }

        /**
         * Inserts the item, replacing any row with the same key.
         */
        public Batch put(ContentItem item) {
            // The replacing depends on the provider; BaseContentProvider inserts with
            // CONFLICT_REPLACE.
            operations.add(ContentProviderOperation.newInsert(item.getContentUri())
                    .withValues(item.toContentValues())
                    .build());
            return this;
        }

        public Batch add(ContentItem item) {
            return put(item);
        }

        public Batch insert(ContentItem item) {
            return put(item);
        }

        public Batch save(List<? extends ContentItem> items) {
            // Items are queued in list order; an empty list queues nothing.
            for (ContentItem item : items) {
                put(item);
            }
            return this;
        }

        public Batch addAll(List<? extends ContentItem> items) {
            return save(items);
        }

        public Batch insertAll(List<? extends ContentItem> items) {
            return save(items);
        }

        /**
         * Applies every operation in one transaction: all of them are written, or none.
         */
        public void commit() {
            // An empty batch returns without calling the resolver, since it has no URI to take an
            // authority from.
            if (operations.isEmpty()) {
                return;
            }
            try {
                resolver.applyBatch(operations.get(0).getUri().getAuthority(), operations);
            } catch (RemoteException | OperationApplicationException e) {
                // Checked failures are rethrown unchecked with their cause kept; with
                // BaseContentProvider the failed batch's transaction is rolled back.
                throw new IllegalStateException(e);
            }
        }

        public void send() {
            commit();
        }
    }
}
