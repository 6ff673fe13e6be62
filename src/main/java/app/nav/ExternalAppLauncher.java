/*
 * Turns app actions into implicit intents and starts them from the held context. Each public
 * method builds a URI (tel:, smsto:, mailto:, geo: or an https link) or a contacts insert intent,
 * and every path ends in start. Start adds the new-task flag when the context is not an activity
 * and swallows the case where no app can take the intent.
 */
package app.nav;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import app.model.Contact;

/**
 * Hands work to other apps through intents: browser, dialer, messaging, e-mail, maps and the
 * address book. When no app can take an intent, nothing happens (it is logged).
 */
public class ExternalAppLauncher {

    /**
     * May be an activity or any other context; start checks which it is on every launch.
     */
    private final Context context;

    public ExternalAppLauncher(Context context) {
        this.context = context;
    }

    public void openUrl(String url) {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public void dialPhone(String number) {
        // The number is encoded so spaces, '#' and '+' survive inside the tel: URI.
        start(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(number))));
    }

    public void dial(String number) {
        dialPhone(number);
    }

    public void sendSms(String number) {
        start(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(number))));
    }

    /**
     * WhatsApp's click-to-chat link takes the number as digits only, with the country code.
     */
    public void openWhatsApp(String number) {
        // Strips everything but digits: "+1 (555) 010-2000" becomes "15550102000". A null number
        // gives an empty string, so the link opens with no number.
        String digits = number == null ? "" : number.replaceAll("[^0-9]", "");
        openUrl("https://wa.me/" + digits);
    }

    public void sendEmail(String to) {
        sendEmail(to, null, null);
    }

    /**
     * Empty subject or body are left out, so the mail app starts with those fields blank.
     */
    public void sendEmail(String to, String subject, String body) {
        // The bare mailto: limits the chooser to mail apps; the recipient travels in EXTRA_EMAIL,
        // which takes an array.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {to});
        if (!TextUtils.isEmpty(subject)) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (!TextUtils.isEmpty(body)) {
            intent.putExtra(Intent.EXTRA_TEXT, body);
        }
        start(intent);
    }

    /**
     * Any app that handles geo: links, with a labelled pin at the place.
     */
    public void openGeoLocation(String label, double latitude, double longitude) {
        // Doubles print in Java's default form, e.g. 37.5 and 127.0 give "37.5,127.0"; with label
        // "Arena" the query becomes "37.5,127.0(Arena)", encoded.
        String point = latitude + "," + longitude;
        String pin = TextUtils.isEmpty(label) ? point : point + "(" + label + ")";
        start(new Intent(Intent.ACTION_VIEW,
                Uri.parse("geo:" + point + "?q=" + Uri.encode(pin))));
    }

    /**
     * Google Maps directions to the place (the app when installed, else the browser).
     */
    public void openGoogleMaps(String label, double latitude, double longitude) {
        openUrl("https://www.google.com/maps/dir/?api=1&destination=" + latitude + "," + longitude);
    }

    /**
     * Kakao (formerly Daum) Map directions to the labelled place.
     */
    public void openDaumMap(String label, double latitude, double longitude) {
        // A null label becomes empty, giving a path like "/link/to/,37.5,127.0".
        openUrl("https://map.kakao.com/link/to/" + Uri.encode(label == null ? "" : label) + ","
                + latitude + "," + longitude);
    }

    /**
     * Opens the address book's new-contact form, filled from the contact.
     */
    public void addContact(Contact contact) {
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        // The joined name is trimmed, so "Ana" with a null last name gives "Ana", and two nulls
        // give an empty name.
        String name = (nonNull(contact.firstName) + " " + nonNull(contact.lastName)).trim();
        intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
        // Null fields are put as null extras, which leaves those form fields empty.
        intent.putExtra(ContactsContract.Intents.Insert.EMAIL, contact.email);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, contact.phone);
        intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, contact.phoneAlt);
        intent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, contact.title);
        start(intent);
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    private void start(Intent intent) {
        // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK;
        // without it startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w("TL", "no app for " + intent, e);
        }
    }
}
