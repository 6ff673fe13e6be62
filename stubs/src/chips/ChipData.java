/*
 * Stand-in for the chips library's chip description (com.hootsuite.nachos is not served by any
 * registry reachable here), written from the app's callers only: the text and data of a chip
 * handed to NachoTextView.setTextWithChips. NachoTextView keeps these as the chips it shows.
 */
package chips;

public class ChipData implements ChipEntry {

    private final CharSequence text;
    private final Object data;

    public ChipData(CharSequence text, Object data) {
        this.text = text;
        this.data = data;
    }

    @Override
    public CharSequence getText() {
        return text;
    }

    @Override
    public Object getData() {
        return data;
    }
}
