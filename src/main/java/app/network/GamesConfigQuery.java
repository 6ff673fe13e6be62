/*
 * Reads key and value configuration rows, either all of them or, through the two-argument
 * constructor, only those matching one games id and one key. Each row maps to a GameConfig by
 * column position.
 */
package app.network;

import android.database.Cursor;

import app.model.GameConfig;
import app.data.LocalQuery;
import data.QueryParams;

public class GamesConfigQuery extends LocalQuery<GameConfig> {

    public GamesConfigQuery() {
        super(GameConfig.contentUri);

        setProjection(new String[]{
                // GamesConfig
                "games_config_id",
                "games_config_games_id",
                "games_config_key",
                "games_config_value",
        });
    }

    @Override
    public GameConfig readItem(Cursor cursor) {
        // Keep track of the cursor index for reading properties.
        int i = 0;

        GameConfig config = new GameConfig();
        // Reads columns 0 to 3 in projection order.
        config.id = cursor.getLong(i++);
        config.gamesId = cursor.getLong(i++);
        config.key = cursor.getString(i++);
        config.value = cursor.getString(i++);

        return config;
    }

    /**
     * Both conditions must hold; for key "x" and games id 7, only rows with games_config_games_id
     * "7" and games_config_key "x" match.
     */
    public GamesConfigQuery(String key, long gamesId) {
        this();

        setSelection(QueryParams.and(
                QueryParams.equalTo("games_config_games_id", Long.toString(gamesId)),
                QueryParams.equalTo("games_config_key", key)
        ));
    }
}
