/*
 * Narrows the inherited discipline query to rows whose discipline_games_id equals the given game
 * id.
 */
package app.network;

import data.QueryParams;

/**
 * The stored disciplines of one game.
 */
public class GameDisciplineQuery extends DisciplineQuery {

    public GameDisciplineQuery(long gamesId) {
        setSelection(QueryParams.ofLong("discipline_games_id", gamesId));
    }
}
