/*
 * Shows the filtered locations as colored markers on a Google map, and a tap on a marker's info
 * window opens that location's details. Its own LocationListPresenter, built with the location id
 * from the arguments, delivers results to showLocations, while the map arrives asynchronously in
 * onMapReady. refreshMarkers draws only once both are present, whichever comes last. The markers
 * map links each drawn Marker to its Location and is the state shared by camera fitting and taps.
 * The host's padding, set through setMapPadding, shifts the camera after every fit.
 */
package com.soltevex.teamleader.ui;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.model.Location;
import app.movement.ui.MessageView;
import util.DisplayUtils;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.soltevex.teamleader.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MapFragment extends Fragment implements OnMapReadyCallback, LocationListPresenter.LocationListView, MessageView {

    private static final String KEY_LOCATION_ID = "location_id";

    private float mapPadding;
    private MapHost host;
    private List locations;
    private long locationId;
    private GoogleMap googleMap;
    private MapView mapView;
    private Map markers;
    private LocationListPresenter presenter;
    private PermissionRequester permissions;

    public interface MapHost {

        void onMapReady(GoogleMap googleMap);
    }

    /**
     * Only called with at least one marker, because the bounds builder cannot build from no
     * points.
     */
    private LatLngBounds buildBounds() {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        Set<Marker> keys = markers.keySet();
        for (Marker key : keys) {
            builder.include(key.getPosition());
        }
        return builder.build();
    }

    private void addMarker(Location item) {
        // A coordinate of exactly 0 on either axis is taken as no position, so that location gets
        // no marker and is left out of the camera fit: latitude 0.0 with longitude 12.5 is
        // skipped.
        if (item.latitude == 0 || item.longitude == 0) {
            return;
        }
        LatLng position = new LatLng(item.latitude, item.longitude);
        Marker marker = googleMap.addMarker(new MarkerOptions()
                .icon(BitmapDescriptorFactory.defaultMarker(hueOf(item.getColor())))
                .position(position)
                .title(item.name)
                .snippet(item.address));
        markers.put(marker, item);
    }

    private void addAllMarkers() {
        for (Object object : locations) {
            addMarker((Location) object);
        }
    }

    private Marker lastMarker() {
        // Returns whatever key the HashMap iterates last; fitCamera only uses it when there is
        // exactly one marker, so the order does not matter there.
        Marker marker = null;
        for (Object object : markers.keySet()) {
            marker = (Marker) object;
        }
        return marker;
    }

    private boolean hasMarkers() {
        return !markers.isEmpty();
    }

    private boolean hasSingleMarker() {
        return markers.keySet().size() == 1;
    }

    /**
     * The default marker can only be tinted by hue, so only the HSV hue of the category color is
     * kept, in degrees from 0 up to 360. Pure red gives 0 and pure green 120, and saturation and
     * brightness are dropped.
     */
    private float hueOf(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        return hsv[0];
    }

    private void onMarkerClick(Marker marker) {
        Location location = (Location) markers.get(marker);
        presenter.onLocationSelected(location);
    }

    private void moveCamera(CameraUpdate update) {
        // A failed camera update is logged and skipped instead of propagating into the fragment.
        try {
            googleMap.moveCamera(update);
        } catch (Exception error) {
            Log.e("TeamLeader", "Error moving map camera", error);
        }
    }

    public static MapFragment newInstance(long locationId) {
        MapFragment fragment = new MapFragment();
        Bundle args = new Bundle();
        args.putLong(KEY_LOCATION_ID, locationId);
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressLint("MissingPermission")
    private void enableMyLocation() {
        googleMap.setMyLocationEnabled(true);
    }

    private void clearMarkers() {
        // The map and the lookup table are cleared together, so no Marker key outlives its drawn
        // marker.
        googleMap.clear();
        markers.clear();
    }

    private void refreshMarkers() {
        // Draws only once both the map and a result list exist, whichever of them arrives last. An
        // empty list only clears the markers.
        if (googleMap == null || locations == null) {
            return;
        }
        clearMarkers();
        if (locations.isEmpty()) {
            return;
        }
        addAllMarkers();
        fitCamera();
    }

    @Override
    public void showError(String searchText) {
        presenter.setSearchText(searchText);
    }

    @Override
    public void showStatus(String category) {
        presenter.setCategory(category);
    }

    public void fitCamera() {
        // One marker: centre on it at zoom 16. Several: fit them all in bounds with 64 dp padding,
        // which needs a context to convert to pixels. None: no fit.
        if (hasSingleMarker()) {
            LatLng position = lastMarker().getPosition();
            moveCamera(CameraUpdateFactory.newLatLngZoom(position, 16));
        } else if (hasMarkers() && getContext() != null) {
            int padding = DisplayUtils.dpToPx(getContext(), 64);
            moveCamera(CameraUpdateFactory.newLatLngBounds(buildBounds(), padding));
        }

        // Offset the camera vertically by the map padding.
        moveCamera(CameraUpdateFactory.scrollBy(0, mapPadding));
    }

    public void setMapPadding(float mapPadding) {
        this.mapPadding = mapPadding;
        // Refits before the offset, so when there are markers a new padding shifts from the fitted
        // position rather than adding to the previous shift.
        fitCamera();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // A map delivered after the fragment has lost its context is ignored.
        if (getContext() == null) {
            return;
        }
        this.googleMap = googleMap;
        // Runs enableMyLocation through the permission helper built in onCreate.
        permissions.runIfGranted();
        this.googleMap.setOnInfoWindowClickListener(marker -> onMarkerClick(marker));
        markers.clear();
        refreshMarkers();

        if (this.host != null) {
            // The host is told after the markers are drawn; LocationsFragment responds with
            // setMapPadding, which fits the camera again with the padding.
            this.host.onMapReady(this.googleMap);
        }
    }

    @Override
    public void showLocations(List searchResults) {
        this.locations = searchResults;
        refreshMarkers();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Fragment parent = getParentFragment();
        // A parent fragment that is a MapHost is preferred over the activity.
        if (parent instanceof MapHost) {
            host = (MapHost) parent;
        } else if (context instanceof MapHost){
            host = (MapHost) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            locationId = getArguments().getLong(KEY_LOCATION_ID);
        }

        permissions = new PermissionRequester(this, Manifest.permission.ACCESS_FINE_LOCATION,
                () -> enableMyLocation());
        // Created before any view, so markers exists whenever onMapReady or showLocations run.
        markers = new HashMap();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_locations_map, container, false);

        mapView = layout.findViewById(R.id.map_view);

        return layout;
    }

    @Override
    public void onDestroyView() {
        presenter.stop();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        this.permissions.onRequestResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getActivity() != null) {
            // Location id 0, the value when the arguments lack one, means the category and search
            // filters apply.
            presenter = new LocationListPresenter(this.locationId,
                    this, ((MainActivity) getActivity()).getSessionController());
            presenter.start();
        }

        SupportMapFragment mapFragment = SupportMapFragment.newInstance();
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.map_view, mapFragment)
                .commit();

        // onMapReady is called back once the nested map fragment's map is ready.
        mapFragment.getMapAsync(this);
    }
}
