/*
 * Lists the current game's contacts with a discipline spinner, a search box and menu items to turn
 * contact sync on or off, all driven by a GameContactsPresenter. onCreate builds both adapters so
 * they exist before onCreateView binds them to the spinner and list. onViewCreated then creates
 * and attaches the presenter, which registers for sync actions, requests a sync and loads
 * disciplines. The results come back through showDisciplines and showItems. Spinner choices and
 * typed queries go to the presenter, which reloads the contacts. Tapping a row either opens the
 * contact's screen or shows a dialog of call, SMS, WhatsApp and email actions. onDestroyView
 * detaches the presenter.
 */
package com.soltevex.teamleader.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.model.Contact;
import app.model.Discipline;
import app.nav.ContactsUtils;
import app.nav.ExternalAppLauncher;

import com.soltevex.teamleader.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Game Contacts Screen
 */
public class GameContactsFragment extends Fragment
    implements GameContactsPresenter.GameContactsView, AdapterView.OnItemClickListener, SearchView.OnQueryTextListener {

    // Menu items
    private MenuItem searchItem;
    /**
     * syncItem and cancelSyncItem are set in onCreateOptionsMenu. updateMenuVisibility shows
     * exactly one of them, depending on whether contact copy is on.
     */
    private MenuItem syncItem;
    private MenuItem cancelSyncItem;
    /**
     * The adapters are created in onCreate rather than onCreateView, so they outlive view
     * recreation and are ready before the list and spinner bind to them.
     */
    private ContactListAdapter contactAdapter;
    private DisciplineSpinnerAdapter disciplineSpinnerAdapter;
    private Spinner disciplineSpinner;

    // Presenter
    private GameContactsPresenter presenter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this the fragment gets no menu callbacks, and searchItem, syncItem and
        // cancelSyncItem stay unset.
        setHasOptionsMenu(true);
    }

    @Override
    public void showItems(List listEntries) {
        // Results that arrive once the activity is gone or finishing are dropped instead of being
        // pushed into the adapter.
        if (getActivity() != null && !getActivity().isFinishing()) {
            contactAdapter.setItems(listEntries);
        }
    }

    @Override
    public void showDisciplines(List disciplines) {
        // The listener is detached first so that clear, addAll and setSelection cannot call
        // selectDiscipline with positions that exist only while the list is being rebuilt.
        if (getActivity() != null && !getActivity().isFinishing()) {
            // Prevent onSelect call
            disciplineSpinner.setOnItemSelectedListener(null);

            // Clearing first means the options are rebuilt from scratch on every discipline
            // reload, for example after a sync broadcast.
            disciplineSpinnerAdapter.clear();

            List spinnerOptions = new ArrayList();

            // Add placeholder for All Games
            String allGames = getString(R.string.contacts_all_games);
            // The "all games" label always takes position 0, so discipline names start at position
            // 1; selectDiscipline turns this label back into a null filter.
            spinnerOptions.add(allGames);

            // Add disciplines to the spinner adapter
            for (Discipline discipline : (List<Discipline>) disciplines) {
                spinnerOptions.add(discipline.name);
            }
            // For disciplines Football and Tennis the options become the all-games label, Football
            // and Tennis, so position 2 means Tennis.
            disciplineSpinnerAdapter.addAll(spinnerOptions);

            // Select last selected item
            disciplineSpinner.setSelection(disciplineSpinner.getSelectedItemPosition());

            // Setup spinner listener
            disciplineSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    // Only user-driven selections arrive here, because the listener is attached
                    // after the programmatic setSelection.
                    selectDiscipline(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            // Prefilter the list
            int selection = disciplineSpinner.getSelectedItemPosition();
            // getSelectedItemPosition returns -1 when nothing is selected. selectDiscipline is
            // called directly because the listener was not attached during setSelection. An
            // unchanged filter does not reload, because setDisciplineFilter ignores it.
            if (selection >= 0) {
                selectDiscipline(selection);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentActivity activity = getActivity();
        contactAdapter = new ContactListAdapter(activity);
        disciplineSpinnerAdapter = new DisciplineSpinnerAdapter(activity);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_game_contacts, menu);
        searchItem = menu.findItem(R.id.action_search);
        syncItem = menu.findItem(R.id.action_sync);
        cancelSyncItem = menu.findItem(R.id.action_cancel_sync);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_game_contacts, container, false);

        // spinner
        disciplineSpinner = view.findViewById(R.id.game_spinner);
        // The adapter may still be empty here. showDisciplines fills it later without rebinding.
        disciplineSpinner.setAdapter(disciplineSpinnerAdapter);

        ListView listView = view.findViewById(R.id.contact_list);
        listView.setAdapter(contactAdapter);
        // This fragment handles row taps itself through onItemClick below.
        listView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Unregistering keeps sync broadcasts from reaching a presenter whose view no longer
        // exists.
        presenter.detach();
        super.onDestroyView();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The row comes from the adapter's current list, so position matches what was drawn.
        GameContactsPresenter.ContactRow row = (GameContactsPresenter.ContactRow) contactAdapter.getItem(position);

        Contact contact = row.contact;

        // A positive id opens the contact's own screen through the presenter. Any other id shows
        // the action dialog, which reads row.gameContact.
        if (contact.id > 0) {
            presenter.onContactClicked(contact);
        } else {
            showContactOptions(row);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_cancel_sync:
                // Sync is not turned off here. The dialog's positive button does that through
                // onDisableSyncConfirmed.
                showDisableSyncDialog();
                break;
            case R.id.action_sync:
                showEnableSyncDialog();
                break;
        }
        // Items handled here still fall through to the superclass result rather than returning
        // true.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // This runs each time the menu is prepared, so the sync items always reflect the current
        // copy state and the search listener is re-bound.
        super.onPrepareOptionsMenu(menu);

        // Set search visible
        searchItem.setVisible(true).setEnabled(true);


        // Set sync visible
        updateMenuVisibility();

        // Set search behavior
        setupSearchView();
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Every keystroke becomes a new query, and the presenter reloads and refilters the
        // contacts on each change.
        presenter.setQuery(newText);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting is handled exactly like a text change, so there is no separate search step.
        return onQueryTextChange(query);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // 100 is the request code that onSyncRequested passes to requestContactsPermission.
            case 100:
                // Sync is enabled only when the grant results report permission. A denial leaves
                // the menu unchanged.
                if (ContactsUtils.isPermissionGranted(grantResults)) {
                    presenter.enableSync();
                    updateMenuVisibility();
                }
                break;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() != null) {
            MainActivity activity = (MainActivity)getActivity();
            activity.setScreenTitle(getString(R.string.contacts_title));
            // attach registers the sync receivers, asks the games service to sync and loads
            // disciplines. That in turn leads to showDisciplines and then showItems.
            presenter = new GameContactsPresenter(this, activity.getSessionController());
            presenter.attach();
        }
    }

    /**
     * One action is added for each non-null field, in a fixed order: call, SMS, WhatsApp, email.
     * With only phone and WhatsApp set, dialog index 0 calls and index 1 opens WhatsApp. An empty
     * string still produces an action.
     */
    private ArrayList buildActions(GameContactsPresenter.ContactRow row) {
        ArrayList<ActionItem> actions = new ArrayList<>();
        // For game-contact rows the presenter copies gameContact.phoneNumber into this field. SMS,
        // WhatsApp and email come from the gameContact itself.
        String cellphone = row.contact.phone;
        if (cellphone != null) {
            actions.add(new ActionItem(getString(R.string.contact_action_call, cellphone), () -> callPhone(row)));
        }
        String smsNumber = row.gameContact.smsNumber;
        if (smsNumber != null) {
            actions.add(new ActionItem(getString(R.string.contact_action_sms, smsNumber), () -> sendSms(row)));
        }
        String whatsappNumber = row.gameContact.whatsappNumber;
        if (whatsappNumber != null) {
            actions.add(new ActionItem(getString(R.string.contact_action_whatsapp, whatsappNumber), () -> openWhatsApp(row)));
        }
        String emailAddress = row.gameContact.email;
        if (emailAddress != null) {
            actions.add(new ActionItem(getString(R.string.contact_action_email, emailAddress), () -> sendEmail(row)));
        }
        return actions;
    }

    private void setupSearchView() {
        // When the menu item has no action view, no query listener is set and search does nothing.
        SearchView searchView = (SearchView) searchItem.getActionView();
        if (searchView != null) {
            // TYPE_TEXT_FLAG_CAP_WORDS capitalises each typed word, suited to entering names.
            searchView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            searchView.setOnQueryTextListener(this);
            searchView.setQueryHint(getString(R.string.contacts_search_hint));

            // Search view close
            searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    // Returning true lets the search view expand normally.
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // Passing null clears the query. The presenter treats it as empty, so game
                    // contacts and the unfiltered team list return, unless a discipline is
                    // selected.
                    onQueryTextChange(null);
                    return true;
                }
            });
        }
    }

    private void onDisableSyncConfirmed() {
        // The menu is refreshed right after, so the sync item replaces cancel sync.
        presenter.disableSync();
        updateMenuVisibility();
    }

    private void onSyncRequested() {
        // When this returns true, sync is enabled at once. Otherwise enabling waits for
        // onRequestPermissionsResult with code 100.
        if (ContactsUtils.requestContactsPermission(this, 100)) {
            presenter.enableSync();
            updateMenuVisibility();
        }
    }

    private void callPhone(GameContactsPresenter.ContactRow row) {
        dialNumber(row.contact.phone);
    }

    private void sendSms(GameContactsPresenter.ContactRow row) {
        sendSmsTo(row.gameContact.smsNumber);
    }

    private void sendEmail(GameContactsPresenter.ContactRow row) {
        sendEmailTo(row.gameContact.email);
    }

    private void openWhatsApp(GameContactsPresenter.ContactRow row) {
        openWhatsAppTo(row.gameContact.whatsappNumber);
    }

    private static void runAction(ArrayList actions, DialogInterface dialogInterface, int which) {
        // which indexes the label array built from this same list in the same order, so it picks
        // the matching action.
        ActionItem actionItem = (ActionItem)actions.get(which);
        actionItem.action.run();
    }

    private void onDisableSyncDialogPositive(DialogInterface dialogInterface, int i) {
        onDisableSyncConfirmed();
    }

    private void onEnableSyncDialogPositive(DialogInterface dialogInterface, int i) {
        onSyncRequested();
    }

    private void openWhatsAppTo(String number) {
        // Each launch builds a new ExternalAppLauncher bound to the activity current at the time
        // of the tap.
        new ExternalAppLauncher(getActivity()).openWhatsApp(number);
    }

    private void dialNumber(String phoneNumber) {
        new ExternalAppLauncher(getActivity()).dial(phoneNumber);
    }

    private void sendSmsTo(String smsNumber) {
        new ExternalAppLauncher(getActivity()).sendSms(smsNumber);
    }

    private void sendEmailTo(String emailAddress) {
        new ExternalAppLauncher(getActivity()).sendEmail(emailAddress);
    }

    /**
     * The placeholder is recognised by its label text. Position 0, or any discipline whose name
     * equals that label, becomes a null filter meaning all disciplines.
     */
    private void selectDiscipline(int position) {
        // Spinner items are plain strings, so the item at position is read back and cast here.
        String discipline = (String)disciplineSpinnerAdapter.getItem(position);
        if (discipline != null && discipline.equals(getString(R.string.contacts_all_games))) {
            discipline = null;
        }
        presenter.setDisciplineFilter(discipline);
    }

    private void showContactOptions(GameContactsPresenter.ContactRow row) {
        // The dialog needs a live activity, so taps after detachment show nothing.
        if (getActivity() != null) {
            ArrayList<ActionItem> actionItems = buildActions(row);
            // The labels array mirrors actionItems index by index, which runAction relies on.
            CharSequence[] items = new CharSequence[actionItems.size()];
            for (int i = 0; i < actionItems.size(); i++) {
                items[i] = actionItems.get(i).label;
            }
            // The cancel button has a null listener, so it only dismisses the dialog.
            new AlertDialog.Builder(getActivity(), R.style.DialogTheme)
                .setIcon(R.drawable.ic_emergency)
                .setTitle(row.title)
                .setItems(items, (dialog, which) -> runAction(actionItems, dialog, which))
                .setNegativeButton(R.string.contact_action_cancel, null)
                .show();
        }
    }

    private void showDisableSyncDialog() {
        if (getContext() != null) {
            // Without a context no dialog can be built, so the menu tap is ignored.
            new AlertDialog.Builder(getContext(), R.style.DialogTheme)
                .setTitle(R.string.contact_sync_disable_title)
                .setMessage(getString(R.string.contact_sync_disable_message, getString(R.string.app_name)))
                .setPositiveButton(R.string.contact_sync_disable_positive, (dialogInterface, i) -> onDisableSyncDialogPositive(dialogInterface, i))
                .setNegativeButton(R.string.contact_sync_disable_negative, null)
                .show();
        }
    }

    private void showEnableSyncDialog() {
        if (getContext() != null) {
            // The message string takes the app name as its format argument.
            new AlertDialog.Builder(getContext(), R.style.DialogTheme)
                .setTitle(R.string.contact_sync_enable_title)
                .setMessage(getString(R.string.contact_sync_enable_message, getString(R.string.app_name)))
                .setPositiveButton(R.string.contact_sync_enable_positive, (dialogInterface, i) -> onEnableSyncDialogPositive(dialogInterface, i))
                .setNegativeButton(R.string.contact_sync_enable_negative, null)
                .show();
        }
    }

    private void updateMenuVisibility() {
        // isSyncing reports the session's contact-copy flag, so this menu always follows the
        // host's stored state.
        boolean syncing = presenter.isSyncing();
        // MenuItem.setVisible returns the item, which allows setEnabled to be chained onto it.
        syncItem.setVisible(!syncing).setEnabled(!syncing);
        cancelSyncItem.setVisible(syncing).setEnabled(syncing);
    }

    /**
     * This pairs a dialog label with the callback run when that entry is chosen.
     */
    public static class ActionItem {
        public Action action;
        public String label;

        public ActionItem(String label, Action action) {
            this.action = action;
            this.label = label;
        }

        public interface Action {
            void run();
        }
    }

    /**
     * setItems keeps the list it is given rather than copying it, so whoever passes the list
     * should not change it afterwards.
     */
    public static class ContactListAdapter extends BaseAdapter {

        private List items;
        private final LayoutInflater inflater;

        ContactListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            // The list starts empty, so getCount is 0 before the first showItems.
            items = new ArrayList();
        }

        void setItems(List items) {
            this.items = items;
            // Notifying makes the ListView re-query getCount and getView for the new list.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is simply the position, so it carries no contact identity.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // New rows are inflated and their views cached in a ViewHolder tag. Recycled rows
            // reuse that holder.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_game_contact, parent, false);
                holder = new ViewHolder();
                holder.titleView = convertView.findViewById(R.id.contact_list_item_title);
                holder.subtitleView = convertView.findViewById(R.id.contact_list_item_subtitle);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Get contact info
            GameContactsPresenter.ContactRow row = (GameContactsPresenter.ContactRow) items.get(position);

            // Set name header
            holder.titleView.setText(row.title);

            // Set subtitle
            if (!TextUtils.isEmpty(row.subtitle)) {
                holder.subtitleView.setText(row.subtitle);
                holder.subtitleView.setVisibility(View.VISIBLE);
            } else {
                // The text is cleared and the view hidden so a recycled row cannot show the
                // previous row's subtitle.
                holder.subtitleView.setText(null);
                holder.subtitleView.setVisibility(View.GONE);
            }

            // Highlight emergency contacts
            if(row.emergency) {
                holder.titleView.setTextColor(ContextCompat.getColor(holder.titleView.getContext(), R.color.highlight));
                holder.titleView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_emergency,0,0,0);
            } else {
                // Both branches set the colour and the icon, so a row recycled from an emergency
                // entry loses its highlight.
                holder.titleView.setTextColor(Color.BLACK);
                holder.titleView.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
            }

            return convertView;
        }

        public static class ViewHolder {
            TextView titleView;
            TextView subtitleView;
        }


    }

    /**
     * Holds the discipline names as plain strings. It uses the platform's simple spinner layouts
     * for the closed view and for the dropdown list.
     */
    public static class DisciplineSpinnerAdapter extends ArrayAdapter {

        DisciplineSpinnerAdapter(Context context) {
            super(context, android.R.layout.simple_spinner_item);
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        }
    }
}
