/*
 * Builds the day pager's pages, one per day from the current game's start date through its end
 * date, and records which page should open first. Each page leads either to a day's movements or
 * to one discipline's movements for that day. buildItems must run before getSelectedIndex, which
 * otherwise returns 0.
 */
package com.soltevex.teamleader.ui;

import android.text.format.DateUtils;

import app.core.SessionController;
import app.model.Game;
import app.events.Action;
import app.pager.DayPagerAdapter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DayListProvider {

    private final long disciplineId;
    private final boolean showDisciplineList;
    private final Date selectedDate;
    private final SessionController dataSource;
    private int selectedIndex;

    DayListProvider(long disciplineId, boolean showDisciplineList, Date selectedDate, SessionController dataSource) {
        this.disciplineId = disciplineId;
        this.showDisciplineList = showDisciplineList;
        this.selectedDate = selectedDate;
        this.dataSource = dataSource;
    }

    private List<Date> rangeDates() {
        Game game = dataSource.getGame();

        return datesBetween(game.startDate, game.endDate);
    }

    /**
     * Steps one day at a time from startDate until a date is no longer before endDate, keeping
     * startDate's time of day. For example, day 1 to day 3, both at midnight, gives day 1, day 2
     * and day 3. The do-while adds the day after startDate before any check, so the list always
     * has at least two dates.
     */
    private List<Date> datesBetween(Date startDate, Date endDate) {
        final List<Date> dates = new ArrayList<>();
        final Calendar currentDate = Calendar.getInstance();

        currentDate.setTime(startDate);
        dates.add(currentDate.getTime());

        do {
            currentDate.add(Calendar.DAY_OF_MONTH, 1);
            dates.add(currentDate.getTime());
        } while (currentDate.getTime().before(endDate));

        return dates;
    }

    private ScreenDestination createItem(Date day) {
        // When showDisciplineList is true, the page covers the whole day; otherwise it covers only
        // disciplineId on that day.
        return showDisciplineList ? new ScreenDestination.DayMovementsDestination(day) :
                new ScreenDestination.DisciplineMovementsDestination(disciplineId, day);
    }

    /**
     * A selectedDate at time 0 means no date was chosen.
     */
    private boolean hasSelectedDate() {
        return selectedDate.getTime() > 0;
    }

    private boolean isSelectedDay(Date day) {
        // Matches only the exact millisecond of selectedDate. Without a chosen date, today's page
        // is picked instead.
        return day.equals(selectedDate) || !hasSelectedDate() && isToday(day);
    }

    private boolean isToday(Date day) {
        return DateUtils.isToday(day.getTime());
    }

    private boolean hasNoDiscipline() {
        return disciplineId == 0;
    }

    int getSelectedIndex() {
        return selectedIndex;
    }

    List<DayPagerAdapter.Item> buildItems() {
        final List<DayPagerAdapter.Item> items = new ArrayList<>();
        // Labels show the abbreviated weekday, the month and the day in the device locale.
        final DateFormat format = new SimpleDateFormat("EEE, M/d", Locale.getDefault());

        for (Date day : rangeDates()) {
            String label = format.format(day);

            items.add(new DayPagerAdapter.Item(label, createItem(day)));

            if (isSelectedDay(day)) {
                // A later match overwrites an earlier one. With no match, the index keeps its
                // previous value, which is 0 on first use.
                selectedIndex = items.size() - 1;
            }
        }

        return items;
    }

    public void syncIfNoDiscipline() {
        // A discipline id of 0 means no discipline was chosen. Only then are the two sync
        // actions triggered, team movements first and then contacts.
        if (hasNoDiscipline()) {
            dataSource.sendToGamesService(new Action("com.soltevex.teamleader.ACTION_SYNC_TEAM_MOVEMENTS"));
            dataSource.sendToGamesService(new Action("com.soltevex.teamleader.ACTION_SYNC_CONTACTS"));
        }
    }
}
