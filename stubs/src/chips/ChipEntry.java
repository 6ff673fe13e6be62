/*
 * Stand-in for the chips library's chip type (com.hootsuite.nachos is not served by any registry
 * reachable here), written from the app's callers only: a chip shown in a NachoTextView, with
 * its text and the data it carries.
 */
package chips;

public interface ChipEntry {

    CharSequence getText();

    Object getData();
}
