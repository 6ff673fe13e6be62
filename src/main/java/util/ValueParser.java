/*
 * Maps every parse failure to zero, so a caller cannot tell a real zero from bad input.
 */
package util;

/**
 * Lenient number parsing for values from pushes, intents and text fields: null, empty or
 * malformed text gives 0 instead of an exception. Surrounding blanks are ignored.
 */
public final class ValueParser {

    private ValueParser() {
    }

    public static int parseInt(String value) {
        if (value == null) {
            return 0;
        }
        try {
            // Integer text outside the int range also fails to parse and so gives 0.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static double parseDouble(String value) {
        if (value == null) {
            return 0;
        }
        try {
            // Double.parseDouble accepts text such as "NaN" or "Infinity", and those values are
            // returned as they are, not as 0.
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
