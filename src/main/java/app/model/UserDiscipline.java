/*
 * Per-discipline grant for a user within one user game, written to "user_disciplines" with its own
 * comma-separated permissions and a hidden flag. The nested discipline object isn't written.
 */
package app.model;

import android.content.ContentValues;
import android.net.Uri;
import android.text.TextUtils;

import app.content.ContentItem;
import com.soltevex.teamleader.provider.GamesContentProvider;

public class UserDiscipline implements ContentItem {
    public static final Uri contentUri = GamesContentProvider.buildContentUri("user_disciplines");

    public long id;
    public long userGameId;
    public long appUserId;
    public long disciplineId;
    public String permissions;
    public boolean hidden;
    /**
     * Starts as an empty Discipline, so the field isn't null unless reassigned. Its id stays 0
     * until filled and doesn't follow disciplineId.
     */
    public Discipline discipline = new Discipline();
    
    @Override
    public ContentValues toContentValues() {
        ContentValues content = new ContentValues();
        content.put("user_discipline_id", id);
        content.put("user_discipline_user_game_id", userGameId);
        content.put("user_discipline_app_user_id", appUserId);
        content.put("user_discipline_discipline_id", disciplineId);
        content.put("user_discipline_permissions", permissions);
        // hidden is stored as 1 or 0.
        content.put("user_discipline_hidden", hidden ? 1 : 0);
        return content;
    }
    
    public boolean hasPermission(String perm) {
        // Exact, case-sensitive match on whole comma-separated entries, as in AppUser and
        // UserGame, so "edit,view" grants "view" but not "View".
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
