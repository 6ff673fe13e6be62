/*
 * Shows a dialog whose tabs list recipient entries from the host, one scrollable list per tab, and
 * reports the tapped entry back. onAttach finds the host listener in the activity or the parent
 * fragment. onCreate splits the host's items into a member tab and a discipline tab, adds an
 * optional everyone tab, and builds the pager adapter. onCreateView binds that adapter to the
 * pager and tab strip. A tap travels from the page's ListView through TabPagerAdapter's callback
 * to the host's onItemChosen, and then the dialog closes.
 */
package app.movement.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.soltevex.teamleader.R;

import java.util.ArrayList;
import java.util.List;

import app.model.NotificationDraft;

public class FilterDialogFragment extends DialogFragment {

    /**
     * Implemented by the hosting activity or parent fragment. getItems must hold only
     * NotificationDraft.Recipient objects, because onCreate casts each one.
     */
    interface FilterListener {

        void onItemChosen(NotificationDraft.Recipient entry);

        boolean canPickEveryone();

        List getItems();

    }


    /**
     * Builds one ListView page per Tab. The page view itself is the key object the pager hands
     * back to isViewFromObject and destroyItem, which is why they compare identity and remove that
     * view.
     */
    private static class TabPagerAdapter extends PagerAdapter {

        interface ItemPickedListener {

            void onItemPicked(NotificationDraft.Recipient item);

        }

        static class Tab {

            String title;

            List items;

            Tab(String title, List items) {
                this.title = title;
                this.items = items;
            }

        }


        private ItemPickedListener callback;

        private List tabs;


        TabPagerAdapter(List tabs, ItemPickedListener callback) {
            this.tabs = tabs;

            this.callback = callback;
        }


        @Override
        public void destroyItem(ViewGroup container, int index, Object object) {
            container.removeView((View) object);
        }


        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public CharSequence getPageTitle(int index) {
            return ((Tab) tabs.get(index)).title;
        }


        @Override
        public Object instantiateItem(ViewGroup container, int index) {
            ListView view = new ListView(container.getContext());

            view.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView parent, View view, int index, long id) {
                    // The position indexes this page's own SuggestionAdapter, so the entry passed
                    // on is the one shown in the tapped row.
                    callback.onItemPicked((NotificationDraft.Recipient) parent.getAdapter().getItem(index));
                }

            });

            // The adapter gets no matcher; this code only lists the tab's entries through it.
            SuggestionAdapter adapter = new SuggestionAdapter(container.getContext(), null);

            adapter.addAll(((Tab) tabs.get(index)).items);

            view.setAdapter(adapter);

            container.addView(view);

            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }

    private FilterListener listener;

    private TabPagerAdapter pagerAdapter;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The activity is checked first, so when both the activity and the parent fragment
        // implement FilterListener, the activity wins. If neither does, listener stays null and
        // the dialog shows empty member and discipline tabs and no everyone tab.
        if (getActivity() instanceof FilterListener) {
            this.listener = (FilterListener) getActivity();
        } else if (getParentFragment() instanceof FilterListener) {
            this.listener = (FilterListener) getParentFragment();
        }
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        // onCreate runs after onAttach, so the listener found there supplies the items. The tabs
        // are built once here and kept for the life of the dialog.
        List members = new ArrayList();

        List disciplines = new ArrayList();

        List everyoneEntries = new ArrayList();

        if (listener != null) {
            // Entries are split by type. Types other than "user" and "discipline" are dropped.
            for (Object entry : listener.getItems()) {
                NotificationDraft.Recipient item = (NotificationDraft.Recipient) entry;

                if ("user".equals(item.type)) {
                    members.add(item);
                } else if ("discipline".equals(item.type)) {
                    disciplines.add(item);
                }
            }
        }

        // Synthetic entry with type "all"; its id and payload are left unset.
        NotificationDraft.Recipient everyone = new NotificationDraft.Recipient();
        everyone.type = "all";
        everyone.value = getString(R.string.everyone);

        everyoneEntries.add(everyone);

        List tabs = new ArrayList();

        tabs.add(new TabPagerAdapter.Tab(getString(R.string.member), members));
        tabs.add(new TabPagerAdapter.Tab(getString(R.string.discipline), disciplines));

        // The everyone tab exists only when canPickEveryone is true, so there are two or three
        // tabs.
        if (listener != null && listener.canPickEveryone()) {
            tabs.add(new TabPagerAdapter.Tab(getString(R.string.tab_everyone), everyoneEntries));
        }

        // The dialog closes after any pick, even when the host has detached and listener is null.
        pagerAdapter = new TabPagerAdapter(tabs, new TabPagerAdapter.ItemPickedListener() {

            @Override
            public void onItemPicked(NotificationDraft.Recipient item) {
                if (listener != null) {
                    listener.onItemChosen(item);
                }

                dismiss();
            }

        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstance) {
        View view = inflater.inflate(R.layout.dialog_fragment, parent, false);

        ViewPager pager = view.findViewById(R.id.pager);

        pager.setAdapter(pagerAdapter);

        TabLayout tabs = view.findViewById(R.id.tabs);

        tabs.setupWithViewPager(pager);

        return view;
    }


    @Override
    public void onDetach() {
        super.onDetach();

        // With the listener cleared, a late tap cannot reach a host that is gone, because the
        // picker callback checks for null.
        this.listener = null;
    }

}
