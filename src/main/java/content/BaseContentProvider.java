/*
 * Serves a single SQLite database through a content provider. A one-segment URI path names the
 * table, and a rawquery path takes a caller-given FROM expression. Subclasses only supply the open
 * helper, which onCreate builds for on-disk storage. Queries use the readable database and writes
 * the writable one, and applyBatch wraps the whole list in one transaction so that a failing
 * operation rolls the others back.
 */
package content;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.ArrayList;

/**
 * A provider over one SQLite database whose URI paths are table names:
 * content://authority/table. A raw query URI, content://authority/rawquery?tables=..., reads from
 * a join expression instead of one table. Inserts replace a row with the same key, a null
 * selection deletes every row, and a batch is applied in one transaction.
 */
public abstract class BaseContentProvider extends ContentProvider {

    /**
     * Reserved path; getTable rejects it so it can never serve as a table name.
     */
    private static final String RAW_QUERY_PATH = "rawquery";
    private static final String TABLES_PARAMETER = "tables";

    private SQLiteOpenHelper openHelper;

    protected static Uri createUri(String authority, String path) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority).appendPath(path).build();
    }

    protected static Uri createItemUri(String authority, String path, String id) {
        return createUri(authority, path).buildUpon().appendPath(id).build();
    }

    /**
     * The tables string travels as a query parameter, for example tables=a JOIN b ON a.id =
     * b.a_id, and query reads it back unchanged.
     */
    protected static Uri createRawQueryUri(String authority, String tables) {
        return createUri(authority, RAW_QUERY_PATH).buildUpon().appendQueryParameter(TABLES_PARAMETER, tables).build();
    }

    protected abstract SQLiteOpenHelper createOpenHelper(Context context, boolean inMemory);

    @Override
    public boolean onCreate() {
        // Passes false for inMemory.
        openHelper = createOpenHelper(getContext(), false);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        // A raw query URI is recognised by its last segment, and its tables parameter then
        // replaces the table name.
        if (RAW_QUERY_PATH.equals(uri.getLastPathSegment())) {
            builder.setTables(uri.getQueryParameter(TABLES_PARAMETER));
        } else {
            builder.setTables(getTable(uri));
        }
        // No grouping or having; projection, selection and order pass straight to SQLite.
        return builder.query(openHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // CONFLICT_REPLACE deletes any row clashing on a unique or primary key before inserting,
        // so an insert also serves as an update.
        long rowId = openHelper.getWritableDatabase().insertWithOnConflict(getTable(uri), null, values, SQLiteDatabase.CONFLICT_REPLACE);
        // insertWithOnConflict returns -1 on failure, which becomes a null URI; otherwise the row
        // id is appended, giving for example .../games/42.
        return rowId < 0 ? null : ContentUris.withAppendedId(uri, rowId);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // A null selection deletes every row, and the count of deleted rows is returned.
        return openHelper.getWritableDatabase().delete(getTable(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return openHelper.getWritableDatabase().update(getTable(uri), values, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // No MIME types are reported for any URI.
        return null;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        // The inherited applyBatch calls this provider's insert, update and delete one by one, and
        // each opens the same writable database, so they all run inside this transaction.
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            // Reached only after every operation has returned; an exception skips it, so
            // endTransaction rolls everything back.
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    private static String getTable(Uri uri) {
        if (uri.getPathSegments().size() != 1 || RAW_QUERY_PATH.equals(uri.getLastPathSegment())) {
            throw new IllegalArgumentException("Not a table URI: " + uri);
        }
        return uri.getLastPathSegment();
    }
}
