/*
 * Keeps device contacts in step with a per-e-mail switch held in a private preferences file.
 * Enabling builds one batch that first deletes the account's earlier copies and then inserts a raw
 * contact with data rows for every contact and game contact of the session's game. Disabling
 * clears the switch and runs only the delete. Each data row points at its raw contact by that
 * contact's index in the batch, so operations are built in order and applied together through the
 * contacts provider.
 */
package app.reminders;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

import app.api.SessionStore;
import app.model.Contact;
import app.model.GameContact;
import app.network.GameContactQuery;
import app.network.ContactQuery;
import data.ContentStore;
import prefs.ContextPrefs;

/**
 * The per-account switch for copying contacts to the device (the contacts screen's sync toggle),
 * kept per e-mail address so each account has its own setting. Off until enabled.
 * <p>
 * The copies are raw contacts of an account named by the e-mail and typed by the app's package:
 * each enable replaces that account's copies with the contacts the contacts screen lists for the
 * session's game, and disable deletes them.
 */
public class ContactCopy {

    private static final String TAG = "Reminders";

    private final Context context;
    private final SharedPreferences prefs;

    public ContactCopy(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("reminders", Context.MODE_PRIVATE);
    }

    public boolean isEnabled(String email) {
        // A null e-mail is always reported as off without reading the preferences.
        return email != null && prefs.getBoolean(email, false);
    }

    public void enable(String email) {
        if (email != null) {
            // The flag is saved before the copy runs, so it stays on even if the batch later fails
            // and the failure is only logged.
            prefs.edit().putBoolean(email, true).apply();
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            // The delete goes first so that enabling again replaces the copies instead of
            // duplicating them; it also shifts every later insert index by one, which
            // addRawContact covers by reading the list size.
            operations.add(deleteCopies(email));
            ContentStore store = new ContentStore(context.getContentResolver());
            // The game id is read from the saved session at call time, and both queries below use
            // it.
            long gamesId = new SessionStore(new ContextPrefs(context)).getGamesId();
            for (Contact contact : new ContactQuery(null, gamesId).execute(store)) {
                // The display name joins first and last name with one space; for example Ann and
                // Lee give "Ann Lee".
                int index = addRawContact(operations, email, contact.firstName + " " + contact.lastName);
                // Empty or null fields add no row, so a contact without an alternate phone gets
                // only the mobile number.
                addData(operations, index, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, contact.phone, Phone.TYPE_MOBILE);
                addData(operations, index, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, contact.phoneAlt, Phone.TYPE_OTHER);
                addData(operations, index, Email.CONTENT_ITEM_TYPE, Email.ADDRESS, contact.email, Email.TYPE_WORK);
                addData(operations, index, Organization.CONTENT_ITEM_TYPE, Organization.TITLE, contact.title, Organization.TYPE_WORK);
            }
            // Game contacts follow in the same batch, each with one name, a work phone and a work
            // e-mail.
            for (GameContact gameContact : new GameContactQuery(gamesId).execute(store)) {
                int index = addRawContact(operations, email, gameContact.name);
                addData(operations, index, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, gameContact.phoneNumber, Phone.TYPE_WORK);
                addData(operations, index, Email.CONTENT_ITEM_TYPE, Email.ADDRESS, gameContact.email, Email.TYPE_WORK);
            }
            // Nothing reaches the contacts provider before this point; the whole list goes in one
            // call.
            apply(operations);
        }
    }

    public void disable(String email) {
        if (email != null) {
            // Removing the key instead of writing false makes isEnabled fall back to its false
            // default.
            prefs.edit().remove(email).apply();
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            // Disabling runs only the delete, so every copy under this account is removed.
            operations.add(deleteCopies(email));
            apply(operations);
        }
    }

    private ContentProviderOperation deleteCopies(String email) {
        // CALLER_IS_SYNCADAPTER makes the contacts provider remove the raw contacts outright
        // instead of only marking them deleted.
        Uri uri = RawContacts.CONTENT_URI.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
        // Matches on both account name and type, so only raw contacts inserted for this e-mail
        // with this package's type are deleted.
        return ContentProviderOperation.newDelete(uri)
                .withSelection(RawContacts.ACCOUNT_NAME + " = ? AND " + RawContacts.ACCOUNT_TYPE + " = ?",
                        new String[]{email, context.getPackageName()})
                .build();
    }

    /**
     * Adds a raw contact with its name and returns the index of its insert, for its data rows.
     */
    private int addRawContact(ArrayList<ContentProviderOperation> operations, String email, String name) {
        // The list size before the add is the position this insert will take; with the delete at
        // 0, the first raw contact sits at 1 and its data rows refer back to 1.
        int index = operations.size();
        operations.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_NAME, email)
                .withValue(RawContacts.ACCOUNT_TYPE, context.getPackageName())
                .build());
        // The name row also goes through addData, so an empty name adds no name row; the null type
        // leaves the type column unset.
        addData(operations, index, StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, name, null);
        return index;
    }

    /**
     * Adds one data row to the raw contact inserted at index; an empty value adds none.
     */
    private static void addData(ArrayList<ContentProviderOperation> operations, int index, String mimeType,
                                String column, String value, Integer type) {
        // TextUtils.isEmpty is true for both null and "", so either skips the row.
        if (!TextUtils.isEmpty(value)) {
            // The back reference fills RAW_CONTACT_ID with the id the insert at index returns when
            // the batch is applied, since that id is unknown while building.
            ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValueBackReference(Data.RAW_CONTACT_ID, index)
                    .withValue(Data.MIMETYPE, mimeType)
                    .withValue(column, value);
            if (type != null) {
                // phone, e-mail and organization rows keep their type in the same column
                builder.withValue(Phone.TYPE, type);
            }
            operations.add(builder.build());
        }
    }

    private void apply(ArrayList<ContentProviderOperation> operations) {
        try {
            // applyBatch runs the operations in list order, which the back references depend on.
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
        } catch (Exception e) {
            // Any failure is only logged: the caller gets no signal and the preference keeps the
            // value already written.
            Log.e(TAG, "unable to update the copied contacts", e);
        }
    }
}
