/*
 * Displays one contact's name, subtitle, discipline list, email and phone actions, and serves as
 * the view half of ContactPresenter. newInstance stores the contact id in the arguments.
 * onCreateView inflates the layout, wires every button to a presenter method and hides all phone
 * buttons and their containers. onActivityCreated then builds the presenter and starts the load.
 * The presenter calls back the show methods, each of which reveals one button together with its
 * container, so a phone action stays hidden unless the presenter shows it. The edit menu item is
 * visible only for the signed-in user's own contact.
 */
package com.soltevex.teamleader.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import com.soltevex.teamleader.R;

import app.nav.ExternalAppLauncher;

public class ContactFragment extends Fragment implements ContactPresenter.ContactView {

    /**
     * Created in onActivityCreated, after onCreateView has set the click listeners; the listeners
     * read this field only when clicked, by which time it is assigned.
     */
    private ContactPresenter presenter;
    private TextView titleText;
    private TextView subtitleText;
    private TextView detailsText;
    private Button callButton;
    private Button smsButton;
    private Button whatsappButton;
    private Button altCallButton;
    private Button altSmsButton;
    private Button altWhatsappButton;
    private Button emailButton;
    private View callContainer;
    private View smsContainer;
    private View whatsappContainer;
    private View altCallContainer;
    private View altSmsContainer;
    private View altWhatsappContainer;
    /**
     * Null until onCreateOptionsMenu runs, which may happen after the presenter has already asked
     * to show or hide it.
     */
    private MenuItem editMenuItem;

