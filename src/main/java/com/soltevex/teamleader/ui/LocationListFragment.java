/*
 * Shows the filtered locations as a list grouped visually by category, and forwards search text,
 * category choices and row taps to a LocationListPresenter. The presenter is built with location
 * id 0, so it applies the category and search filters, and a tap opens the detail screen. Results
 * come back through showLocations into the adapter. A parent calls showError with search text and
 * showStatus with a category, and each call makes the presenter run a new query.
 */
package com.soltevex.teamleader.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.model.Location;
import app.movement.ui.MessageView;
import app.nav.ColorContrast;

import com.soltevex.teamleader.R;
import com.soltevex.teamleader.ui.view.CircleView;

import java.util.ArrayList;
import java.util.List;

public class LocationListFragment extends Fragment implements LocationListPresenter.LocationListView,
        AdapterView.OnItemClickListener, MessageView {

    private LocationListAdapter adapter;
    private LocationListPresenter presenter;

    @Override
    public void showError(String searchText) {
        // Passes the text on as the search filter; null or empty text removes that filter.
        presenter.setSearchText(searchText);
    }

    @Override
    public void showStatus(String category) {
        presenter.setCategory(category);
    }

    @Override
    public void showLocations(List searchResults) {
        // Results that arrive after the activity is gone or while it is finishing are dropped.
        if (getActivity() != null && !getActivity().isFinishing()) {
            adapter.setItems(searchResults);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is made once per fragment instance, before any view, so the same adapter is
        // set on each new ListView and can be filled by the presenter created later.
        adapter = new LocationListAdapter(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_locations_list, container, false);
        ListView listView = view.findViewById(R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        presenter.stop();
        super.onDestroyView();
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        Location location = (Location) adapter.getItem(position);
        presenter.onLocationSelected(location);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getActivity() != null) {
            // Location id 0 means no single-location filter. The presenter is only created when
            // the fragment has an activity, which must be a MainActivity for the cast.
            presenter = new LocationListPresenter(0,
                    this, ((MainActivity) getActivity()).getSessionController());
            presenter.start();
        }
    }

    public static class LocationListAdapter extends BaseAdapter {

        private List items;
        private LayoutInflater inflater;

        void setItems(List items) {
            // Keeps the given list itself and redraws; the list must hold Location objects, since
            // getView casts each item.
            this.items = items;
            notifyDataSetChanged();
        }

        LocationListAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.items = new ArrayList();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are just positions, so they change whenever the list is replaced.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view = convertView;
            // A row is inflated only when there is no recycled one. Its child views are looked up
            // once and cached in a ViewHolder on the tag, and recycled rows reuse that holder.
            if (convertView == null) {
                view = inflater.inflate(R.layout.list_item_location, parent, false);
                holder = new ViewHolder();
                holder.titleView = view.findViewById(R.id.title);
                holder.categoryView = view.findViewById(R.id.category);
                holder.colorView = view.findViewById(R.id.color);
                holder.topDivider = view.findViewById(R.id.top_divider);
                holder.bottomDivider = view.findViewById(R.id.divider);
                holder.addressView = view.findViewById(R.id.address);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            Location item = (Location) items.get(position);
            // A row starts a category header when it is first or its categoryId differs from the
            // row above, so headers mark runs rather than categories: ids 1, 1, 2, 1 give headers
            // on rows 0, 2 and 3.
            boolean showTopDivider = position == 0 ||
                    ((Location) items.get(position - 1)).categoryId != item.categoryId;
            holder.titleView.setText(item.name);
            holder.addressView.setText(item.address);
            View topDivider = holder.topDivider;
            View divider = holder.bottomDivider;
            // Both branches set both dividers' visibility, because a recycled row may still carry
            // the state of the row it showed before.
            if (showTopDivider) {
                topDivider.setVisibility(View.VISIBLE);
                divider.setVisibility(View.VISIBLE);
                holder.categoryView.setText(item.categoryName);
                int color = item.getColor();
                holder.colorView.setColor(color);

                int textColor = ColorContrast.contrastColor(color);
                // When ColorContrast.contrastColor returns white, the category text is drawn in
                // the category color itself; for any other result the returned color is used.
                if (textColor == Color.WHITE) {
                    holder.categoryView.setTextColor(color);
                } else {
                    holder.categoryView.setTextColor(textColor);
                }
            } else {
                topDivider.setVisibility(View.GONE);
                divider.setVisibility(View.GONE);
            }

            return view;
        }

        public static class ViewHolder {
            TextView titleView;
            TextView addressView;
            CircleView colorView;
            TextView categoryView;
            View topDivider;
            View bottomDivider;
        }
    }
}
