/*
 * Lists recipient entries by their value text and filters them with a supplied matcher. addAll
 * fills the shown list and also stores a full copy in the filter. Each filter run tests that copy
 * and replaces only the shown list, so narrowing never loses entries, and a later, shorter token
 * can widen the list again.
 */
package app.movement.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.model.NotificationDraft;

class SuggestionAdapter extends ArrayAdapter implements Filterable {

    interface Matcher {

        boolean matches(NotificationDraft.Recipient entry, String token);

    }


    private class SuggestionFilter extends Filter {

        private Matcher matcher;

        private List items;

        SuggestionFilter(Matcher matcher) {
            this.matcher = matcher;

            items = new ArrayList();
        }

        void replaceItems(Collection values) {
            // Copies the values, so later changes to the shown list do not touch this source.
            items = new ArrayList(values);
        }


        @Override
        public CharSequence convertResultToString(Object resultValue) {
            // The entry's value becomes the text for a picked suggestion.
            return ((NotificationDraft.Recipient) resultValue).value;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            List matching = new ArrayList();

            String token = String.valueOf(constraint);

            for (Object item : items) {
                if (matcher.matches((NotificationDraft.Recipient) item, token)) {
                    matching.add(item);
                }
            }

            FilterResults result = new FilterResults();
            result.values = matching;
            result.count = matching.size();

            return result;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Uses add rather than addAll, so the filter's full list is left as it was.
            clear();

            if (results.count > 0) {
                ArrayList array = (ArrayList) results.values;

                for (Object item : array) {
                    add(item);
                }
            }

            notifyDataSetChanged();
        }

    }


    private SuggestionFilter filter;


    SuggestionAdapter(Context context, Matcher matcher) {
        super(context, android.R.layout.simple_list_item_1);

        filter = new SuggestionFilter(matcher);
    }


    private void bindItem(int index, TextView view) {
        NotificationDraft.Recipient entry = (NotificationDraft.Recipient) getItem(index);

        if (entry != null) {
            view.setText(entry.value);
        }
    }


    /**
     * Returns the full list last given to addAll, not the filtered rows.
     */
    List getItems() {
        return filter.items;
    }


    @Override
    public void addAll(Collection values) {
        super.addAll(values);

        filter.replaceItems(values);
    }

    @Override
    public Filter getFilter() {
        return filter;
    }


    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        View view = super.getView(index, convertView, parent);

        // The base view shows the item's toString; bindItem then replaces that text with the
        // entry's value.
        bindItem(index, (TextView) view);

        return view;
    }

}
