/*
 * Detail screen for one location. The location id comes in through the argument bundle, and
 * onActivityCreated builds a LocationDetailPresenter for it and calls reload(). The presenter
 * reaches the screen through the LocationDetailView methods that set title, address, phone,
 * category and share text. onCreateView has bound the text views those setters write to before the
 * presenter exists. A child map fragment for the same id fills the map container. The navigate
 * button opens a list of map apps whose chosen row is passed to the presenter, and the info icon
 * opens events.
 */
package com.soltevex.teamleader.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.core.view.MenuItemCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import app.nav.ColorContrast;
import app.nav.ExternalAppLauncher;

import com.soltevex.teamleader.R;

import java.util.ArrayList;
import java.util.List;

public class LocationDetailFragment extends Fragment implements LocationDetailPresenter.LocationDetailView {
    /**
     * Read from "location_id" in onCreate; stays 0 when no arguments were set.
     */
    private long locationId;
    private TextView addressText;
    private TextView titleText;
    private TextView infoText;
    private TextView phoneText;
    /**
     * Null until the share menu is inflated; showSummary does nothing before then, so share text
     * sent earlier is dropped.
     */
    private ShareActionProvider shareProvider;
    private LocationDetailPresenter presenter;

    /**
     * The index is the row in showOptionsDialog's list: 0 Google Maps directions, 1 any map app
     * (a geo: link), 2 Kakao Map. Row 2 exists only when isKakaoMapsEnabled() is true.
     */
    private void onActionSelected(DialogInterface dialogInterface, int which) {
        switch (which) {
            case 0:
                presenter.navigateWithGoogleMaps();
                break;
            case 1:
                presenter.navigateWithMapApp();
                break;
            case 2:
                presenter.navigateWithKakaoMap();
                break;
        }
    }

    // creates a new fragment with specific arguments
    public static LocationDetailFragment newInstance(long locationId) {
        // The id goes into the arguments bundle, which the framework keeps when it recreates the
        // fragment.
        final LocationDetailFragment fragment = new LocationDetailFragment();
        final Bundle args = new Bundle();
        args.putLong("location_id", locationId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds two rows, plus a third only when isKakaoMapsEnabled() is true, and hands the tapped
     * row index to onActionSelected. No dialog appears without a context.
     */
    private void showOptionsDialog() {
        final Context context = getContext();
        if (context == null) {
            return;
        }

        final List<String> options = new ArrayList<>();
        options.add(getString(R.string.context_kakao_maps));
        options.add(getString(R.string.context_google_maps));
        if (presenter.isKakaoMapsEnabled()) {
            options.add(getString(R.string.context_naver_maps));
        }

        new AlertDialog.Builder(getContext(), R.style.ProgressBar)
                .setItems(options.toArray(new String[0]), (dialogInterface, which) -> onActionSelected(dialogInterface, which))
                .show();
    }

    @Override
    public void showSummary(String text) {
        if (shareProvider != null) {
            // A plain-text ACTION_SEND intent, offered through the share menu item to apps that
            // accept text.
            final Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            shareIntent.setType("text/plain");
            shareProvider.setShareIntent(shareIntent);
        }
    }

    @Override
    public void setAddress(String locationAddress) {
        addressText.setText(locationAddress);
    }

    @Override
    public void setTitle(String name) {
        titleText.setText(name);
    }

    @Override
    public void setPhone(String phone) {
        phoneText.setText(phone);
    }

    @Override
    public void setCategory(String categoryText, int color) {
        // The text color comes from ColorContrast.contrastColor of the category background color.
        infoText.setText(categoryText);
        infoText.setBackgroundColor(color);
        infoText.setTextColor(ColorContrast.contrastColor(color));
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);

        // clears the activity title
        if (getActivity() != null) {
            ((MainActivity) getActivity()).setToolbarTitle("");
        }

        // loads the location data
        presenter = new LocationDetailPresenter(locationId, this, ((MainActivity) getActivity()).getSessionController(), new ExternalAppLauncher(getContext()));
        presenter.reload();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            locationId = getArguments().getLong("location_id");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_share, menu);

        // gets the reference to the share provider
        final MenuItem item = menu.findItem(R.id.action_share);
        // Stored so showSummary can update the share intent later; the cast expects the menu
        // item's action provider to be a ShareActionProvider.
        this.shareProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_locationdetail, container, false);
        titleText = view.findViewById(R.id.title);
        // Marks the title as a heading for accessibility services.
        ViewCompat.setAccessibilityHeading(titleText, true);
        infoText = view.findViewById(R.id.category_info);
        addressText = view.findViewById(R.id.address);
        phoneText = view.findViewById(R.id.phone);

        view.findViewById(R.id.icon_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.openEvents();
            }
        });

        // The button only opens the chooser; the navigation itself is picked in onActionSelected.
        view.findViewById(R.id.navigate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showOptionsDialog();
            }
        });
        return view;
    }

    /**
     * The child transaction uses replace, so a recreated view swaps out any map fragment already
     * in the container instead of stacking a second one.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // adds the map fragment to the R.id.map component
        getChildFragmentManager().beginTransaction().replace(R.id.map, MapFragment.newInstance(locationId)).commit();
    }
}
