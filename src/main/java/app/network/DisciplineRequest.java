package app.network;

import data.QueryParams;

/**
 * The stored disciplines of one game.
 */
public class DisciplineRequest extends ContactsRequest {

    public DisciplineRequest(long gamesId) {
        setSelection(QueryParams.ofLong("discipline_games_id", gamesId));
    }
}
