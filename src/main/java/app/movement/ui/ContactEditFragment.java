/*
 * Shows a form for editing one contact's name, surname, title and two phone numbers, and leaves
 * loading, checking and saving to ContactPresenter. The contact id is passed in the arguments.
 * onViewCreated builds the presenter with that id and registers it, which runs the contact query
 * and fills the fields through showContact. The save menu item calls submitForm; after that, the
 * presenter drives the progress dialog and toasts through the ContactView callbacks. The fields
 * are looked up in onCreateView, before the presenter exists, so its callbacks can write to them.
 */
package app.movement.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.soltevex.teamleader.R;
import com.soltevex.teamleader.ui.MainActivity;

import app.nav.KeyboardUtils;

public class ContactEditFragment extends Fragment implements ContactPresenter.ContactView {
    private EditText nameField;
    private EditText surnameField;
    private EditText titleField;
    private EditText phoneField;
    private EditText phoneAltField;
    private ProgressDialog progressDialog;
    private ContactPresenter presenter;

    /**
     * The id is stored under "contact_id", the key onViewCreated reads back. Fragment arguments
     * are kept when the system recreates the fragment.
     */
    public static ContactEditFragment newInstance(long contactId) {
        ContactEditFragment fragment = new ContactEditFragment();
        Bundle arguments = new Bundle();
        arguments.putLong("contact_id", contactId);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * The keyboard is hidden before the check, so it closes whether or not the save goes ahead.
     * Only name and surname are required (see isValid); if either is empty, a toast is shown and
     * nothing is sent.
     */
    private void submitForm() {
        KeyboardUtils.hideKeyboard(nameField);
        ContactPresenter.ContactForm form = new ContactPresenter.ContactForm();
        form.name = nameField.getText().toString();
        form.surname = surnameField.getText().toString();
        form.title = titleField.getText().toString();
        form.phone = phoneField.getText().toString();
        form.phoneAlt = phoneAltField.getText().toString();

        if (presenter.isValid(form)) {
            presenter.save(form);
        } else {
            showToast(R.string.form_check_error);
        }
    }

    /**
     * Uses the host activity as the context.
     */
    private void showToast(int stringId) {
        Toast.makeText(getActivity(), stringId, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showContact(ContactPresenter.ContactForm form) {
        nameField.setText(form.name);
        surnameField.setText(form.surname);
        titleField.setText(form.title);
        phoneField.setText(form.phone);
        phoneAltField.setText(form.phoneAlt);
    }

    /**
     * The null check covers calls made before any save has created a dialog, such as onDestroyView
     * on a screen that never saved.
     */
    @Override
    public void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void showProgress() {
        // Any earlier dialog is dismissed first, so only one progress dialog is showing. It cannot
        // be cancelled, so the user waits for the save reply; onDestroyView also closes it.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = new ProgressDialog(getActivity(), R.style.AlertDialogTheme);
        progressDialog.setMessage(getString(R.string.saving));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    public void showSaveError() {
        showToast(R.string.contact_save_failed);
    }

    @Override
    public void showValidationError() {
        showToast(R.string.contact_update_error);
    }

    @Override
    public void showSaveSuccess() {
        showToast(R.string.contact_saved);
    }

    /**
     * Without setHasOptionsMenu(true), onCreateOptionsMenu and onOptionsItemSelected would not be
     * called, so the save item would not appear. The cast assumes the host is MainActivity.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);

        if (getActivity() != null) {
            ((MainActivity) getActivity()).setToolbarTitle(getString(R.string.myselftitle));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The item with id contact_save from this menu is handled in onOptionsItemSelected.
        inflater.inflate(R.menu.add_contact, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.contact_add, container, false);

        nameField = view.findViewById(R.id.contact_name);
        surnameField = view.findViewById(R.id.contact_surname);
        titleField = view.findViewById(R.id.contact_phone);
        phoneField = view.findViewById(R.id.contact_email);
        phoneAltField = view.findViewById(R.id.contact_address);

        return view;
    }

    @Override
    public void onDestroyView() {
        presenter.unregister();
        // No save reply reaches this view after that, so the dialog is closed here.
        hideProgress();
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning true consumes the save item; any other item goes to the superclass.
        if (R.id.contact_save == item.getItemId()) {
            submitForm();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Hides the keyboard so it does not stay open when the screen is left.
        KeyboardUtils.hideKeyboard(nameField);
        super.onPause();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The id stays 0 when no arguments were set.
        long contactId = 0;

        if (getArguments() != null) {
            contactId = getArguments().getLong("contact_id");
        }

        if (getActivity() != null) {
            // The presenter gets the session controller of the host MainActivity; register both
            // starts the query and listens for the update reply.
            presenter = new ContactPresenter(contactId, this, ((MainActivity) getActivity()).getSessionController());
            presenter.register();
        }
    }
}
