/*
 * Leaves onNothingSelected empty so that subclasses only implement onItemSelected.
 */
package app.widget;

import android.widget.AdapterView;

/**
 * An OnItemSelectedListener for callers that only care about selections.
 */
public abstract class ItemSelectedListener implements AdapterView.OnItemSelectedListener {

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
