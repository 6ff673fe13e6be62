/*
 * Hosts a ViewPager of day pages, titled with the discipline name or a generic title when no name
 * is given. onCreate reads the discipline id, name, list flag and default date from the arguments,
 * and onCreateView finds the pager. onActivityCreated sets the screen title and fills the pager
 * from a DayListProvider, then selects the page the provider chooses.
 */
package com.soltevex.teamleader.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.pager.DayPagerAdapter;

import com.soltevex.teamleader.R;

import java.util.Date;

public class MovementPagerFragment extends Fragment {

    private long disciplineId;
    private String disciplineName;
    private boolean showDisciplineList;
    private Date defaultDate;

    private ViewPager pager;

    public MovementPagerFragment() {
    }

    /**
     * A null or empty name falls back to the generic screen title.
     */
    private String resolveTitle() {
        if (TextUtils.isEmpty(this.disciplineName)) {
            return getString(R.string.screen_team_movements);
        }

        return this.disciplineName;
    }

    /**
     * defaultDate must not be null, since it is stored as milliseconds.
     */
    public static MovementPagerFragment newInstance(long disciplineId, String name,
                                                    boolean showDisciplineList, Date defaultDate) {
        MovementPagerFragment fragment = new MovementPagerFragment();
        Bundle args = new Bundle();
        args.putLong("discipline_id", disciplineId);
        args.putString("discipline_name", name);
        args.putBoolean("show_discipline_list", showDisciplineList);
        args.putLong("default_date", defaultDate.getTime());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The cast needs MainActivity as the host for the title and the session.
        MainActivity activity = (MainActivity) getActivity();
        activity.setScreenTitle(resolveTitle());

        // The provider is used in this order: syncIfNoDiscipline, then buildItems for the pages,
        // then getSelectedIndex for the starting page.
        DayListProvider provider = new DayListProvider(this.disciplineId, this.showDisciplineList,
                this.defaultDate, activity.getSessionController());
        provider.syncIfNoDiscipline();
        // The child fragment manager ties the day pages to this fragment's lifecycle.
        DayPagerAdapter adapter = new DayPagerAdapter(getChildFragmentManager(), provider.buildItems());
        this.pager.setAdapter(adapter);
        this.pager.setCurrentItem(provider.getSelectedIndex());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.disciplineId = getArguments().getLong("discipline_id");
        this.disciplineName = getArguments().getString("discipline_name");
        this.showDisciplineList = getArguments().getBoolean("show_discipline_list");
        this.defaultDate = new Date(getArguments().getLong("default_date"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.movement_pager, container, false);
        this.pager = root.findViewById(R.id.view_pager);
        return root;
    }

}
