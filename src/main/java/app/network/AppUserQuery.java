/*
 * Reads one app user as a nested object graph from the app users index query. The constructor
 * fixes a projection of user, user-game, user-discipline and discipline columns and selects by app
 * user id. readList walks the joined rows and attaches each row's parts to objects already built
 * from earlier rows. The numbered comments in the projection mark where each group starts, and
 * readList and readItem read the columns by those positions.
 */
package app.network;

import android.database.Cursor;
import android.net.Uri;

import com.soltevex.teamleader.provider.GamesContentProvider;

import games.db.GamesDatabaseHelper;
import app.model.AppUser;
import app.model.UserDiscipline;
import app.model.UserGame;
import app.data.LocalQuery;
import data.QueryParams;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds an app user with its games, and each game with the user's disciplines in it, from a join
 * of app users, user games, user disciplines and disciplines.
 */
public class AppUserQuery extends LocalQuery<AppUser> {

    /**
     * The raw query URI carries the index SQL, so the joined columns below come from that
     * statement.
     */
    private static final Uri uri = GamesContentProvider.getRawQueryUri(GamesDatabaseHelper.IndexSchema.appUsersIndexSql);

    public AppUserQuery(long appUserId) {
        super(uri);

        // Groups start at 0 (user), 5 (user game), 10 (user discipline) and 16 (discipline);
        // inserting a column shifts every later index used in readList.
        setProjection(new String[]{
                // AppUser
                "app_user_id", // 0
                "app_user_app_id",
                "app_user_app_key",
                "app_user_token",
                "app_user_permissions",
                // AppUser.UserGame
                "user_game_id", // 5
                "user_game_app_user_id",
                "user_game_game_id",
                "user_game_ical_feed_token",
                "user_game_permissions",
                // UserGame.UserDiscipline
                "user_discipline_id", // 10
                "user_discipline_user_game_id",
                "user_discipline_app_user_id",
                "user_discipline_discipline_id",
                "user_discipline_permissions",
                "user_discipline_hidden",
                // UserDiscipline.Discipline
                "discipline_id", // 16
                "discipline_games_id",
                "discipline_name",
                "is_special",
        });
        // Selection by one id, yet readList still groups rows by id.
        setSelection(QueryParams.ofLong("app_user_id", appUserId));
    }

    /**
     * Folds the joined rows into one AppUser per id and closes the cursor. Null ids from the outer
     * joins add no game, discipline link or discipline.
     */
    @Override
    public List<AppUser> readList(Cursor cursor) {
        List<AppUser> users = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                AppUser user = null;
                // Linear search over users built so far; users keep the order in which their ids
                // first appear.
                for (AppUser u : users) {
                    if (u.id == cursor.getLong(0)) {
                        user = u;
                        break;
                    }
                }
                if (user == null) {
                    // readItem uses only columns 0 to 4, so any row of the user can create it.
                    user = readItem(cursor);
                    users.add(user);
                }
                // A null user game id means the user has no games; the user is still returned,
                // with an empty game list.
                if (cursor.isNull(5)) {
                    continue;
                }

                UserGame game = null;
                // Rows for the same game repeat its columns, so an existing game is reused and its
                // columns are read once.
                for (UserGame g : user.games) {
                    if (g.id == cursor.getLong(5)) {
                        game = g;
                        break;
                    }
                }
                if (game == null) {
                    game = new UserGame();
                    game.id = cursor.getLong(5);
                    game.appUserId = cursor.getLong(6);
                    game.gameId = cursor.getLong(7);
                    game.icalFeedToken = cursor.getString(8);
                    game.permissions = cursor.getString(9);
                    user.games.add(game);
                }
                // A game with no discipline links keeps an empty discipline list.
                if (cursor.isNull(10)) {
                    continue;
                }

                // A non-null link id makes every remaining row one link, added without a duplicate
                // check: a game with links A and B gets two entries.
                UserDiscipline userDiscipline = new UserDiscipline();
                userDiscipline.id = cursor.getLong(10);
                userDiscipline.userGameId = cursor.getLong(11);
                userDiscipline.appUserId = cursor.getLong(12);
                userDiscipline.disciplineId = cursor.getLong(13);
                userDiscipline.permissions = cursor.getString(14);
                // Flags are stored as integers; only 1 reads as true.
                userDiscipline.hidden = 1 == cursor.getInt(15);
                // Discipline columns are written into the discipline object the link already
                // holds; when they are null that object is left as constructed.
                if (!cursor.isNull(16)) {
                    userDiscipline.discipline.id = cursor.getLong(16);
                    userDiscipline.discipline.gamesId = cursor.getLong(17);
                    userDiscipline.discipline.name = cursor.getString(18);
                    userDiscipline.discipline.isSpecial = 1 == cursor.getInt(19);
                }
                game.disciplines.add(userDiscipline);
            }
            // The cursor is closed here, so callers must not use it after readList returns.
            cursor.close();
        }
        return users;
    }

    @Override
    public AppUser readItem(Cursor cursor) {
        AppUser user = new AppUser();
        user.id = cursor.getLong(0);
        user.appId = cursor.getLong(1);
        user.appKey = cursor.getString(2);
        user.token = cursor.getString(3);
        user.permissions = cursor.getString(4);
        return user;
    }
}
