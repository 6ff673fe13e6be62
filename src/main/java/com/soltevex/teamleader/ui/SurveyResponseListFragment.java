/*
 * Shows the responses to one survey, whose id comes from the fragment arguments set by
 * newInstance. onActivityCreated builds a SurveyResponsePresenter with that id, attaches a
 * ResponseAdapter and starts the presenter. The presenter then calls back to set the title, show
 * or hide the add button, fill the list and report delete progress and results. A delete goes from
 * a row's delete control to the presenter, back here for a confirm dialog, and on the positive
 * answer to the presenter again; selectedResponse holds the chosen response between those steps.
 */
package com.soltevex.teamleader.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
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

import app.model.SurveyResponse;

import com.soltevex.teamleader.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SurveyResponseListFragment extends Fragment
    implements SurveyResponsePresenter.ResponseView, ConfirmDialogFragment.ConfirmDialogListener {

    /**
     * Binds response rows through a ViewHolder stored in each row's tag. Every field is set on
     * each bind because rows are recycled.
     */
    public static class ResponseAdapter extends BaseAdapter {

        private SurveyResponsePresenter presenter;

        /**
         * Formats the submission time as the full weekday name followed by month and day without
         * leading zeros, in the device locale.
         */
        private SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, M/d", Locale.getDefault());
        private LayoutInflater inflater;

        private List items;

        void setItems(List items) {
            this.items = items;
            notifyDataSetChanged();
        }

        ResponseAdapter(SurveyResponsePresenter presenter, Context context) {
            this.presenter = presenter;
            inflater = LayoutInflater.from(context);
            items = new ArrayList();
        }

        public int getCount() {
            return items.size();
        }

        public Object getItem(int position) {
            return items.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_survey_response, parent, false);

                holder = new ViewHolder();
                // dateView shows the submission date and summaryView shows the summary, as bound
                // below.
                holder.dateView = convertView.findViewById(R.id.response_date);
                holder.summaryView = convertView.findViewById(R.id.response_summary);
                holder.statusView = convertView.findViewById(R.id.response_status);
                holder.detailView = convertView.findViewById(R.id.response_detail);
                holder.deleteView = convertView.findViewById(R.id.response_delete);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            SurveyResponse response = (SurveyResponse) items.get(position);

            holder.dateView.setText(dateFormat.format(response.submitted));
            if (!TextUtils.isEmpty(response.summary)) {
                holder.summaryView.setVisibility(View.VISIBLE);
                holder.summaryView.setText(response.summary);
            } else {
                holder.summaryView.setVisibility(View.GONE);
            }
            // Cleared first so a recycled row does not keep another response's detail text.
            holder.detailView.setText("");

            // Resets the bullet to the plain light grey one. An empty status or an unmatched
            // statusColor keeps the plain bullet.
            holder.statusView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                R.drawable.ic_bullet_white, 0);
            if (!TextUtils.isEmpty(response.status)) {
                holder.statusView.setText(response.status);
                holder.detailView.setText(response.statusDetail);

                if ("green".equals(response.statusColor)) {
                    holder.statusView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                        R.drawable.ic_bullet_green, 0);
                } else if ("orange".equals(response.statusColor)) {
                    holder.statusView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                        R.drawable.ic_bullet_orange, 0);
                } else if ("red".equals(response.statusColor)) {
                    holder.statusView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                        R.drawable.ic_bullet_red, 0);
                } else if ("blue".equals(response.statusColor)) {
                    holder.statusView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                        R.drawable.ic_bullet_blue, 0);
                }
            } else {
                // With no status the row shows the pending text. The detail text stays empty
                // unless comments are present.
                holder.statusView.setText(R.string.status_pending);
            }

            // Comments override the detail text. With statusDetail A and comments B the view shows
            // A, a blank line, then B; with no detail it shows B alone.
            if (!TextUtils.isEmpty(response.statusComments)) {
                String text = "";
                if (!TextUtils.isEmpty(response.statusDetail)) {
                    text += response.statusDetail;
                    text += "\n\n";
                }
                text += response.statusComments;
                holder.detailView.setText(text);
            }

            // Only modifiable responses get the delete control. The response is stored in the
            // control's tag so the shared click handler knows which one to delete.
            if (response.canModify) {
                holder.deleteView.setVisibility(View.VISIBLE);
                holder.deleteView.setTag(response);
                holder.deleteView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onDeleteClick(v);
                    }
                });
            } else {
                holder.deleteView.setVisibility(View.GONE);
            }

            return convertView;
        }

        private void onDeleteClick(View view) {
            SurveyResponse response = (SurveyResponse) view.getTag();
            presenter.requestDelete(response);
        }

        public static class ViewHolder {
            TextView dateView;
            TextView summaryView;
            TextView statusView;
            TextView detailView;
            View deleteView;
        }
    }

    private long surveyId;
    private SurveyResponsePresenter presenter;
    private ResponseAdapter adapter;

    private ListView listView;
    private Button addButton;

    private ProgressDialog progressDialog;
    private SurveyResponse selectedResponse;

    /**
     * What happens on a tap is left to the presenter.
     */
    private void onItemClick(AdapterView parent, View view, int position, long id) {
        SurveyResponse response = (SurveyResponse) adapter.getItem(position);
        presenter.openResponse(response);
    }

    private void onAddClick(View view) {
        presenter.openNewResponse();
    }

    /**
     * The id is read back in onCreate. A fragment built without arguments keeps surveyId 0.
     */
    public static SurveyResponseListFragment newInstance(long surveyId) {
        SurveyResponseListFragment fragment = new SurveyResponseListFragment();
        Bundle args = new Bundle();
        args.putLong("survey_id", surveyId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void setTitle(String title) {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).setScreenTitle(title);
        }
    }

    @Override
    public void showAddButton(boolean visible) {
        if (visible) {
            addButton.setVisibility(View.VISIBLE);
        } else {
            addButton.setVisibility(View.GONE);
        }
    }

    private void showToast(int resId) {
        Toast.makeText(getActivity(), resId, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showNetworkError() {
        showToast(R.string.error_network_connection);
    }

    @Override
    public void confirmDelete(SurveyResponse response) {
        // Stored because the dialog callbacks receive only the dialog, while onPositiveClick needs
        // the response.
        selectedResponse = response;

        ConfirmDialogFragment.Builder builder = new ConfirmDialogFragment.Builder();
        builder.setMessage(getString(R.string.message_confirm_delete_response))
            .setPositiveText(getString(R.string.action_delete))
            .setNegativeText(getString(R.string.action_cancel))
            .show(getChildFragmentManager(), "confirm_delete");
    }

    /**
     * Any earlier dialog is dismissed first so only one is on screen. The new dialog cannot be
     * cancelled by the user.
     */
    protected void showProgress(String message) {
        // ensure progress isn't currently shown
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        progressDialog = new ProgressDialog(getActivity(), R.style.AlertDialogStyle);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);

        progressDialog.show();
    }

    @Override
    public void showProgress() {
        showProgress(getString(R.string.progress_updating_response));
    }

    @Override
    public void hideProgress() {
        // Does nothing when no dialog has been shown yet.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void showDeleteError() {
        showToast(R.string.error_delete_response);
    }

    @Override
    public void showDeleteSuccess() {
        showToast(R.string.message_response_deleted);
    }

    @Override
    public void onPositiveClick(ConfirmDialogFragment dialog) {
        // delete the current response
        presenter.deleteResponse(selectedResponse);
    }

    /**
     * Cancelling leaves selectedResponse set; the next confirmDelete replaces it.
     */
    @Override
    public void onNegativeClick(ConfirmDialogFragment dialog) {
    }

    @Override
    public void showResponses(List responses) {
        adapter.setItems(responses);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            surveyId = getArguments().getLong("survey_id");
        }
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_survey_response_list, container, false);

        listView = view.findViewById(R.id.response_list_view);
        // Row taps are routed to the private onItemClick, since this class does not implement the
        // item click listener interface.
        listView.setOnItemClickListener(
            (parent, itemView, position, id) -> onItemClick(parent, itemView, position, id));
        addButton = view.findViewById(R.id.button);
        addButton.setOnClickListener(v -> onAddClick(v));

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The presenter and adapter are created once the activity exists and before start, so the
        // presenter's callbacks find the adapter in place.
        if (getActivity() != null) {
            presenter = new SurveyResponsePresenter(surveyId, this,
                ((MainActivity) getActivity()).getSessionController());

            adapter = new ResponseAdapter(presenter, getActivity());
            listView.setAdapter(adapter);

            presenter.start();
        }
    }

    @Override
    public void onDestroyView() {
        // Unregisters the receivers before the view goes away. No delete result reaches this view
        // after that, so the progress dialog is closed here.
        presenter.stop();
        hideProgress();
        super.onDestroyView();
    }
}
