/*
 * Hosts the dispatch form, made of an address field, a map, a disclaimer text and a submit button,
 * and implements DispatchView so DispatchPresenter can drive progress, errors and confirmation.
 * onCreate builds the permission helper and location provider. onCreateView wires the address
 * field and button to the presenter, and onViewCreated adds a map fragment whose onMapReady stores
 * the map and runs the permission check. onActivityCreated creates and starts the presenter. When
 * fine location is granted, the my-location layer is enabled and a fetched fix goes to the
 * presenter; leaving the success dialog navigates back.
 */
package com.soltevex.teamleader.ui;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;

import location.LocationProvider;
import location.LocationProviders;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.soltevex.teamleader.R;

import app.nav.KeyboardUtils;

import app.widget.SimpleTextWatcher;

public class DispatchRequestFragment
        extends Fragment
        implements OnMapReadyCallback, DispatchPresenter.DispatchView {

    private GoogleMap map;
    private ProgressDialog progressDialog;

    private Button submitButton;
    private TextView statusText;
    private LocationProvider locationProvider;

    private PermissionRequester permissionHelper;
    private DispatchPresenter presenter;

    /**
     * Leaves the dispatch screen through the session controller's back navigation; the host
     * activity must be a MainActivity or the cast fails.
     */
    private void finishDispatch() {
        MainActivity activity = (MainActivity) getActivity();
        activity.getSessionController().navigateBack();
    }

    /**
     * The keyboard is hidden first, then the presenter sends the location with whatever address
     * the field currently holds.
     */
    private void onSubmitClicked(EditText editText, View view) {
        KeyboardUtils.hideKeyboard(editText);
        presenter.submitDispatch();
    }

    /**
     * A null fix is ignored, so the presenter keeps whatever coordinates it already had.
     */
    private void updateLocation(Location location) {
        if (location != null) {
            presenter.updateLocation(location.getLatitude(), location.getLongitude());
        }
    }

    private void onConfirmationAccepted(DialogInterface dialog, int which) {
        finishDispatch();
    }

    private void onConfirmationDismissed(DialogInterface dialog) {
        finishDispatch();
    }

    private void onConfirmationCancelled(DialogInterface dialog) {
        finishDispatch();
    }

    /**
     * This runs only through PermissionRequester once fine location is granted. It relies on
     * map having been assigned in onMapReady.
     */
    private void requestLocation() {
        map.setMyLocationEnabled(true);

        // The fetch is skipped when the fragment has no activity; a later fix is handed to
        // updateLocation.
        if (getActivity() != null) {
            locationProvider.getClient().fetchLocation(
                    getActivity(),
                    this::updateLocation);
        }
    }

    private void clearMap() {
        map.clear();
    }

    private void clearMapIfReady() {
        if (map == null) {
            return;
        }
        clearMap();
    }

    @Override
    public void showError(String text) {
        // A null or empty message from the reply falls back to the generic dispatch error. OK only
        // closes the dialog, leaving the form in place.
        if (TextUtils.isEmpty(text)) {
            text = getString(R.string.error_dispatch);
        }
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.title_dispatch_failed)
                .setMessage(text)
                .setPositiveButton(R.string.button_ok, null)
                .show();
    }

    /**
     * Any earlier dialog is dismissed first so only one is shown. It cannot be cancelled, so it
     * stays until hideProgress or onDestroyView closes it.
     */
    protected void showProgress(String message) {
        if (progressDialog != null) progressDialog.dismiss();
        progressDialog = new ProgressDialog(getActivity(), R.style.TeamLeaderDialogTheme);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    public void hideProgress() {
        if (progressDialog != null) progressDialog.dismiss();
    }

    @Override
    public void showProgress() {
        showProgress(getString(R.string.progress_submit_dispatch));
    }

    @Override
    public void setSubmitEnabled(boolean enable) {
        submitButton.setEnabled(enable);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // A map delivered after the fragment has lost its context is ignored and map stays null.
        if (getContext() == null) {
            return;
        }

        // The map must be assigned before the permission check, because a granted permission
        // calls requestLocation at once and that method uses it.
        map = googleMap;

        permissionHelper.runIfGranted();

        // Because map was just assigned, this always clears the freshly delivered map.
        clearMapIfReady();
    }

    @Override
    public void showConfirmation() {
        // OK and cancel each end in finishDispatch once, so every way out of the dialog refreshes
        // the screen.
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.title_dispatch_success)
                .setMessage(R.string.message_dispatch_success)
                .setPositiveButton(R.string.button_ok, this::onConfirmationAccepted)
                .setOnCancelListener(this::onConfirmationCancelled)
                .show();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Title, presenter and disclaimer are set up only while an activity is attached. The
        // presenter is created here, after onCreateView has already wired listeners that call it.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).setScreenTitle(getString(R.string.title_support_dispatch));

            presenter = new DispatchPresenter(this,
                    ((MainActivity) getActivity()).getSessionController());
            presenter.start();
            statusText.setText(presenter.buildDisclaimer(getResources()));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Holds requestLocation as the action to run once ACCESS_FINE_LOCATION is granted; request
        // results reach it through onRequestPermissionsResult.
        permissionHelper = new PermissionRequester(this,
                Manifest.permission.ACCESS_FINE_LOCATION,
                this::requestLocation);
        // requireActivity throws if the fragment is not attached at this point.
        locationProvider = LocationProviders.create(requireActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dispatch_request, container, false);

        EditText addressField = view.findViewById(R.id.edit_address);
        // Every text change overwrites the presenter's address, so an emptied field submits an
        // empty address.
        addressField.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(String s) {
                presenter.setAddress(s);
            }
        });

        statusText = view.findViewById(R.id.text_status);

        submitButton = view.findViewById(R.id.button_confirm);
        submitButton.setOnClickListener(v -> onSubmitClicked(addressField, v));

        return view;
    }

    @Override
    public void onDestroyView() {
        // The reply listener is removed first so a late reply no longer reaches this view; any
        // open progress dialog is then closed.
        presenter.detach();
        hideProgress();
        super.onDestroyView();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Every permission result is passed to the helper unfiltered.
        permissionHelper.onRequestResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A new map fragment is created on each view creation and replaces whatever is in
        // map_container; getMapAsync then calls onMapReady on the main thread.
        SupportMapFragment mapFragment = SupportMapFragment.newInstance();
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.map_container, mapFragment)
                .commit();

        mapFragment.getMapAsync(this);
    }
}
