/*
 * Feeds a view pager from a list of items, each pairing a tab label with a destination that builds
 * that page's fragment. Page count, fragments and titles are all read from that list by position.
 * The list is stored as passed, not copied.
 */
package app.pager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.soltevex.teamleader.ui.ScreenDestination;

import java.util.List;

/**
 * One page per day: each page's fragment comes from its item's destination, and the tab title is
 * the item's label.
 */
public class DayPagerAdapter extends FragmentStatePagerAdapter {

    public static class Item {
        public final String label;
        public final ScreenDestination destination;

        public Item(String label, ScreenDestination destination) {
            this.label = label;
            this.destination = destination;
        }
    }

    private final List<Item> items;

    public DayPagerAdapter(FragmentManager fm, List<Item> items) {
        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page's fragment is resumed;
        // the others stay at STARTED.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.items = items;
    }

    @Override
    public Fragment getItem(int position) {
        // A new fragment is built on every call, and the state adapter may ask again for a page
        // whose fragment it destroyed, so createFragment must not rely on being called once.
        return items.get(position).destination.createFragment();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return items.get(position).label;
    }
}
