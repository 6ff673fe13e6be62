/*
 * Reads disciplines through one shared projection and sort. The no-argument constructor reads the
 * disciplines table, and callers add a selection. The user constructor reads the app users index
 * query instead, filtered to one user, one game and rows that carry a discipline. Both
 * constructors call setColumns, so readItem's fixed indexes hold for either source.
 */
package app.network;

import android.database.Cursor;

import com.soltevex.teamleader.provider.GamesContentProvider;

import games.db.GamesDatabaseHelper;
import app.model.Discipline;
import app.data.LocalQuery;
import data.QueryParams;

/**
 * Reads disciplines, sorted by name: all stored ones (callers add the selection), or those of one
 * app user in one game.
 */
public class DisciplineQuery extends LocalQuery<Discipline> {

    public DisciplineQuery() {
        // No selection is set here; without one from the caller, every stored discipline is read.
        super(Discipline.contentUri);
        setColumns();
    }

    /**
     * The disciplines the user holds in the game; visibleOnly leaves out those the user has
     * hidden.
     */
    public DisciplineQuery(long appUserId, long gamesId, boolean visibleOnly) {
        // The app users index SQL already joins users to their games and disciplines, so it is
        // reused as the source.
        super(GamesContentProvider.getRawQueryUri(GamesDatabaseHelper.IndexSchema.appUsersIndexSql));
        setColumns();

        QueryParams params = QueryParams.and(
                QueryParams.ofLong("app_user_id", appUserId),
                QueryParams.ofLong("user_game_game_id", gamesId),
                QueryParams.isNotNull("discipline_id"));
        if (visibleOnly) {
            // Hidden is stored per user and discipline, so hiding it for one user does not hide it
            // for another.
            params = QueryParams.and(params, QueryParams.equalsBoolean("user_discipline_hidden", false));
        }
        setSelection(params);
    }

    /**
     * Shared by both constructors so the projection order, and with it readItem's indexes, cannot
     * differ between sources.
     */
    private void setColumns() {
        setProjection(new String[]{
                "discipline_id",
                "discipline_games_id",
                "discipline_name",
                "is_special",
        });
        orderBy("discipline_name", true);
    }

    @Override
    public Discipline readItem(Cursor cursor) {
        Discipline discipline = new Discipline();
        discipline.id = cursor.getLong(0);
        discipline.gamesId = cursor.getLong(1);
        discipline.name = cursor.getString(2);
        // Stored as an integer; only 1 reads as true.
        discipline.isSpecial = 1 == cursor.getInt(3);
        return discipline;
    }
}
