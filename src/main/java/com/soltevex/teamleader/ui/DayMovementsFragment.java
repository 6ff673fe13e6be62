/*
 * Shows one day's overview: a header with a submit button for the day, then one row per discipline
 * grouped by status. Setup runs in lifecycle order: onCreate reads the date from the arguments,
 * onCreateView builds the list and its header, and onActivityCreated creates the
 * MovementsPresenter and the adapter and then registers the presenter, which starts loading. The
 * presenter sends rows back through showMovements and drives the submit progress dialog and the
 * result toasts. Row clicks go to presenter.openMovement, and onDestroyView unregisters the
 * presenter and dismisses any open dialog.
 */
package com.soltevex.teamleader.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.model.MovementStatus;

import com.soltevex.teamleader.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DayMovementsFragment extends Fragment
        implements MovementsPresenter.MovementsView, AdapterView.OnItemClickListener {

    private MovementsPresenter presenter;
    private MovementAdapter adapter;
    private ListView listView;

    /**
     * Kept so that a later showProgress or hideProgress can dismiss the dialog shown earlier; it
     * is null until the first submit.
     */
    private ProgressDialog progressDialog;
    /**
     * The day this page shows, rebuilt in onCreate from the "date" argument, which holds epoch
     * milliseconds.
     */
    private Date date;

    public DayMovementsFragment() {
    }

    /**
     * Runs from onCreateView, after onCreate has set date and after listView is assigned; listView
     * serves only as the layout parent here. The click listener reads presenter at tap time, which
     * comes after onActivityCreated has created it.
     */
    private View createHeaderView(LayoutInflater inflater) {
        View header = inflater.inflate(R.layout.movements_header, listView, false);

        // The "EEEE" pattern gives the full weekday name in the device locale, so for a Monday the
        // button shows submit_day filled with that locale's name for Monday.
        SimpleDateFormat f = new SimpleDateFormat("EEEE", Locale.getDefault());
        Button button = header.findViewById(R.id.button_submit);
        button.setText(getString(R.string.submit_day, f.format(date)));
        header.findViewById(R.id.button_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.submitDay();
            }
        });

        return header;
    }

    /**
     * The date is stored as milliseconds, so date must not be null; onCreate turns it back into a
     * Date.
     */
    public static DayMovementsFragment newInstance(Date date) {
        DayMovementsFragment fragment = new DayMovementsFragment();
        Bundle args = new Bundle();
        args.putLong("date", date.getTime());
        fragment.setArguments(args);
        return fragment;
    }

    private void showToast(int resId) {
        Toast.makeText(getActivity(), resId, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showMovements(List movements) {
        // Results that arrive after the activity is gone or finishing are dropped.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        adapter.updateItems(movements);
    }

    @Override
    public void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void showProgress() {
        // Any earlier dialog is dismissed first, so repeated submits do not stack dialogs.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        progressDialog = new ProgressDialog(getActivity(), R.style.AppTheme_Dialog);
        progressDialog.setMessage(getString(R.string.message_submitting));
        // Not cancelable: the dialog stays until the export result or onDestroyView reaches
        // hideProgress.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    public void showExportFailed() {
        showToast(R.string.error_export_failed);
    }

    @Override
    public void showExportDone() {
        showToast(R.string.message_submitted);
    }

    @Override
    public void showNoItemsError() {
        showToast(R.string.message_no_items);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The cast needs MainActivity as the host, because it supplies the SessionController.
        MainActivity activity = (MainActivity) getActivity();
        this.presenter = new MovementsPresenter(this.date, this, activity.getSessionController());

        this.adapter = new MovementAdapter(getActivity());
        this.listView.setAdapter(adapter);
        // Registering starts loads whose results go to showMovements, which uses the adapter, so
        // the adapter is created and attached first.
        this.presenter.register();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The "date" key comes from newInstance; if the key is missing, Bundle returns its default
        // of 0.
        this.date = new Date(getArguments().getLong("date"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.movements_fragment, container, false);

        this.listView = root.findViewById(R.id.list_view);
        this.listView.addHeaderView(createHeaderView(inflater));
        this.listView.setOnItemClickListener(this);
        return root;
    }

    @Override
    public void onDestroyView() {
        // Unregistering stops broadcasts from reaching a view that is going away. hideProgress
        // then removes the non-cancelable dialog.
        this.presenter.unregister();
        hideProgress();
        super.onDestroyView();
    }

    @Override
    public void onItemClick(AdapterView adapterView, View view, int i, long id) {
        // Position 0 is taken by the header view.
        if (i == 0) {
            return;
        }
        // Subtracting one turns the ListView position into the adapter index, because the header
        // moves every row down by one.
        MovementStatus desc = (MovementStatus) this.adapter.getItem(i - 1);
        this.presenter.openMovement(desc);
    }

    /**
     * Rows are MovementStatus entries whose status is the state code set by MovementsPresenter: 1
     * missing, 2 unsubmitted, 3 submitted, 4 no people.
     */
    public static class MovementAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        /**
         * Background tints: highlight for status 1 rows and default for status 2 rows; statuses 3
         * and 4 use white.
         */
        private int highlightColor;
        private int defaultColor;
        private List items;

        /**
         * Keeps a reference to the given list rather than a copy, then redraws all rows.
         */
        void updateItems(List items) {
            this.items = items;
            notifyDataSetChanged();
        }

        MovementAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.items = new ArrayList<>();

            Resources resources = context.getResources();
            this.defaultColor = resources.getColor(R.color.tint_default);
            this.highlightColor = resources.getColor(R.color.tint_highlight);
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Object getItem(int i) {
            return this.items.get(i);
        }

        @Override
        public long getItemId(int i) {
            MovementStatus desc = (MovementStatus) this.items.get(i);
            // Row ids are discipline ids, so each id follows its discipline rather than its
            // position.
            return desc.discipline.id;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            View root = convertView;
            MovementViewHolder holder;
            // A recycled view carries its holder in the tag, so each row view does its view
            // lookups only once.
            if (root == null) {
                root = this.inflater.inflate(R.layout.sections_item, viewGroup, false);
                holder = new MovementViewHolder();
                holder.divider = root.findViewById(R.id.list_divider);
                holder.label = root.findViewById(R.id.discipline_label);
                root.setTag(holder);

            } else {
                holder = (MovementViewHolder) root.getTag();
            }

            int prevType;

            MovementStatus desc = (MovementStatus) this.items.get(i);
            holder.label.setText(desc.discipline.name);

            // prevType defaults to the row's own status, so row 0 has nothing to differ from.
            prevType = desc.status;
            if (i > 0) {
                MovementStatus prevDesc = (MovementStatus) this.items.get(i - 1);
                prevType = prevDesc.status;
            }

            // The presenter sorts rows by status, so the divider appears once at the start of each
            // status group. For statuses [2, 2, 3], dividers show on rows 0 and 2 and are hidden
            // on row 1.
            if (i == 0 || desc.status != prevType) {
                holder.divider.setVisibility(View.VISIBLE);
            } else {
                holder.divider.setVisibility(View.GONE);
            }

            // Text and background are set on every call because views are recycled and would
            // otherwise keep the previous row's look.
            switch (desc.status) {
                case 1:
                    holder.divider.setText(R.string.divider_missing);
                    root.setBackgroundColor(this.highlightColor);
                    break;
                case 2:
                    holder.divider.setText(R.string.divider_unsubmitted);
                    root.setBackgroundColor(this.defaultColor);
                    break;
                case 3:
                    holder.divider.setText(R.string.divider_submitted);
                    root.setBackgroundColor(Color.WHITE);
                    break;
                case 4:
                    holder.divider.setText(R.string.no_movements_cap);
                    root.setBackgroundColor(Color.WHITE);
                    break;
            }

            return root;
        }

        public static class MovementViewHolder {
            TextView divider;
            TextView label;
        }
    }

}
