/*
 * Presents one location, chosen by id, on a detail view and launches external map apps for it.
 * reload runs the query with this object as the DataListener. onDataLoaded stores the first row in
 * selectedLocation and pushes the title, the category with its color, the address, the phone and a
 * combined summary to the view. The stored location is the state the navigate methods read, and
 * nothing here loads it until reload is called.
 */
package com.soltevex.teamleader.ui;

import android.text.TextUtils;

import app.core.SessionController;
import app.model.GameConfig;
import app.model.Location;
import app.network.GamesConfigQuery;
import app.network.LocationQuery;
import app.nav.ExternalAppLauncher;

import java.util.List;

import data.DataListener;

public class LocationDetailPresenter implements DataListener {

    private long locationId;
    private Location selectedLocation;
    private LocationDetailView view;
    private SessionController repository;
    private ExternalAppLauncher navigator;

    public interface LocationDetailView {

        void setTitle(String name);

        void setCategory(String categoryName, int color);

        void setAddress(String address);

        void showSummary(String summaryText);

        void setPhone(String phone);
    }

    LocationDetailPresenter(long locationId, LocationDetailView view, SessionController repository, ExternalAppLauncher navigator) {
        this.locationId = locationId;
        this.view = view;
        this.repository = repository;
        this.navigator = navigator;
    }

    private boolean isFlagEnabled(String key, long gameId) {
        // Reads the config rows for this key and game. Only the first row counts, and the flag is
        // on only when its value is exactly the string true, so no rows, a value of TRUE or an
        // empty value all give false.
        List<GameConfig> configs = new GamesConfigQuery(key, gameId).fetch(repository.getDatabase());
        return !configs.isEmpty() && "true".equals(configs.get(0).value);
    }

    private void loadLocation() {
        new LocationQuery(locationId).load(repository.getDatabase(), this);
    }

    @Override
    public void onDataLoaded(List objects) {
        // With no matching row, the previous location and view contents stay as they were.
        if (objects.isEmpty()) {
            return;
        }
        selectedLocation = (Location) objects.get(0);
        view.setTitle(selectedLocation.name);
        view.setCategory(selectedLocation.categoryName, selectedLocation.getColor());
        view.setAddress(this.selectedLocation.address);
        view.setPhone(selectedLocation.phone);

        // Builds name, address and, when present, phone on separate lines: Hall, Main St and 555
        // give three lines, while an empty or null phone gives two.
        StringBuilder summaryBuilder = new StringBuilder();
        summaryBuilder.append(selectedLocation.name).append('\n').append(selectedLocation.address);
        if (!TextUtils.isEmpty(selectedLocation.phone)) {
            summaryBuilder.append('\n').append(selectedLocation.phone);
        }
        view.showSummary(summaryBuilder.toString());
    }

    public boolean isKakaoMapsEnabled() {
        // Looks the flag up for the game id held in the settings.
        return isFlagEnabled("mod.locations.kakaomaps.enabled", this.repository.getSettings().getGamesId());
    }

    public void openEvents() {
        // Needs only the id passed in, so it works before the location has loaded.
        repository.showScreen(new ScreenDestination.EventsDestination(locationId), true);
    }

    /**
     * All three navigate methods need onDataLoaded to have delivered a location first; until then
     * selectedLocation is null and they do nothing.
     */
    public void navigateWithMapApp() {
        if (selectedLocation != null) {
            navigator.openGeoLocation(selectedLocation.name, selectedLocation.latitude, selectedLocation.longitude);
        }
    }

    public void navigateWithGoogleMaps() {
        if (selectedLocation != null) {
            navigator.openGoogleMaps(selectedLocation.name, selectedLocation.latitude, selectedLocation.longitude);
        }
    }

    public void navigateWithKakaoMap() {
        if (selectedLocation != null) {
            navigator.openDaumMap(selectedLocation.name, selectedLocation.latitude, selectedLocation.longitude);
        }
    }

    public void reload() {
        loadLocation();
    }

}
