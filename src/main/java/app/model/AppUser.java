/*
 * Holds an app user's credentials and comma-separated permission list, writes the scalar fields to
 * ContentValues for "app_users", and answers permission checks and per-games lookups; the games
 * list lives only in memory and toContentValues doesn't write it.
 */
package app.model;

import android.content.ContentValues;
import android.net.Uri;
import android.text.TextUtils;

import app.content.ContentItem;
import com.soltevex.teamleader.provider.GamesContentProvider;

import java.util.ArrayList;
import java.util.List;

public class AppUser implements ContentItem {
    public static final Uri contentUri = GamesContentProvider.buildContentUri("app_users");

    public long id;
    public long appId;
    public String appKey;
    public String token;
    public String permissions;
    public List<UserGame> games = new ArrayList<>();

    @Override
    public ContentValues toContentValues() {
        ContentValues content = new ContentValues();
        content.put("app_user_id", id);
        content.put("app_user_app_id", appId);
        content.put("app_user_app_key", appKey);
        content.put("app_user_token", token);
        content.put("app_user_permissions", permissions);
        return content;
    }

    public boolean hasPermission(String perm) {
        // Splits permissions on commas and matches whole entries exactly, so "read,write" grants
        // "write" but not "wri" or " write". Empty or null permissions grant nothing.
        if (!TextUtils.isEmpty(permissions)) {
            for (String p: permissions.split(",")) {
                if (p != null) {
                    if (p.equals(perm)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public UserGame findUserGame(long gamesId) {
        for (UserGame userGame : games) {
            if (userGame.gameId == gamesId) {
                return userGame;
            }
        }
        // With no match a new UserGame is returned instead of null, so callers get id 0 and a
        // hasPermission that is always false.
        return new UserGame();
    }

    @Override
    public Uri getContentUri() {
        return contentUri;
    }
}
