/*
 * A user's membership in one games, with comma-separated permissions and an iCal feed token,
 * written to "user_games". AppUser.findUserGame returns one of these, or a blank instance whose
 * hasPermission is always false when none matches. The disciplines list stays in memory.
 */
package app.model;

import android.content.ContentValues;
import android.net.Uri;
import android.text.TextUtils;

import app.content.ContentItem;
import com.soltevex.teamleader.provider.GamesContentProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * A game of a user. This can be loaded as part of an {@link AppUser} object.
 */
public class UserGame implements ContentItem {
    public static final Uri contentUri = GamesContentProvider.buildContentUri("user_games");

    public long id;
    public long gameId;
    public long appUserId;
    public String permissions;
    public String icalFeedToken;
    /**
     * Not written by toContentValues; callers fill it.
     */
    public List disciplines = new ArrayList();

    @Override
    public ContentValues toContentValues() {
        ContentValues content = new ContentValues();
        content.put("user_game_id", id);
        content.put("user_game_app_user_id", appUserId);
        content.put("user_game_game_id", gameId);
        content.put("user_game_ical_feed_token", icalFeedToken);
        content.put("user_game_permissions", permissions);
        return content;
    }

    public boolean hasPermission(String perm) {
        // Split keeps spaces, so "a, b" grants "a" and " b" but not "b". Null or empty permissions
        // grant nothing.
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

    @Override
    public Uri getContentUri() {
        return contentUri;
    }
}
