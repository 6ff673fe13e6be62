/*
 * Lists resources for one key and parent, with a spinner that filters them by discipline, and
 * implements the presenter's view. newInstance stores key, parent id and title as arguments, and
 * onCreate reads them and builds the adapters. onCreateView binds the spinner and list;
 * onViewCreated sets the screen title, then creates and attaches a ResourceListPresenter, which
 * pushes data back through showDisciplines and showResources. A tapped row goes to the presenter
 * to open, with tryOpen and hasConnection reporting file and network state. onBusy and onReady
 * drive a single progress dialog.
 */
package com.soltevex.teamleader.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.adapter.AccessibilityDelegate;
import app.files.ContextFileStore;
import app.files.FileStore;
import app.model.Discipline;
import app.model.Resource;
import app.nav.ImageUtils;
import app.nav.NetworkUtils;

import com.soltevex.teamleader.GamesApplication;
import com.soltevex.teamleader.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ResourceListFragment extends Fragment implements ResourceListPresenter.ResourceView, AdapterView.OnItemClickListener {

    private ProgressDialog progressDialog;

    private ResourceAdapter adapter;
    private FilterSpinnerAdapter filterAdapter;
    private ResourceListPresenter presenter;
    private Spinner spinner;
    private String parentTitle;
    private long parentId;
    private String resourceKey;
    private ContextFileStore fileStore;

    /**
     * A null title lets onViewCreated derive one from the key instead.
     */
    public static ResourceListFragment newInstance(String key, long parentId, String title) {
        ResourceListFragment fragment = new ResourceListFragment();
        Bundle args = new Bundle();
        args.putString("key", key);
        args.putLong("parent_id", parentId);
        args.putString("parent_title", title);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Index 0 is always the "All" label and maps to a null filter. With entries [All, Medical],
     * position 0 sends null and position 1 sends "Medical". The match is by text, so a discipline
     * whose name equals the label also clears the filter.
     */
    private void onFilterSelected(int position) {
        String selectedName = filterAdapter.getItem(position);
        if (selectedName != null && selectedName.equals(getString(R.string.button_all))) {
            // clear selected discipline
            selectedName = null;
        }
        presenter.setFilter(selectedName);
    }

    /**
     * Any earlier dialog is dismissed first so only one is ever shown. The dialog cannot be
     * cancelled, so it stays up until onReady or onDestroyView dismisses it.
     */
    protected void showProgress(String message) {
        if (progressDialog != null) progressDialog.dismiss();
        progressDialog = new ProgressDialog(getActivity(), R.style.TeamLeaderDialogTheme);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    public void onReady() {
        if (progressDialog != null) progressDialog.dismiss();
    }

    @Override
    public void onBusy() {
        // This leaves the non-cancellable waiting dialog on screen until the next onReady or
        // onDestroyView.
        showProgress(getString(R.string.hint_waiting_dailog));
    }

    @Override
    public void showDisciplines(List<Discipline> disciplines) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        // The listener is removed while the items are rebuilt, so changes made during the rebuild
        // do not reach onFilterSelected through it.
        spinner.setOnItemSelectedListener(null);
        filterAdapter.clear();
        List<String> list = new ArrayList<>();
        list.add(getString(R.string.button_all));
        for (Discipline discipline : disciplines) {
            list.add(discipline.name);
        }
        filterAdapter.addAll(list);

        // refresh selected item
        spinner.setSelection(spinner.getSelectedItemPosition());

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                onFilterSelected(position);
            }

            @Override
            public void onNothingSelected(AdapterView parent) {
            }
        });

        // ensure filter is applied now listener is configured
        final int selectedIndex = spinner.getSelectedItemPosition();
        // A position of -1 (nothing selected) is skipped. Otherwise the presenter gets the current
        // selection and reloads only if it differs from the active filter.
        if (selectedIndex >= 0) {
            onFilterSelected(selectedIndex);
        }
    }

    @Override
    public void showResources(List<Resource> resources) {
        // A list that arrives after the activity has gone or started finishing is dropped.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        adapter.setItems(resources);
    }

    @Override
    public boolean tryOpen(File file, String mimeType) {
        // Opens through the session's file store and reports whether that succeeded. It needs an
        // attached activity, or getActivity returns null here.
        GamesApplication app = (GamesApplication) getActivity().getApplication();
        return app.getSessionController().getFileStore().openFile(file, mimeType);
    }

    @Override
    public boolean hasConnection() {
        return NetworkUtils.isConnected(getContext());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentActivity activity = getActivity();
        // This context-based store is used only by the row adapter to mark cached items; tryOpen
        // uses the session's store instead.
        fileStore = new ContextFileStore(activity);
        adapter = new ResourceAdapter(activity, fileStore);
        filterAdapter = new FilterSpinnerAdapter(activity);

        Bundle args = getArguments();
        if (args != null) {
            resourceKey = args.getString("key");
            parentTitle = args.getString("parent_title");
            // A missing parent_id reads as 0, which the presenter treats as top level and answers
            // with a sync request.
            parentId = args.getLong("parent_id");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_resource_list, container, false);

        spinner = view.findViewById(R.id.spinner);
        // The spinner starts empty until the first showDisciplines call fills the adapter.
        spinner.setAdapter(filterAdapter);

        ListView list = view.findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        list.setAccessibilityDelegate(new View.AccessibilityDelegate(){
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        // This stops the resource opener, unregisters the sync receiver and clears the presenter's
        // view reference. No onReady arrives after that, so it is called here to close the dialog.
        presenter.detach();
        onReady();
        super.onDestroyView();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Row positions map directly to list items, matching getItemId, which returns the
        // position.
        presenter.onResourceClicked((Resource) adapter.getItem(position));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getActivity() != null) {
            String title = parentTitle;
            if (title == null) {
                // Only used when no title was passed. Key "resources" maps to the playbooks title,
                // "transportation" to its own menu title, and any other key to an empty title.
                if (resourceKey.equals("resources")) {
                    title = getString(R.string.menu_playbooks);
                } else if (resourceKey.equals("transportation")) {

                    title = getString(R.string.menu_transportation);
                } else {

                    title = "";
                }
            }

            MainActivity activity = (MainActivity) getActivity();
            activity.setScreenTitle(title);

            presenter = new ResourceListPresenter(resourceKey, parentId, this,
                    ((MainActivity) getActivity()).getSessionController());
            presenter.attach();
        }
    }

    /**
     * A plain string adapter using the platform layouts for the closed spinner and its dropdown
     * rows.
     */
    public static class FilterSpinnerAdapter extends ArrayAdapter<String> {

        FilterSpinnerAdapter(Context context) {
            super(context, android.R.layout.simple_spinner_item);
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        }
    }

    /**
     * Renders resources as one-line rows, reusing row views through a ViewHolder kept in each
     * view's tag.
     */
    public static class ResourceAdapter extends BaseAdapter {

        private final LayoutInflater inflater;
        private List<Resource> items;
        private final FileStore fileStore;

        ResourceAdapter(Context context, FileStore fileStore) {
            inflater = LayoutInflater.from(context);
            items = new ArrayList<>();
            this.fileStore = fileStore;
        }

        /**
         * Keeps the given list itself rather than a copy, and redraws all rows.
         */
        void setItems(List<Resource> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // Child views are looked up once per inflated row; recycled rows take them from the
            // tag.
            if (view == null) {
                view = inflater.inflate(R.layout.list_1line_item, viewGroup, false);
                holder = new ViewHolder();
                holder.titleView = view.findViewById(R.id.title);
                holder.subtitleView = view.findViewById(R.id.subtitle);
                holder.iconView = view.findViewById(R.id.image_icon);
                holder.cachedView = view.findViewById(R.id.cached_icon);
                holder.staleView = view.findViewById(R.id.stale_icon);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            Resource resource = items.get(i);

            holder.titleView.setText(resource.title);
            // The delegate is set on every row, null for non-External ones, so a recycled row that
            // last showed an External item loses its "Link" role.
            AccessibilityDelegate delegate = null;
            if ("External".equals(resource.type)) {
                delegate = new AccessibilityDelegate()
                        .setRoleDescription("Link")
                        .setActionLabel(holder.titleView.getResources().getString(R.string.hint_external_resource));
            }
            ViewCompat.setAccessibilityDelegate(view, delegate);
            // Rows without detail hide the subtitle entirely rather than showing an empty line.
            if (!TextUtils.isEmpty(resource.detail)) {
                holder.subtitleView.setVisibility(View.VISIBLE);
                holder.subtitleView.setText(resource.detail);
            } else {
                holder.subtitleView.setVisibility(View.GONE);
            }

            // A remote image takes priority; otherwise the resource supplies a bundled icon.
            if (!TextUtils.isEmpty(resource.imageUrl)) {
                ImageUtils.loadImage(resource.imageUrl, holder.iconView);
            } else {
                holder.iconView.setImageResource(resource.getIconResId());
            }

            // The cached mark depends on the adapter's file store, and the stale mark on the
            // resource alone; both are recomputed each time a row is bound.
            holder.cachedView.setVisibility(resource.isCached(fileStore) ? View.VISIBLE : View.GONE);
            holder.staleView.setVisibility(resource.isAccessStale() ? View.VISIBLE : View.GONE);

            return view;
        }

        public static class ViewHolder {
            TextView titleView;
            TextView subtitleView;
            ImageView iconView;
            ImageView cachedView;
            ImageView staleView;
        }
    }
}
