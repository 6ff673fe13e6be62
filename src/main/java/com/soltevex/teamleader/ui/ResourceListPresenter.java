/*
 * Loads disciplines and resources from the local database for one resource key and parent, and
 * keeps the view's list current. attach starts the opener, listens for ACTION_SYNC_RESOURCES, asks
 * the games service for a sync at top level, and refreshes. A refresh loads disciplines, using all
 * of the game's for game admins and the user's cached ones otherwise. It shows them, then loads
 * resources filtered by parent, chosen discipline, key and game. detach stops the opener,
 * unregisters and clears the view so late callbacks are dropped.
 */
package com.soltevex.teamleader.ui;

import android.os.Handler;
import android.text.TextUtils;

import app.core.SessionController;
import app.model.Discipline;
import app.model.Resource;
import app.network.DisciplineQuery;
import app.network.DisciplineResourceQuery;

import app.data.LocalQuery;
import data.DataListener;
import data.QueryParams;

import app.events.Action;
import app.events.ActionListener;
import app.events.BroadcastHub;

import java.util.List;

public class ResourceListPresenter implements DataListener, BroadcastHub.BroadcastListener {

    private final SessionController session;
    private final String resourceKey;
    private ResourceView view;

    private final ResourceOpener resourceOpener;
    private String disciplineName;

    /**
     * Each sync broadcast repeats the full refresh: disciplines first, then resources.
     */
    private final ActionListener syncReceiver = new ActionListener() {
        @Override
        public void onAction(Action action) {
            if (action.getName().equals("com.soltevex.teamleader.ACTION_SYNC_RESOURCES")) {
                refresh();
            }
        }
    };
    private final long parentId;

    ResourceListPresenter(String key, long parentId, ResourceView view, SessionController session) {
        resourceKey = key;
        this.parentId = parentId;
        this.view = view;
        this.session = session;

        resourceOpener = new ResourceOpener(view, session);
    }

    /**
     * Null-aware comparison with the current filter. null vs null gives false, "A" vs "A" gives
     * false, and null vs "A" or "B" vs "A" gives true.
     */
    private boolean isFilterChanged(String newDiscipline) {
        if (newDiscipline != null) {
            return !newDiscipline.equals(this.disciplineName);
        } else {
            return this.disciplineName != null;
        }
    }

    /**
     * For the key "resources", the OR matches every row whose key is non-null, so the list is not
     * limited to that key; any other key needs an exact match.
     */
    private QueryParams buildResourceFilter() {
        if (resourceKey.equals("resources")) {
            return QueryParams.or(
                    QueryParams.equal("resource_key", resourceKey),
                    QueryParams.isNotNull("resource_key"));
        } else {
            return QueryParams.equal("resource_key", resourceKey);
        }
    }

    @Override
    public void onDataLoaded(final List resources) {
        // The list is posted through a Handler bound to the calling thread's Looper, so it is
        // shown in a later message, where view is checked again.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                showResourcesOnMain(resources);
            }
        });
    }

    private void showResourcesOnMain(List<Resource> resources) {
        // The view is null once detached; a load finishing after that is dropped.
        if (view != null) {
            view.showResources(resources);
        }
    }

    @Override
    public ActionListener getReceiver() {
        return syncReceiver;
    }

    public void detach() {
        resourceOpener.stop();
        session.unregisterReceiver(this);
        view = null;
    }

    public interface ResourceView extends ResourceOpener.ResourceView {
        void showDisciplines(List<Discipline> disciplines);

        void showResources(List<Resource> resources);
    }

    private void loadDisciplines() {
        DisciplineQuery request = new DisciplineQuery();
        long gameId = session.getGame().id;
        request.setParams(QueryParams.equal("discipline_games_id", Long.toString(gameId)));
        request.load(session.getDatabase(),
                this::onDisciplinesLoaded);
    }

    private void refresh() {
        // Game admins query all disciplines of the current game; other users get the cached
        // per-user list.
        if (session.getSettings().isGameAdmin()) {
            loadDisciplines();
        } else {
            loadCachedDisciplines();
        }
    }

    private void loadResources() {
        LocalQuery request = new DisciplineResourceQuery();
        // A positive parent id filters on that id; 0 or a negative value filters on "0". For
        // example, parentId 7 gives "7" and -1 gives "0".
        QueryParams query = QueryParams.equal("resource_parent_id", parentId > 0 ? Long.toString(parentId) : "0");
        if (!TextUtils.isEmpty(disciplineName)) {
            query = QueryParams.and(query, QueryParams.equal("discipline_name", disciplineName));
        }

        if (!TextUtils.isEmpty(resourceKey)) {
            query = QueryParams.and(query, buildResourceFilter());
        }

        // Every query is also limited to event id 0 and the current game, whatever the other
        // filters are.
        query = QueryParams.and(query,
                QueryParams.equalLong("resource_event_id", 0L),
                QueryParams.equalLong("resource_games_id", session.getGame().id));

        request.setParams(query);

        request.load(session.getDatabase(), this);
    }

    public void attach() {
        resourceOpener.start();
        session.addReceiver("com.soltevex.teamleader.ACTION_SYNC_RESOURCES", this);

        // Only top-level lists ask the service to sync; nested lists refresh from local data and
        // still react to sync broadcasts.
        if (parentId == 0) {
            requestSync();
        }
        refresh();
    }

    private void loadCachedDisciplines() {
        new DisciplineQuery(
                session.getUserId(),
                session.getGame().id,
                true)
                .load(session.getDatabase(), this::onDisciplinesLoaded);
    }

    private void onDisciplinesLoaded(final List<Discipline> disciplines) {
        if (view == null) {
            return;
        }
        view.showDisciplines(disciplines);

        // Resources are reloaded for the current discipline too, since setFilter reloads only when
        // the name differs from the current one.
        loadResources();
    }

    void setFilter(String selectedName) {
        // An unchanged selection does nothing, so repeated spinner callbacks for the same
        // discipline cause no reload.
        if (isFilterChanged(selectedName)) {
            this.disciplineName = selectedName;
            loadResources();
        }
    }

    void onResourceClicked(Resource item) {
        resourceOpener.open(item);
    }

    private void requestSync() {
        session.sendToGamesService(new Action("com.soltevex.teamleader.ACTION_SYNC_RESOURCES"));
    }
}
