/*
 * Shows Discipline objects in a spinner using the platform's simple spinner layouts, writing each
 * item's name into the row TextView for both the closed view and the dropdown rows.
 */
package app.movement.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.model.Discipline;

public class LinkSpinnerAdapter extends ArrayAdapter {

    /**
     * Creates a spinner adapter with the specified context.
     *
     * @param context the context
     */
    public LinkSpinnerAdapter(Context context) {
        super(context, android.R.layout.simple_spinner_item);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    /**
     * Items must be Discipline instances; the platform row is used as a TextView, and its default
     * text is overwritten with the name.
     */
    private void bindText(int position, TextView textView) {
        Discipline discipline = (Discipline) getItem(position);
        textView.setText(discipline.name);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = super.getDropDownView(position, convertView, parent);
        bindText(position, (TextView) view);
        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        bindText(position, (TextView) view);
        return view;
    }
}
