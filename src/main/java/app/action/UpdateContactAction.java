/*
 * Moves a Contact's id and six text fields through an Action as seven extras, and rebuilds a new
 * Contact from them in the same order. Only the id is parsed; the names, title, phones and email
 * pass through as given, including null.
 */
package app.action;

import app.model.Contact;

import app.events.Action;

public class UpdateContactAction {

    private Contact contact;

    public UpdateContactAction(Contact contact) {
        this.contact = contact;
    }

    public UpdateContactAction(Action action) {

        String[] extras = action.getExtras();
        this.contact = new Contact();

        // Slot order must match toAction: id, first name, last name, title, phone, alternate
        // phone, email.
        this.contact.id = Long.valueOf(extras[0]);
        this.contact.firstName = extras[1];
        this.contact.lastName = extras[2];
        this.contact.title = extras[3];
        this.contact.phone = extras[4];
        this.contact.phoneAlt = extras[5];
        this.contact.email = extras[6];
    }

    public Contact getContact() {
        return contact;
    }

    public Action toAction(){

        String[] extras = new String[7];
        // contact must be non-null; its id is written as decimal text.
        extras[0] = Long.toString(contact.id);
        extras[1] = contact.firstName;
        extras[2] = contact.lastName;
        extras[3] = contact.title;
        extras[4] = contact.phone;
        extras[5] = contact.phoneAlt;
        extras[6] = contact.email;

        return new Action(
                "com.soltevex.teamleader.ACTION_UPDATE_CONTACT",
                extras);
    }
}
