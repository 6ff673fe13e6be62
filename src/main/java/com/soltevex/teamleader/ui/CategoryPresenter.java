/*
 * Loads the distinct category names of the current game's locations and hands them, sorted, to a
 * CategoryView. start registers for the sync-locations broadcast, asks the games service to sync,
 * and loads the stored data at once. Each later broadcast of that action reloads through the
 * listener that getReceiver returns. stop unregisters, so start and stop are paired around the
 * view's life.
 */
package com.soltevex.teamleader.ui;

import app.core.SessionController;
import app.model.Location;
import app.network.LocationQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.data.LocalQuery;
import data.DataListener;
import data.QueryParams;
import app.events.Action;
import app.events.ActionListener;
import app.events.BroadcastHub;

public class CategoryPresenter implements BroadcastHub.BroadcastListener {

    interface CategoryView {

        void onCategoriesLoaded(List categories);
    }

    private SessionController repository;
    private CategoryView view;
    private ActionListener listener;

    CategoryPresenter(CategoryView view, SessionController repository) {
        // Built once in the constructor, so getReceiver returns the same listener for registration
        // and unregistration; any action delivered to it just reruns the local query.
        this.listener = new ActionListener() {
            @Override
            public void onAction(Action action) {
                loadCategories();
            }
        };
        this.repository = repository;
        this.view = view;
    }

    private void loadCategories() {
        LocalQuery request = new LocationQuery();
        request.setFilter(QueryParams.eq("location_games_id",
                Long.toString(repository.getGame().id)));
        request.load(repository.getDatabase(), new DataListener() {
            @Override
            public void onDataLoaded(List objects) {
                // An empty result leaves the view's current list untouched instead of clearing it.
                if (objects.isEmpty()) {
                    return;
                }
                List<String> categories = new ArrayList<>();
                for (Object object : objects) {
                    Location item = (Location) object;
                    String category = item.categoryName;
                    // Keeps the first occurrence of each name by equals, so rows with categories
                    // Park, Cafe, Park give Park, Cafe and, after sorting, Cafe, Park.
                    if (!categories.contains(category)) {
                        categories.add(category);
                    }
                }
                Collections.sort(categories);
                CategoryPresenter.this.showCategories(categories);
            }
        });
    }

    private void showCategories(List categories) {
        this.view.onCategoriesLoaded(categories);
    }

    @Override
    public ActionListener getReceiver() {
        return this.listener;
    }

    public void start() {
        repository.addReceiver("com.soltevex.teamleader.ACTION_SYNC_LOCATIONS", this);
        // The sync request is only sent here; the local load below runs immediately on what is
        // already stored, and the broadcast-triggered reload picks up synced rows.
        syncCategories();
        loadCategories();
    }

    public void stop() {
        repository.unregisterReceiver(this);
    }

    private void syncCategories() {
        repository.sendToGamesService(new Action("com.soltevex.teamleader.ACTION_SYNC_LOCATIONS"));
    }
}
