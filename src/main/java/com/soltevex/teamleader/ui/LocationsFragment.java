/*
 * Screen that combines a category spinner, a search action and a bottom sheet holding a location
 * list and a map, each child with its own LocationListPresenter. A CategoryPresenter fills the
 * spinner. A spinner choice goes to both children through showStatus, and search text goes to both
 * through showError, so list and map query with the same filters. The bottom sheet's position sets
 * the map padding, which shifts the map camera as the sheet moves. onCreateView starts the
 * presenter and adds the children through initFragments, and onDestroyView stops the presenter.
 */
package com.soltevex.teamleader.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.soltevex.teamleader.R;

import java.util.List;

import com.google.android.gms.maps.GoogleMap;

public class LocationsFragment extends Fragment implements CategoryPresenter.CategoryView,
        SearchView.OnQueryTextListener,
        MapFragment.MapHost {

    private Spinner spinner;
    private View bottomSheet;
    private MenuItem searchMenuItem;
    private CategoryPresenter presenter;
    private CategorySpinnerAdapter categoryAdapter;

    private void setupSearchView() {
        SearchView searchView = (SearchView) searchMenuItem.getActionView();
        if (searchView != null) {
            searchView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            searchView.setOnQueryTextListener(this);
            searchView.setQueryHint(getString(R.string.search_hint));
            searchMenuItem.setOnActionExpandListener(
                    new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // Collapsing the search action clears the search filter in both children,
                    // since null text adds no search clause.
                    onQueryTextChange(null);
                    return true;
                }
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    return true;
                }
            });
        }
    }

    private LocationListFragment getLocationListFragment() {
        return (LocationListFragment) getChildFragmentManager().findFragmentById(R.id.list_fragment);
    }

    private MapFragment getMapFragment() {
        return (MapFragment) getChildFragmentManager().findFragmentById(R.id.map);
    }

    private void filterLocations(String category) {
        // Looks both children up on each call, so it reaches the current instances after the
        // fragment is recreated.
        getLocationListFragment().showStatus(category);
        getMapFragment().showStatus(category);
    }

    private void updateMapPadding() {
        // The height minus the top is halved into the map padding: a height of 800 and a top of
        // 500 give 300, so the map gets 150.
        int height = bottomSheet.getHeight() - bottomSheet.getTop();
        getMapFragment().setMapPadding(height / 2.0f);
    }

    public static class CategorySpinnerAdapter extends ArrayAdapter {

        CategorySpinnerAdapter(Context context) {
            super(context, android.R.layout.simple_spinner_item);
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        }
    }

    public void initFragments(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        if (getActivity() != null) {
            MainActivity activity = (MainActivity) getActivity();
            activity.setToolbarTitle(getString(R.string.title_secondary_fragment));

            presenter = new CategoryPresenter(this, activity.getSessionController());
            presenter.start();

            // Children are added only on a first creation; after recreation the child fragment
            // manager restores them itself, and adding them again would duplicate them.
            if (savedInstanceState == null) {
                Bundle initialData = new Bundle();
                initialData.putInt("some_int", 0);

                // Both children get the same bundle. It has no location_id, so MapFragment reads
                // the default 0 and filters by category and search.
                getChildFragmentManager()
                    .beginTransaction()
                    .setReorderingAllowed(true)
                    .add(R.id.list_fragment, LocationListFragment.class, initialData)
                    .add(R.id.map, MapFragment.class, initialData)
                    .commit();
            }
        }
    }

    @Override
    public void onCategoriesLoaded(List items) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            // The listener is removed while the adapter is refilled and set again afterwards, so
            // the refill and re-selection happen with no listener attached. Position 0 becomes the
            // all-categories entry.
            spinner.setOnItemSelectedListener(null);
            categoryAdapter.clear();
            categoryAdapter.add(getString(R.string.all_categories));
            categoryAdapter.addAll(items);
            spinner.setSelection(spinner.getSelectedItemPosition());
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
                @Override
                public void onItemSelected(AdapterView parent, View view, int position, long id) {
                    String category = (String) categoryAdapter.getItem(position);
                    // The all-categories entry maps to null, which the presenters treat as no
                    // category filter.
                    if (category != null && category.equals(getString(R.string.all_categories))) {
                        category = null;
                    }
                    filterLocations(category);
                }
                @Override
                public void onNothingSelected(AdapterView parent) {
                }
            });
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Once the map exists, this applies the padding for the sheet's current position.
        updateMapPadding();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        categoryAdapter = new CategorySpinnerAdapter(getContext());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_locations, menu);
        searchMenuItem = menu.findItem(R.id.action_search);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_locations, container, false);

        spinner = layout.findViewById(R.id.category_spinner);
        spinner.setAdapter(categoryAdapter);

        bottomSheet = layout.findViewById(R.id.bottom_sheet_behavior);
        BottomSheetBehavior<View> sheetBehavior = BottomSheetBehavior.from(bottomSheet);

        // The sheet cannot be hidden and starts collapsed at an automatic peek height, so part of
        // it, with the list inside, stays on screen.
        sheetBehavior.setHideable(false);
        sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        sheetBehavior.setPeekHeight(BottomSheetBehavior.PEEK_HEIGHT_AUTO);
        sheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                Log.d("Tag", "Sheet" + bottomSheet.getHeight() + " " + slideOffset + " " + bottomSheet.getTop());
                // Each slide step recomputes the map padding, which re-fits the camera.
                updateMapPadding();
            }

            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {

            }
        });
        layout.findViewById(R.id.list_fragment);
        layout.findViewById(R.id.map);

        initFragments(savedInstanceState);

        return layout;
    }

    @Override
    public void onDestroyView() {
        // The presenter is started again with the next view, in initFragments.
        presenter.stop();
        super.onDestroyView();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The search item is shown again and its view set up each time the menu is prepared,
        // attaching this fragment as the query listener again.
        searchMenuItem.setVisible(true).setEnabled(true);
        setupSearchView();
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        getLocationListFragment().showError(newText);
        getMapFragment().showError(newText);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting applies the same filter as typing and does nothing more.
        return onQueryTextChange(query);
    }
}
