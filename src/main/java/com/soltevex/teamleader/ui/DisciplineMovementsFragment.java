/*
 * Shows the movements of one day, optionally for one discipline, under a header with an add button
 * and a submit button. onCreate reads the discipline id and the date from the arguments,
 * onCreateView builds the list and header, and onActivityCreated creates the DisciplinePresenter
 * and DisciplineAdapter and then registers the presenter, which loads rows into showMovements. Row
 * buttons reach the presenter through the adapter: edit opens the movement, while options asks the
 * presenter, which calls back showOptions to offer delete and edit. updateEmptyView rechecks the
 * submit button after each load.
 */
package com.soltevex.teamleader.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.model.TeamMovement;

import com.soltevex.teamleader.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DisciplineMovementsFragment extends Fragment implements DisciplinePresenter.DisciplineView {

    private DisciplineAdapter adapter;
    private DisciplinePresenter presenter;

    private ListView listView;
    /**
     * Kept so that updateEmptyView can show or hide the button when the rows change.
     */
    private View submitButton;

    /**
     * Stays 0 when not given; the submit button then stays hidden.
     */
    private long disciplineId;
    private Date date;

    public DisciplineMovementsFragment() {
    }

    /**
     * On first creation the adapter is still null, so updateEmptyView returns early, and the
     * button's visibility is first decided after showMovements.
     */
    private View createHeaderView(LayoutInflater inflater) {
        View header = inflater.inflate(R.layout.discipline_header, this.listView, false);
        header.findViewById(R.id.button_add).setOnClickListener(view -> onAddClick(view));
        this.submitButton = header.findViewById(R.id.button_submit);
        this.submitButton.setOnClickListener(view -> onSubmitClick(view));
        updateEmptyView();
        return header;
    }

    private void onAddClick(View view) {
        this.presenter.addMovement();
    }

    private void onSubmitClick(View view) {
        this.presenter.submitMovement();
    }

    /**
     * i is the index in the options array built by showOptions: 0 is the delete entry and 1 the
     * edit entry, so reordering that array means changing these cases.
     */
    private void onOptionSelected(TeamMovement movement, DialogInterface dialogInterface, int i) {
        switch (i) {
            case 0:
                this.presenter.deleteMovement(movement);
                break;
            case 1:
                this.presenter.editMovement(movement);
                break;
        }
    }

    public static DisciplineMovementsFragment newInstance(long disciplineId, Date date) {
        DisciplineMovementsFragment fragment = new DisciplineMovementsFragment();
        Bundle args = new Bundle();
        args.putLong("discipline_id", disciplineId);
        args.putLong("date", date.getTime());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Both the header button and the adapter must exist. For discipline 5 with no rows the button
     * shows, and one row hides it; discipline 0 hides it always.
     */
    private void updateEmptyView() {
        if (this.submitButton == null) {
            return;
        }

        if (this.adapter == null) {
            return;
        }

        if (this.disciplineId == 0 || this.adapter.getCount() > 0) {
            this.submitButton.setVisibility(View.GONE);

        } else {
            this.submitButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showMovements(List movements) {
        // Late results after the activity is gone are dropped. Otherwise the adapter takes the
        // list and the submit button is rechecked.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        this.adapter.setMovements(movements);
        updateEmptyView();
    }

    @Override
    public void showOptions(TeamMovement movement) {
        // The array order sets the index passed to onOptionSelected. The delete label is filled
        // with the movement's village and the edit label with its destination.
        String options[] = new String[] {
                getString(R.string.item_delete, movement.village),
                getString(R.string.item_edit, movement.destination)
        };

        // The cancel button has no listener, so it only closes the dialog.
        new AlertDialog.Builder(getContext())
                .setItems(options, (dialogInterface, i) -> onOptionSelected(movement, dialogInterface, i))
                .setNegativeButton(R.string.label_cancel, null)
                .show();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Returns before the MainActivity cast when no activity is attached.
        if (getActivity() == null) {
            return;
        }

        // The cast needs MainActivity as the host, because it provides the SessionController.
        MainActivity activity = (MainActivity) getActivity();
        this.presenter = new DisciplinePresenter(this.disciplineId, this.date, this, activity.getSessionController());
        // The adapter holds the presenter so its row buttons can call it directly, and it takes
        // its time format from it.
        this.adapter = new DisciplineAdapter(getActivity(), this.presenter);
        this.listView.setAdapter(this.adapter);
        this.presenter.register();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, the fields keep their defaults: discipline 0 and no date.
        if (getArguments() != null) {
            this.disciplineId = getArguments().getLong("discipline_id");
            this.date = new Date(getArguments().getLong("date"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.discipline_fragment, container, false);
        this.listView = root.findViewById(R.id.list_view);
        this.listView.addHeaderView(createHeaderView(inflater));
        return root;
    }

    @Override
    public void onDestroyView() {
        // Stops broadcasts from reaching this view while it is gone.
        this.presenter.unregister();
        super.onDestroyView();
    }

    public static class DisciplineAdapter extends BaseAdapter {

        private final Context context;
        private final DisciplinePresenter presenter;
        private final LayoutInflater inflater;
        private final DateFormat dateFormat;
        private List items;
        /**
         * Background for rows that still need export and have people, taken from tint_default.
         */
        private final int highlightColor;

        /**
         * The clicked button's tag is the TeamMovement bound in getView, so the handler acts on
         * the row the button currently belongs to, even after recycling.
         */
        private void onEditClick(View view) {
            TeamMovement movement = (TeamMovement) view.getTag();
            this.presenter.openMovement(movement);
        }

        private void onOptionsClick(View view) {
            TeamMovement movement = (TeamMovement) view.getTag();
            this.presenter.requestOptions(movement);
        }

        /**
         * Keeps a reference to the given list and redraws every row.
         */
        void setMovements(List movements) {
            this.items = movements;
            notifyDataSetChanged();
        }

        DisciplineAdapter(Context context, DisciplinePresenter presenter) {
            this.context = context;
            this.presenter = presenter;
            this.inflater = LayoutInflater.from(context);
            // The time format comes from the session through the presenter and is read once here.
            this.dateFormat = presenter.getDateFormat();
            this.items = new ArrayList();

            Resources resources = context.getResources();
            this.highlightColor = resources.getColor(R.color.tint_default);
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
            TeamMovement movement = (TeamMovement) this.items.get(i);
            // Row ids are movement ids.
            return movement.id;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            View root = convertView;
            DisciplineViewHolder holder;
            // Views are looked up once per inflated row and kept in the holder stored as the tag.
            if (root == null) {
                root = this.inflater.inflate(R.layout.movements_item, viewGroup, false);
                holder = new DisciplineViewHolder();
                holder.sectionLabel = root.findViewById(R.id.movement_section);
                holder.titleText = root.findViewById(R.id.movement_title);
                holder.timeText = root.findViewById(R.id.movement_time);
                holder.rowOne = root.findViewById(R.id.discipline_row_one);
                holder.nameText = root.findViewById(R.id.movement_name);
                holder.rowTwo = root.findViewById(R.id.discipline_row_two);
                holder.detailText = root.findViewById(R.id.movement_detail);
                holder.countText = root.findViewById(R.id.movement_count);
                holder.noteText = root.findViewById(R.id.movement_note);
                holder.editButton = root.findViewById(R.id.button_edit);
                holder.optionsButton = root.findViewById(R.id.button_delete);
                holder.rowThree = root.findViewById(R.id.discipline_row_three);
                holder.rowFour = root.findViewById(R.id.discipline_row_four);
                holder.rowFive = root.findViewById(R.id.discipline_row_five);
                root.setTag(holder);

            } else {
                holder = (DisciplineViewHolder) root.getTag();
            }

            TeamMovement m = (TeamMovement) this.items.get(i);
            TeamMovement prev;
            // "needsExport" is true for rows not yet exported. The "Prev" values default to the
            // current row, so row 0 differs from nothing.
            boolean needsExport = m.needsExport(),
                    noPeople = m.hasNoPeople(),
                    needsExportPrev = needsExport,
                    noPeoplePrev = noPeople;

            if (i > 0) {
                prev = (TeamMovement) this.items.get(i - 1);
                needsExportPrev = prev.needsExport();
                noPeoplePrev = prev.hasNoPeople();
            }

            // A section label starts the list and appears again whenever the export or no-people
            // state differs from the row above. For rows [unexported, unexported, exported],
            // labels show on rows 0 and 2. The no-people text takes precedence over the export
            // state.
            if (i == 0 || needsExport != needsExportPrev || noPeople != noPeoplePrev) {
                holder.sectionLabel.setVisibility(View.VISIBLE);

                if (noPeople) {
                    holder.sectionLabel.setText(R.string.no_movements_cap);

                } else {
                    holder.sectionLabel.setText(needsExport ? R.string.divider_unsubmitted : R.string.divider_submitted);
                }

            } else {
                holder.sectionLabel.setVisibility(View.GONE);
            }

            holder.titleText.setText(m.disciplineName);

            // No-people rows keep only the title, the time text and the edit button; every detail
            // view and the options button are hidden. Both branches set each visibility, because a
            // recycled view would otherwise keep the previous row's state.
            if (noPeople) {
                holder.timeText.setText(R.string.no_movements_cap);

                holder.rowOne.setVisibility(View.GONE);
                holder.nameText.setVisibility(View.GONE);
                holder.rowTwo.setVisibility(View.GONE);
                holder.detailText.setVisibility(View.GONE);
                holder.countText.setVisibility(View.GONE);
                holder.noteText.setVisibility(View.GONE);

                holder.rowThree.setVisibility(View.GONE);
                holder.rowFour.setVisibility(View.GONE);
                holder.rowFive.setVisibility(View.GONE);
                holder.optionsButton.setVisibility(View.GONE);

            } else {
                holder.rowOne.setVisibility(View.VISIBLE);
                holder.nameText.setVisibility(View.VISIBLE);
                holder.rowTwo.setVisibility(View.VISIBLE);
                holder.detailText.setVisibility(View.VISIBLE);
                holder.countText.setVisibility(View.VISIBLE);
                holder.noteText.setVisibility(View.VISIBLE);

                holder.rowThree.setVisibility(View.VISIBLE);
                holder.rowFour.setVisibility(View.VISIBLE);
                holder.rowFive.setVisibility(View.VISIBLE);
                holder.optionsButton.setVisibility(View.VISIBLE);

                // The time shows departVillageTime in the session's time format, and the count
                // line fills item_people_mode with totalPeople and transportationMode.
                holder.timeText.setText(this.dateFormat.format(m.departVillageTime));
                holder.nameText.setText(m.village);
                holder.detailText.setText(m.destination);
                holder.countText.setText(this.context.getString(R.string.item_people_mode, m.totalPeople, m.transportationMode));
                holder.noteText.setText(m.notes);
            }

            // Tags and listeners are rebound on each call, so a recycled view's buttons act on the
            // new row.
            holder.editButton.setTag(m);
            holder.editButton.setOnClickListener(view -> DisciplineAdapter.this.onEditClick(view));

            holder.optionsButton.setTag(m);
            // The options button opens the delete/edit options dialog through the presenter, not a
            // direct delete.
            holder.optionsButton.setOnClickListener(view -> DisciplineAdapter.this.onOptionsClick(view));

            // Only rows that still need export and have people are tinted; all others are white.
            // Clearing the row click listener leaves every action to the buttons.
            root.setBackgroundColor(needsExport && !noPeople ? this.highlightColor : Color.WHITE);
            root.setOnClickListener(null);

            return root;
        }

        public static class DisciplineViewHolder {
            TextView sectionLabel;
            TextView titleText;
            TextView timeText;
            TextView rowOne;
            TextView nameText;
            TextView rowTwo;
            TextView detailText;
            TextView countText;
            TextView noteText;
            View editButton;
            View optionsButton;
            View rowThree;
            View rowFour;
            View rowFive;
        }
    }

}
