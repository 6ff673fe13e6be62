/*
 * Builds the rows for one day page and sends that day's export. register subscribes to sync and
 * export broadcasts, then loads disciplines and movements. Each load replaces its own list and
 * rebuilds all rows, so the view is redrawn after both loads and the later one gives the full
 * picture. rebuildMovementList turns each discipline into a MovementStatus with a status code,
 * sorts the rows and passes them to showMovements. submitDay shows progress until the export
 * broadcast for this date arrives and handleExportResult picks the message.
 */
package com.soltevex.teamleader.ui;

import app.action.ActionStatus;
import app.action.ExportTeamMovementsAction;
import app.events.Action;
import app.events.ActionListener;
import app.events.BroadcastHub;
import app.core.SessionController;
import app.model.Discipline;
import app.model.MovementStatus;
import app.model.TeamMovement;
import app.network.DisciplineQuery;
import app.network.TeamMovementQuery;
import app.data.LocalQuery;
import data.DataListener;
import data.QueryParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Builds the day overview by joining the game's disciplines with that day's team
 * movements, and sends the day export.
 */
public class MovementsPresenter implements BroadcastHub.BroadcastListener {

    interface MovementsView {
        void showMovements(List movements);

        void hideProgress();

        void showProgress();

        void showExportFailed();

        void showExportDone();

        void showNoItemsError();
    }

    /**
     * Last loaded results; both start empty, so a rebuild before either load finishes just yields
     * fewer rows.
     */
    private List disciplines;
    private List movements;

    private SessionController dispatcher;
    private MovementsView view;
    private Date date;

    /**
     * Sync broadcasts reload one side of the join. The export broadcast carries the result of
     * submitDay; every day page hears it, so only the page of the exported date handles it.
     */
    private ActionListener receiver = new ActionListener() {
        @Override
        public void onAction(Action action) {
            String name = action.getName();

            switch (name) {
                case "com.soltevex.teamleader.ACTION_SYNC_TEAM_MOVEMENTS":
                    loadMovements();
                    break;

                case "com.soltevex.teamleader.ACTION_SYNC_CONTACTS":
                    loadDisciplines();
                    break;

                case "com.soltevex.teamleader.ACTION_EXPORT_TEAM_MOVEMENTS":
                    // Date.equals compares milliseconds, so the export's date must be the exact
                    // instant of this page's date.
                    if (new ExportTeamMovementsAction(action).getDate().equals(date)) {
                        handleExportResult(new ActionStatus(action));
                    }
                    break;
            }
        }
    };

    MovementsPresenter(Date date, MovementsView view, SessionController dispatcher) {
        this.date = date;
        this.view = view;
        this.dispatcher = dispatcher;
        this.disciplines = new ArrayList();
        this.movements = new ArrayList();
    }