    public static ContactFragment newInstance(long contactId) {
        final ContactFragment fragment = new ContactFragment();
        final Bundle args = new Bundle();

        // Read back under the same key in onActivityCreated.
        args.putLong("contact_id", contactId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void showSms(String formattedPhone) {
        // The formatted number is inserted into a string resource. The button and its container
        // are both made visible because onCreateView hid both.
        smsButton.setText(getString(R.string.contact_sms, formattedPhone));
        smsButton.setVisibility(View.VISIBLE);
        smsContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void showAltSms(String formattedAltPhone) {
        altSmsButton.setText(getString(R.string.contact_alt_sms, formattedAltPhone));
        altSmsButton.setVisibility(View.VISIBLE);
        altSmsContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Ignores the call while the menu does not exist yet; onPrepareOptionsMenu reapplies the state
     * once it does.
     */
    public void setEditMenuVisible(boolean visible) {
        if (editMenuItem != null) {
            editMenuItem.setVisible(visible);
        }
    }

    @Override
    public void showAltCall(String formattedAltPhone) {
        altCallButton.setText(getString(R.string.contact_alt_call, formattedAltPhone));
        altCallButton.setVisibility(View.VISIBLE);
        altCallContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void showEditMenu() {
        setEditMenuVisible(true);
    }

    @Override
    public void showDetails(String details) {
        detailsText.setText(details);
    }

    @Override
    public void showName(String name) {
        titleText.setText(name);
    }

    @Override
    public void hideEditMenu() {
        setEditMenuVisible(false);
    }

    @Override
    public void showCall(String formattedPhone) {
        callButton.setText(getString(R.string.contact_call, formattedPhone));
        callButton.setVisibility(View.VISIBLE);
        callContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void showWhatsapp(String formattedPhone) {
        whatsappButton.setText(getString(R.string.contact_whatsapp, formattedPhone));
        whatsappButton.setVisibility(View.VISIBLE);
        whatsappContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void showSubtitle(String subtitle) {
        subtitleText.setText(subtitle);
    }

    @Override
    public void showEmail(String email) {
        // Unlike the phone buttons, the email button is never hidden, so with a null email it
        // shows as an empty button.
        emailButton.setText(email);
    }

    @Override
    public void showAltWhatsapp(String formattedPhone) {
        altWhatsappButton.setText(getString(R.string.contact_alt_whatsapp, formattedPhone));
        altWhatsappButton.setVisibility(View.VISIBLE);
        altWhatsappContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needed for onCreateOptionsMenu and onPrepareOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
        ((MainActivity)getActivity()).setToolbarTitle("");
        long contactId = getArguments().getLong("contact_id");
        // The presenter gets this fragment as its view, the session controller for data, and an
        // ExternalAppLauncher for calls, messages, email and device contacts.
        presenter = new ContactPresenter(
                contactId, this, ((MainActivity)getActivity()).getSessionController(),
                new ExternalAppLauncher(getActivity()));
        // The query runs asynchronously; the show methods are called once the contact arrives.
        presenter.load();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu items for use in the action bar
        inflater.inflate(R.menu.contact_menu, menu);
        // Kept so that the presenter's showEditMenu and hideEditMenu can toggle it later.
        editMenuItem = menu.findItem(R.id.edit_menu_item);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contact, container, false);

        titleText = view.findViewById(R.id.contact_title_text);
        // Marks the name as a heading for screen readers.
        ViewCompat.setAccessibilityHeading(titleText, true);

        subtitleText = view.findViewById(R.id.contact_subtitle_text);
        detailsText = view.findViewById(R.id.contact_details);
        callButton = view.findViewById(R.id.contact_call_button);
        smsButton = view.findViewById(R.id.contact_sms_button);
        whatsappButton = view.findViewById(R.id.contact_whatsapp_button);
        altCallButton = view.findViewById(R.id.contact_call_alt_button);
        altSmsButton = view.findViewById(R.id.contact_sms_alt_button);
        altWhatsappButton = view.findViewById(R.id.contact_whatsapp_alt_button);
        emailButton = view.findViewById(R.id.contact_email_button);
        callContainer = view.findViewById(R.id.contact_call_container);
        smsContainer = view.findViewById(R.id.contact_sms_container);
        whatsappContainer = view.findViewById(R.id.contact_whatsapp_container);
        altCallContainer = view.findViewById(R.id.contact_call_alt_container);
        altSmsContainer = view.findViewById(R.id.contact_sms_alt_container);
        altWhatsappContainer = view.findViewById(R.id.contact_whatsapp_alt_container);

        callButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                presenter.callPhone();
            }
        });
        smsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                presenter.smsPhone();
            }
        });
        whatsappButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                presenter.whatsAppPhone();
            }
        });
        altCallButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                presenter.callAltPhone();
            }
        });
        altSmsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                presenter.smsAltPhone();
            }
        });
        altWhatsappButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                presenter.whatsAppAltPhone();
            }
        });
        emailButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                presenter.sendEmail();
            }
        });
        // A click on this button adds the loaded contact to the device contacts through the
        // presenter.
        View addToPhoneButton = view.findViewById(R.id.delete_contact_button);
        addToPhoneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                presenter.addToPhoneContacts();
            }
        });

        // Every phone action starts hidden. Only the show calls that the presenter makes, for an
        // enabled option and a non-empty number, reveal them.
        callButton.setVisibility(View.GONE);
        smsButton.setVisibility(View.GONE);
        whatsappButton.setVisibility(View.GONE);
        altCallButton.setVisibility(View.GONE);
        altSmsButton.setVisibility(View.GONE);
        altWhatsappButton.setVisibility(View.GONE);
        callContainer.setVisibility(View.GONE);
        smsContainer.setVisibility(View.GONE);
        whatsappContainer.setVisibility(View.GONE);
        altCallContainer.setVisibility(View.GONE);
        altSmsContainer.setVisibility(View.GONE);
        altWhatsappContainer.setVisibility(View.GONE);

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (R.id.edit_menu_item == item.getItemId()) {
            // Returning true marks the item as handled.
            presenter.openEditor();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Recomputed on every menu preparation so that the edit item matches whether the loaded
        // contact is the user's own; before the contact loads, this is false.
        setEditMenuVisible(presenter.isOwnContact());
    }
}
