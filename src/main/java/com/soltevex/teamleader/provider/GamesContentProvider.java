/*
 * Serves the games SQLite database through BaseContentProvider, backed by a GamesDatabaseHelper
 * that is in-memory when the base class asks for it. The static helpers build table, item and
 * raw-join query URIs under this provider's fixed authority.
 */
package com.soltevex.teamleader.provider;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import games.db.GamesDatabaseHelper;

import content.BaseContentProvider;

/**
 * A content provider for the games database.
 */
public class GamesContentProvider extends BaseContentProvider {

    /**
     * ContentResolver routes these URIs here only if this matches the authority the provider is
     * declared with.
     */
    private static final String AUTHORITY = "org.usoc.games.provider.GamesContentProvider";

    public static Uri buildContentUri(String path) {
        return createUri(AUTHORITY, path);
    }

    public static Uri getRawQueryUri(String joinSql) {
        return createRawQueryUri(AUTHORITY, joinSql);
    }

    public static Uri buildItemUri(String path, String id) {
        return createItemUri(AUTHORITY, path, id);
    }

    @Override
    protected SQLiteOpenHelper createOpenHelper(Context context, boolean inMemory) {
        return new GamesDatabaseHelper(context, inMemory);
    }

}
