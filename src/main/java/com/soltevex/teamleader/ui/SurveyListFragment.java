/*
 * Lists the surveys of the current game and lets the user open one. onViewCreated sets the screen
 * title, builds a SurveyListPresenter with the activity's session controller, binds a
 * SurveyAdapter to the list and starts the presenter. The presenter syncs and pushes survey lists
 * back through showSurveys. Row taps go to the presenter, which decides where the survey opens,
 * and the adapter asks the presenter whether each row's icon is shown.
 */
package com.soltevex.teamleader.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.model.Survey;

import com.soltevex.teamleader.R;

import java.util.ArrayList;
import java.util.List;

public class SurveyListFragment extends Fragment
    implements SurveyListPresenter.SurveyListView, AdapterView.OnItemClickListener {

    private SurveyListPresenter presenter;
    private SurveyAdapter adapter;

    private ListView listView;

    /**
     * Holds the survey list and binds each row through a ViewHolder kept in the row's tag, so
     * findViewById runs only when a row is first inflated.
     */
    public static class SurveyAdapter extends BaseAdapter {
        public static class ViewHolder {
            TextView titleView;
            TextView subtitleView;
            ImageView iconView;
        }

        private LayoutInflater inflater;
        private SurveyListPresenter presenter;

        private List items;

        /**
         * Replaces the list reference with the one given and redraws the rows.
         */
        void setItems(List items) {
            this.items = items;
            notifyDataSetChanged();
        }

        SurveyAdapter(Context context, SurveyListPresenter presenter) {
            inflater = LayoutInflater.from(context);

            items = new ArrayList();

            this.presenter = presenter;
        }

        public int getCount() {
            return items.size();
        }

        public Object getItem(int position) {
            return items.get(position);
        }

        /**
         * The row position serves as the id.
         */
        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_survey, parent, false);

                holder = new ViewHolder();
                holder.titleView = convertView.findViewById(R.id.title_view);
                holder.subtitleView = convertView.findViewById(R.id.subtitle_view);
                holder.iconView = convertView.findViewById(R.id.icon_view);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Survey survey = (Survey) items.get(position);

            holder.titleView.setText(survey.title);
            // Visibility is set in both branches because a recycled row may have hidden or shown
            // the subtitle for a different survey.
            if (TextUtils.isEmpty(survey.detail)) {
                holder.subtitleView.setVisibility(View.GONE);
            } else {
                holder.subtitleView.setVisibility(View.VISIBLE);
                holder.subtitleView.setText(survey.detail);
            }

            // The icon is hidden when the presenter reports the limit reached. That check runs a
            // synchronous response query for every row bound.
            holder.iconView.setVisibility(
                presenter.isLimitReached(survey) ? View.GONE : View.VISIBLE);

            return convertView;
        }
    }

    @Override
    public void showSurveys(List surveys) {
        if (getActivity() == null || getActivity().isFinishing()) {
            // view was closed, drop data on the floor
            return;
        }
        adapter.setItems(surveys);
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_survey_list, container, false);

        listView = view.findViewById(R.id.list_view);
        // The click listener is set here, but the adapter is attached only in onViewCreated, after
        // the presenter exists.
        listView.setOnItemClickListener(SurveyListFragment.this);

        return view;
    }

    @Override
    public void onDestroyView() {
        presenter.stop();
        super.onDestroyView();
    }

    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // There are no header rows, so the position indexes the adapter directly.
        Survey survey = (Survey) adapter.getItem(position);
        presenter.onSurveyClick(survey);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getActivity() != null) {
            ((MainActivity) getActivity()).setScreenTitle(getString(R.string.title_surveys));

            presenter = new SurveyListPresenter(this,
                ((MainActivity) getActivity()).getSessionController());

            // The adapter needs the presenter, so the presenter is built first, and both exist
            // before start triggers any load.
            adapter = new SurveyAdapter(getActivity(), presenter);
            listView.setAdapter(adapter);

            // synchronize the data collection as we open the list of surveys
            presenter.start();
        }
    }
}
