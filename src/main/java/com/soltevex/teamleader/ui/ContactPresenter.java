/*
 * Loads one contact for the current game, pushes its fields to a ContactView, and then carries out
 * the view's button actions. load hides the edit menu and starts an asynchronous ContactQuery with
 * this presenter as the DataListener. onDataLoaded stores the first row, and bindContact fills the
 * view. Which phone actions appear depends on per-game config rows read from the database. The
 * action methods hand the stored numbers and address to ExternalAppLauncher.
 */
package com.soltevex.teamleader.ui;

import androidx.fragment.app.Fragment;

import app.core.SessionController;
import app.model.Contact;
import app.model.Discipline;
import app.model.GameConfig;
import app.nav.ExternalAppLauncher;
import app.nav.PhoneUtils;
import app.network.GamesConfigQuery;
import app.network.ContactQuery;
import data.DataListener;

import java.util.List;

public class ContactPresenter implements DataListener {

    /**
     * Fixed at construction; load queries by it.
     */
    private long contactId;
    /**
     * Null until onDataLoaded receives a row. sendEmail and addToPhoneContacts check for null
     * because their buttons are visible before binding.
     */
    private Contact contact;
    private SessionController dataSource;
    private ExternalAppLauncher actions;
    private ContactView view;


    ContactPresenter(
            long contactId,
            ContactView view,
            SessionController dataSource,
            ExternalAppLauncher actions
    ) {
        this.contactId = contactId;
        this.view = view;
        this.dataSource = dataSource;
        this.actions = actions;
    }

    /**
     * Joins discipline names with newlines and then drops the last newline. For example, names A
     * and B give A, newline, B with nothing after B; no disciplines give an empty string.
     */
    private String buildDetailsText(Contact contact) {
        StringBuilder builder = new StringBuilder();

        for (Discipline discipline : (List<Discipline>) contact.getContactDisciplines()) {
            builder.append(discipline.name);
            builder.append('\n');
        }

        if (builder.length() > 0) {
            builder.deleteCharAt(builder.length() - 1);
        }

        return builder.toString();
    }

    /**
     * An option is on only if the first config row for this key and game has exactly the value
     * "true". With no row, or with "TRUE" or any other value, it counts as off.
     */
    private boolean isOptionEnabled(String configKey, long gameId) {
        List<GameConfig> gameConfigList = new GamesConfigQuery(configKey, gameId).fetch(dataSource.getDatabase());

        return !gameConfigList.isEmpty() && "true".equals(gameConfigList.get(0).value);
    }

    private void bindContact() {
        view.showName(contact.firstName + " " + contact.lastName);

        // Falls back to the role when the title is null or empty.
        if (contact.title == null || contact.title.length() == 0) {
            view.showSubtitle(contact.role);
        } else {
            view.showSubtitle(contact.title);
        }

        view.showDetails(buildDetailsText(contact));

        // The game id here is read from the settings, while load takes it from getGame().
        long gameId = dataSource.getSettings().getGamesId();

        if (contact.phone != null && contact.phone.length() > 0) {
            // The number is formatted with the US region for display only; the action methods pass
            // the raw stored number.
            String formattedPhone = PhoneUtils.formatPhoneNumber(contact.phone, "US");

            if (isOptionEnabled("mod.contacts.phone.options.call", gameId)) {
                view.showCall(formattedPhone);
            }

            if (isOptionEnabled("mod.contacts.phone.options.sms", gameId)) {
                view.showSms(formattedPhone);
            }

            if (isOptionEnabled("mod.contacts.phone.options.whatsapp", gameId)) {
                view.showWhatsapp(formattedPhone);
            }
        }

        if (contact.phoneAlt != null && contact.phoneAlt.length() > 0) {
            String formattedPhone = PhoneUtils.formatPhoneNumber(contact.phoneAlt, "US");

            if (isOptionEnabled("mod.contacts.phonealt.options.call", gameId)) {
                view.showAltCall(formattedPhone);
            }

            if (isOptionEnabled("mod.contacts.phonealt.options.sms", gameId)) {
                view.showAltSms(formattedPhone);
            }

            if (isOptionEnabled("mod.contacts.phonealt.options.whatsapp", gameId)) {
                view.showAltWhatsapp(formattedPhone);
            }
        }

        view.showEmail(contact.email);

        // Edit is offered only when the contact's id equals the signed-in user's id.
        if (isOwnContact()) {
            view.showEditMenu();
        }
    }

    void openEditor() {
        dataSource.showScreen(
                new ScreenDestination.ContactEditDestination(contact.id), true);
    }

    void addToPhoneContacts() {
        if (contact != null) {
            actions.addContact(contact);
        }
    }

    void sendEmail() {
        if (contact != null) {
            actions.sendEmail(contact.email, "", "");
        }
    }

    void callAltPhone() {
        actions.dialPhone(contact.phoneAlt);
    }

    void callPhone() {
        actions.dialPhone(contact.phone);
    }

    void smsAltPhone() {
        actions.sendSms(contact.phoneAlt);
    }

    void smsPhone() {
        actions.sendSms(contact.phone);
    }

    public void load() {
        view.hideEditMenu();
        long gameId = dataSource.getGame().id;
        ContactQuery query = new ContactQuery(contactId, gameId);
        // The result comes back through onDataLoaded.
        query.fetchAsync(dataSource.getDatabase(), this);
    }

    void whatsAppAltPhone() {
        actions.openWhatsApp(contact.phoneAlt);
    }

    void whatsAppPhone() {
        actions.openWhatsApp(contact.phone);
    }

    boolean isOwnContact() {
        // Compares the user id with the contact id, so the user's own entry is the contact whose
        // id equals their user id. Returns false until a contact loads.
        return contact != null && dataSource.getUserId() == contact.id;
    }

    @Override
    public void onDataLoaded(List result) {
        // An empty result, or one that arrives after the screen has gone, binds nothing and leaves
        // contact null. Only the first row is used.
        if (result.isEmpty() || (view instanceof Fragment && !((Fragment) view).isAdded())) {
            return;
        }

        contact = (Contact) result.get(0);

        bindContact();
    }

    public interface ContactView {

        void showSms(String formattedPhone);

        void showAltSms(String formattedAltPhone);

        void showAltCall(String formattedAltPhone);

        void showEditMenu();

        void showDetails(String details);

        void showName(String name);

        void hideEditMenu();

        void showCall(String formattedPhone);

        void showWhatsapp(String formattedPhone);

        void showSubtitle(String subtitle);

        void showEmail(String email);

        void showAltWhatsapp(String formattedPhone);
    }
}