    /**
     * Every discipline starts as 1 (missing). Each movement then updates the first row with the
     * same discipline id. Movements whose discipline is not in disciplines are ignored.
     */
    private void rebuildMovementList() {
        List items = new ArrayList();
        MovementStatus desc;

        for (Discipline info : (List<Discipline>) this.disciplines) {
            desc = new MovementStatus();
            desc.discipline = info;
            desc.status = 1;
            items.add(desc);
        }

        TeamMovement movement;
        for (Iterator i = this.movements.iterator(); i.hasNext();) {
            movement = (TeamMovement) i.next();
            for (Iterator j = items.iterator(); j.hasNext();) {
                desc = (MovementStatus) j.next();
                if (desc.discipline.id == movement.disciplineId) {
                    // No people overrides any status set earlier, needing export sets 2, and an
                    // exported movement only turns 1 into 3, so the movement order matters.
                    // Unexported then exported gives 2, and exported then unexported also gives 2.
                    // No people then unexported gives 2, while unexported then no people gives 4.
                    if (movement.hasNoPeople()) {
                        desc.status = 4;

                    } else if (movement.needsExport()) {
                        desc.status = 2;
                    } else if (desc.status == 1) {
                        desc.status = 3;
                    }
                    break;
                }
            }
        }

        // Rows with equal status sort by discipline name. Across statuses the comparator puts 2
        // first, then 3, then 4, then 1, so statuses 1, 3, 2, 4 come out as 2, 3, 4, 1.
        Collections.sort(items, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareRows((MovementStatus) o1, (MovementStatus) o2);
            }

            public int compareRows(MovementStatus r1, MovementStatus r2) {
                if (r1.status == r2.status) {
                    return r1.discipline.name.compareTo(r2.discipline.name);
                }

                // 1. Missing from table
                // 2. Not submitted
                // 3. Submitted
                // 4. No people

                switch (r1.status) {
                    case 1:
                        return 1;

                    case 2:
                        return -1;

                    case 3:
                        switch (r2.status) {
                            case 1:
                            case 4:
                                return -1;
                            case 2:
                                return 1;
                        }
                        break;

                    case 4:
                        if (r2.status == 1) {
                            return -1; // 4 first when compared to 1
                        }
                        if (r2.status == 2 || r2.status == 3) {
                            return 1;
                        }
                        break;
                }
                return 0;
            }
        });

        view.showMovements(items);
    }

    private void loadDisciplines() {
        LocalQuery request = new DisciplineQuery();
        // Only non-special disciplines of the current game are loaded.
        request.setParams(QueryParams.and(QueryParams.of("is_special", "0"),
                QueryParams.of("discipline_games_id", Long.toString(dispatcher.getGame().id))));
        request.execute(this.dispatcher.getDatabase(), new DataListener() {
            @Override
            public void onDataLoaded(List items) {
                // The whole list is replaced. The rebuild may run before movements have loaded,
                // showing every discipline as missing for a moment.
                disciplines = items;
                rebuildMovementList();
            }
        });
    }

    private void loadMovements() {
        LocalQuery request = new TeamMovementQuery();
        // Filters by the exact date in milliseconds and by the current game.
        request.setParams(QueryParams.and(QueryParams.of("movement_date", Long.toString(date.getTime())),
                QueryParams.of("team_movement_games_id", Long.toString(dispatcher.getGame().id))));
        request.execute(this.dispatcher.getDatabase(), new DataListener() {
            @Override
            public void onDataLoaded(List items) {
                movements = items;
                rebuildMovementList();
            }
        });
    }

    private void handleExportResult(ActionStatus status) {
        // The progress dialog from submitDay is hidden on every outcome, before any toast.
        view.hideProgress();

        // A successful action gives the done toast, and a network failure gives the failed toast.
        // A network success whose action did not succeed shows the no-items error.
        if (status.isActionSuccess()) {
            view.showExportDone();

        } else if (!status.isNetworkSuccess()) {
            view.showExportFailed();

        } else {
            view.showNoItemsError();
        }
    }

    @Override
    public ActionListener getReceiver() {
        return receiver;
    }

    void submitDay() {
        // The request carries this page's date, and the receiver matches the returned broadcast
        // against it.
        ExportTeamMovementsAction action = new ExportTeamMovementsAction(date);
        dispatcher.sendToGamesService(action.toAction());
        // Progress shows after sending and stays until handleExportResult hides it or the view is
        // destroyed.
        view.showProgress();
    }

    void openMovement(MovementStatus desc) {
        ScreenDestination.MovementPagerDestination destination =
                new ScreenDestination.MovementPagerDestination(desc.discipline.id, desc.discipline.name, date);
        dispatcher.showScreen(destination, true);
    }

    public void unregister() {
        dispatcher.unregisterReceiver(this);
    }

    public void register() {
        // All three broadcast names the receiver handles are subscribed before the two loads
        // start.
        dispatcher.addReceiver("com.soltevex.teamleader.ACTION_SYNC_TEAM_MOVEMENTS", this);
        dispatcher.addReceiver("com.soltevex.teamleader.ACTION_SYNC_CONTACTS", this);
        dispatcher.addReceiver("com.soltevex.teamleader.ACTION_EXPORT_TEAM_MOVEMENTS", this);

        loadDisciplines();
        loadMovements();
    }
}
