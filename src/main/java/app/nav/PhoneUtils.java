/*
 * Formats phone numbers for display through the platform PhoneNumberUtils, keeping the raw number
 * when formatting fails.
 */
package app.nav;

import android.telephony.PhoneNumberUtils;

public final class PhoneUtils {

    private PhoneUtils() {
    }

    /**
     * Formats the number for the region (ISO country code, e.g. "US"); a number that cannot be
     * formatted is returned as given.
     */
    public static String formatPhoneNumber(String number, String countryIso) {
        // formatNumber returns null when the number cannot be formatted for the region.
        String formatted = PhoneNumberUtils.formatNumber(number, countryIso);
        return formatted != null ? formatted : number;
    }
}
