/*
 * Stand-in for the chips text view of com.hootsuite.nachos (not served by any registry reachable
 * here), written from the app's callers only. A suggestion picked from the drop-down becomes a
 * chip: its text is the adapter's string for the item, its data the adapter item itself. The
 * chips are kept as spans over their text (followed by ", "), so they stay in order, go away when
 * their text is deleted or changed, and can be replaced as a whole with setTextWithChips.
 */
package com.hootsuite.nachos;

import android.content.Context;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.MultiAutoCompleteTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import chips.ChipData;
import chips.ChipEntry;

public class NachoTextView extends MultiAutoCompleteTextView {

    private final Tokenizer tokenizer = new CommaTokenizer();
    private Object pickedItem;

    public NachoTextView(Context context) {
        this(context, null);
    }

    public NachoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This stub splits on commas and leaves each chip as its text followed by ", ", while the
        // real view draws each chip as an image span.
        setTokenizer(tokenizer);
        setThreshold(1);
    }

    /** Chips in the order they appear in the text. */
    public List<ChipEntry> getAllChips() {
        Editable text = getText();
        ChipData[] spans = text.getSpans(0, text.length(), ChipData.class);
        Arrays.sort(spans, Comparator.comparingInt(text::getSpanStart));
        List<ChipEntry> chips = new ArrayList<>();
        for (ChipData chip : spans) {
            CharSequence shown = text.subSequence(text.getSpanStart(chip), text.getSpanEnd(chip));
            if (TextUtils.equals(shown, chip.getText())) {
                chips.add(chip);
            }
        }
        return chips;
    }

    /** Replaces the whole text with the given chips. */
    public void setTextWithChips(List<ChipData> chips) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        for (ChipData chip : chips) {
            appendChip(builder, chip);
        }
        setText(builder, false);
        setSelection(builder.length());
    }

    @Override
    protected CharSequence convertSelectionToString(Object selectedItem) {
        pickedItem = selectedItem;
        return super.convertSelectionToString(selectedItem);
    }

    /** A picked suggestion replaces the token being typed with a chip for the picked item. */
    @Override
    protected void replaceText(CharSequence text) {
        clearComposingText();
        Editable editable = getText();
        int end = getSelectionEnd();
        int start = tokenizer.findTokenStart(editable, end);
        SpannableStringBuilder chip = new SpannableStringBuilder();
        appendChip(chip, new ChipData(text.toString(), pickedItem));
        pickedItem = null;
        editable.replace(start, end, chip);
    }

    private static void appendChip(SpannableStringBuilder builder, ChipData chip) {
        int start = builder.length();
        builder.append(chip.getText());
        builder.setSpan(chip, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(", ");
    }
}
