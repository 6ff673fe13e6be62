/*
 * Loads one contact from the local database, shows it in a ContactView, and sends an update action
 * when the user saves. register subscribes to the update-contact reply and runs a ContactQuery by
 * contact id and current game id. onDataLoaded keeps the first row as the contact and hands the
 * view a ContactForm copy of it. save writes the form back into that same Contact object and sends
 * it; syncReceiver then turns the reply into a toast and, on success, navigates back. unregister
 * stops further replies.
 */
package app.movement.ui;

import android.text.TextUtils;

import java.util.List;

import app.action.ActionStatus;
import app.action.UpdateContactAction;
import app.core.SessionController;
import app.model.Contact;
import app.network.ContactQuery;
import app.events.Action;
import app.events.ActionListener;
import app.events.BroadcastHub;
import data.DataListener;

public class ContactPresenter implements DataListener, BroadcastHub.BroadcastListener {
    private long contactId;
    private ContactView view;
    private SessionController client;
    private Contact contact;

    /**
     * Hides progress on every reply, then picks one of three outcomes in order: action success,
     * network failure, or the network worked but the action failed.
     */
    private ActionListener syncReceiver = new ActionListener() {
        @Override
        public void onAction(Action action) {
            ActionStatus status = new ActionStatus(action);
            view.hideProgress();

            if (status.isActionSuccess()) {
                view.showSaveSuccess();
                client.navigateBack();
            } else if (!status.isNetworkSuccess()) {
                view.showSaveError();
            } else {
                view.showValidationError();
            }
        }
    };

    /**
     * Package-private; ContactEditFragment creates it in onViewCreated.
     */
    ContactPresenter(long contactId, ContactView view, SessionController client) {
        this.contactId = contactId;
        this.view = view;
        this.client = client;
    }

    @Override
    public void onDataLoaded(List list) {
        // On an empty result, contact stays null and save later does nothing.
        if (list.isEmpty()) {
            return;
        }
        contact = (Contact) list.get(0);

        ContactForm form = new ContactForm();
        form.name = contact.firstName;
        form.surname = contact.lastName;
        form.title = contact.title;
        form.phone = contact.phone;
        form.phoneAlt = contact.phoneAlt;
        view.showContact(form);
    }

    @Override
    public ActionListener getReceiver() {
        // This is the receiver handed over for the action added in register.
        return syncReceiver;
    }

    /**
     * title, phone and phoneAlt may be empty.
     */
    public boolean isValid(ContactForm form) {
        // TextUtils.isEmpty is true for null or length zero, so a name of only spaces passes.
        return !TextUtils.isEmpty(form.name) && !TextUtils.isEmpty(form.surname);
    }

    public void unregister() {
        client.unregisterReceiver(this);
    }

    public void register() {
        client.addReceiver("com.soltevex.teamleader.ACTION_UPDATE_CONTACT", this);
        // Results come back to onDataLoaded because this presenter is the DataListener.
        new ContactQuery(contactId, client.getGame().id).execute(client.getDatabase(), this);
    }

    public interface ContactView {
        void showContact(ContactForm form);

        void hideProgress();

        void showProgress();

        void showSaveError();

        void showValidationError();

        void showSaveSuccess();
    }

    public static class ContactForm {
        /**
         * Package-private fields, filled by the fragment from its EditTexts.
         */
        String name, surname, title, phone, phoneAlt;
    }

    /**
     * Edits the loaded contact in place before sending. Progress stays on screen until the reply
     * arrives or the view is destroyed.
     */
    public void save(ContactForm form) {
        // contact is null until onDataLoaded gets a row, so a save before that sends nothing and
        // shows no progress.
        if (contact == null) {
            return;
        }
        contact.firstName = form.name;
        contact.lastName = form.surname;
        contact.title = form.title;
        contact.phone = form.phone;
        contact.phoneAlt = form.phoneAlt;

        client.sendToGamesService(new UpdateContactAction(contact).toAction());
        view.showProgress();
    }
}
