/*
 * Builds the location query for the current game from the view's filters and delivers each result
 * list to a LocationListView. setCategory and setSearchText each store their value and run a new
 * query at once. start registers for the sync-locations broadcast and runs the first query, and
 * every later broadcast reruns it with the current filters. A positive location id narrows the
 * query to that one location, ignores the category and search filters, and makes selection a
 * no-op.
 */
package com.soltevex.teamleader.ui;

import android.text.TextUtils;

import app.core.SessionController;
import app.model.Location;
import app.network.LocationQuery;

import java.util.List;

import app.events.BroadcastHub;
import app.events.Action;
import app.events.ActionListener;
import data.DataListener;
import data.QueryParams;
import app.data.LocalQuery;

public class LocationListPresenter implements BroadcastHub.BroadcastListener {

    interface LocationListView {

        void showLocations(List items);
    }

    private long locationId;
    private String searchText;
    private String category;
    private LocationListView view;
    private SessionController repository;
    private ActionListener locationCallback = new ActionListener() {
        @Override
        public void onAction(Action action) {
            fetchLocations();
        }
    };

    LocationListPresenter(long locationId, LocationListView view, SessionController repository) {
        this.locationId = locationId;
        this.view = view;
        this.repository = repository;
    }

    private boolean hasLocationId() {
        return locationId > 0;
    }

    private void fetchLocations() {
        LocalQuery request = new LocationQuery();

        // Always filter by selected gameId.
        QueryParams params = QueryParams.eq("location_games_id",
                Long.toString(repository.getGame().id));

        // A location id overrides the other filters: category, search text.
        if (hasLocationId()) {
            params = QueryParams.and(params,
                    QueryParams.eq("location_id", Long.toString(locationId)));
        } else {
            if (!TextUtils.isEmpty(category)) {
                params = QueryParams.and(params,
                        QueryParams.eq("location_category_name", category));
            }
            if (!TextUtils.isEmpty(searchText)) {
                params = QueryParams.and(params, buildSearchFilter());
            }
        }

        request.setFilter(params);
        // Every result, empty ones included, goes to the view, so a query with no matches clears
        // what it shows.
        request.load(repository.getDatabase(), new DataListener() {
            @Override
            public void onDataLoaded(List objects) {
                view.showLocations(objects);
            }
        });
    }

    private QueryParams buildSearchFilter() {
        // Each space-separated word must match at least one of name, address or category. For
        // example, blue park becomes (name like blue or address contains blue or category like
        // blue) and the same group for park.
        String[] tokens = searchText.split(" ");
        QueryParams compoundQuery = null;
        for(String token : tokens) {
            QueryParams query = QueryParams.or(
                    QueryParams.like("location_name", token),
                    QueryParams.contains("address", token),
                    QueryParams.like("location_category_name", token));

            if (compoundQuery != null) {
                compoundQuery = QueryParams.and(compoundQuery, query);
            } else {
                compoundQuery = query;
            }
        }
        return compoundQuery;
    }

    @Override
    public ActionListener getReceiver() {
        return locationCallback;
    }

    public void setCategory(String category) {
        this.category = category;
        fetchLocations();
    }

    void onLocationSelected(Location selected) {
        if (hasLocationId()) {
            // With a location id set, the query returns only that location, so a tap opens
            // nothing.
            return;
        }
        repository.showScreen(new ScreenDestination.LocationDetailDestination(selected.locationId), true);
    }

    void setSearchText(String query) {
        this.searchText = query;
        fetchLocations();
    }

    public void stop() {
        repository.unregisterReceiver(this);
    }

    public void start() {
        repository.addReceiver("com.soltevex.teamleader.ACTION_SYNC_LOCATIONS", this);
        fetchLocations();
    }
}
