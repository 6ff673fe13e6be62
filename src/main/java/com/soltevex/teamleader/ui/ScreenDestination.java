/*
 * Describes screens the app can navigate to. Each subclass holds the arguments its screen needs
 * and builds a fragment from them in createFragment. A destination can therefore be made now and
 * turned into a fragment later. Presenters hand instances to the session's showScreen. title gives
 * a fixed screen name for some subclasses and null by default, and arguments are stored as given
 * and read only when createFragment runs.
 */
package com.soltevex.teamleader.ui;

import androidx.fragment.app.Fragment;

import java.util.Date;

import app.movement.ui.ContactEditFragment;
import app.movement.ui.LinkEditorFragment;
import app.movement.ui.MovementFragment;
import app.movement.ui.PageViewerFragment;

public abstract class ScreenDestination {
    /**
     * Carries a contact id to ContactFragment.newInstance, and its title stays null.
     */
    public static class ContactDestination extends ScreenDestination {
        private long id;

        ContactDestination(long id) {
            this.id = id;
        }

        @Override
        public Fragment createFragment() {
            return ContactFragment.newInstance(id);
        }

    }

    /**
     * Needs no arguments; each call builds a new GameContactsFragment.
     */
    public static class ContactsDestination extends ScreenDestination {
        @Override
        public Fragment createFragment() {
            return new GameContactsFragment();
        }

        @Override
        public String title() {
            return "Contacts";
        }
    }

    public static class ContactEditDestination extends ScreenDestination {
        private long id;

        ContactEditDestination(long id) {
            this.id = id;
        }

        @Override
        public Fragment createFragment() {
            return ContactEditFragment.newInstance(id);
        }

    }

    public static class EventDestination extends ScreenDestination {
        private long id;

        EventDestination(long id) {
            this.id = id;
        }

        @Override
        public Fragment createFragment() {
            return EventFragment.newInstance(id);
        }

    }

    /**
     * Takes an id like the single-event screen but builds the event list fragment and reports the
     * title Events.
     */
    public static class EventsDestination extends ScreenDestination {
        private long id;

        EventsDestination(long id) {
            this.id = id;
        }

        @Override
        public Fragment createFragment() {
            return EventListFragment.newInstance(id);
        }

        @Override
        public String title() {
            return "Events";
        }
    }

    public static class HomeDestination extends ScreenDestination {
        public HomeDestination() {
        }

        @Override
        public Fragment createFragment() {
            return new HomeFragment();
        }

        @Override
        public String title() {
            return "Home";
        }
    }

    public static class LocationDetailDestination extends ScreenDestination {
        private long id;

        LocationDetailDestination(long id) {
            this.id = id;
        }

        @Override
        public Fragment createFragment() {
            return LocationDetailFragment.newInstance(id);
        }
    }


    public static class LocationsDestination extends ScreenDestination {
        public LocationsDestination() {
        }

        @Override
        public Fragment createFragment() {
            return new LocationsFragment();
        }

        @Override
        public String title() {
            return "Locations";
        }
    }

    public static class SignInDestination extends ScreenDestination {
        public SignInDestination() {
        }

        @Override
        public Fragment createFragment() {
            return new SignInFragment();
        }
    }

    public static class NotificationsDestination extends ScreenDestination {
        public NotificationsDestination() {
        }

        @Override
        public Fragment createFragment() {
            return new NotificationsFragment();
        }

        /**
         * NotificationsFragment is created without arguments; it gets its session through
         * MainActivity once its activity is created.
         */
        @Override
        public String title() {
            return "Notifications";
        }
    }

    /**
     * The two-argument constructor leaves shareUrl null, and the fragment always gets null as its
     * last argument.
     */
    public static class PageViewerDestination extends ScreenDestination {
        PageViewerDestination(String title, String[] urls) {
            this.title = title;
            this.urls = urls;
        }

        /**
         * Adds a share URL that is passed through to the page viewer fragment.
         */
        PageViewerDestination(String title, String[] urls, String shareUrl) {
            this.title = title;
            this.urls = urls;
            this.shareUrl = shareUrl;
        }

        private String title;
        private String[] urls;
        private String shareUrl;

        @Override
        public Fragment createFragment() {
            // The title is passed as the page title, and the urls array as given.
            return PageViewerFragment.newInstance(title, urls, shareUrl, null);
        }

    }

    /**
     * Has two entry points. One takes a parent id and title for a category's children, as
     * ResourceOpener uses. The other takes a resource key with parent id 0 and a null title.
     * Unused fields keep their defaults, so the list fragment gets a null key in the first case.
     */
    public static class ResourcesDestination extends ScreenDestination {
        ResourcesDestination(long parentId, String parentTitle) {
            this.parentId = parentId;
            this.parentTitle = parentTitle;
        }

        /**
         * Public, unlike the id-and-title constructor, so code outside this package can open
         * resources by key.
         */
        public ResourcesDestination(String resourceKey) {
            this.resourceKey = resourceKey;
            this.parentId = 0L;
        }

        private long parentId;
        private String parentTitle;
        private String resourceKey;

        @Override
        public Fragment createFragment() {
            return ResourceListFragment.newInstance(resourceKey, parentId, parentTitle);
        }

        @Override
        public String title() {
            return "Resources";
        }

    }

    public static class DispatchRequestDestination extends ScreenDestination {
        public DispatchRequestDestination() {
        }

        @Override
        public Fragment createFragment() {
            return new DispatchRequestFragment();
        }

        @Override
        public String title() {
            return "DispatchRequest";
        }
    }

    /**
     * This is the screen NotificationsPresenter.openCompose navigates to.
     */
    public static class ComposeNotificationDestination extends ScreenDestination {

        public ComposeNotificationDestination() {
        }

        @Override
        public Fragment createFragment() {
            return new LinkEditorFragment();
        }
    }

    /**
     * Every subclass here calls new or a newInstance factory on each call rather than keeping a
     * fragment.
     */
    public abstract Fragment createFragment();

    /**
     * Subclasses without an override, such as the contact, event and movement screens, give null.
     */
    public String title() {
        return null;
    }

    /**
     * The target of NotificationsPresenter.openItem for survey notifications.
     */
    public static class SurveysDestination extends ScreenDestination {
        public SurveysDestination() {
        }

        @Override
        public Fragment createFragment() {
            return new SurveyListFragment();
        }

        @Override
        public String title() {
            return "Surveys";
        }
    }

    public static class SurveyResponsesDestination extends ScreenDestination {
        private long id;

        SurveyResponsesDestination(long id) {
            this.id = id;
        }

        @Override
        public Fragment createFragment() {
            return SurveyResponseListFragment.newInstance(id);
        }

    }

    public static class DayMovementsDestination extends ScreenDestination {
        private Date date;

        /**
         * The Date reference is stored, not copied, so changing the caller's Date before
         * createFragment changes what is passed on.
         */
        DayMovementsDestination(Date date) {
            this.date = date;
        }

        @Override
        public Fragment createFragment() {
            return DayMovementsFragment.newInstance(date);
        }

    }

    /**
     * Both flags default to false, and each with-method changes this instance and returns it so
     * calls can chain. For example, new MovementDestination(movementId, date,
     * disciplineId).withShouldContinue(true).withShouldReturn(true) passes true for both. Set the
     * flags before createFragment, because they are read only at that point.
     */
    public static class MovementDestination extends ScreenDestination {
        private boolean shouldContinue;
        private boolean shouldReturn;

        private long movementId;
        private Date date;
        private long disciplineId;

        MovementDestination(long movementId, Date date, long disciplineId) {
            this.movementId = movementId;
            this.date = date;
            this.disciplineId = disciplineId;
        }

        @Override
        public Fragment createFragment() {
            return MovementFragment.newInstance(movementId, date, disciplineId, shouldContinue, shouldReturn);
        }

        public MovementDestination withShouldContinue(boolean shouldContinue) {
            this.shouldContinue = shouldContinue;
            return this;
        }

        public MovementDestination withShouldReturn(boolean shouldReturn) {
            this.shouldReturn = shouldReturn;
            return this;
        }
    }

    public static class DisciplineMovementsDestination extends ScreenDestination {
        private long disciplineId;
        private Date date;

        DisciplineMovementsDestination(long disciplineId, Date date) {
            this.disciplineId = disciplineId;
            this.date = date;
        }

        @Override
        public Fragment createFragment() {
            return DisciplineMovementsFragment.newInstance(disciplineId, date);
        }

    }

    /**
     * The boolean constructor leaves the discipline id 0 and the name null, and sets the default
     * date to the epoch with new Date(0L). The other constructor leaves showDisciplineList false.
     */
    public static class MovementPagerDestination extends ScreenDestination {
        private long disciplineId;
        private String disciplineName;
        private Date defaultDate;
        private boolean showDisciplineList;

        MovementPagerDestination(long disciplineId, String disciplineName, Date defaultDate) {
            this.disciplineId = disciplineId;
            this.disciplineName = disciplineName;
            this.defaultDate = defaultDate;
        }

        MovementPagerDestination(boolean showDisciplineList) {
            this.showDisciplineList = showDisciplineList;
            this.defaultDate = new Date(0L);
        }

        @Override
        public Fragment createFragment() {
            return MovementPagerFragment.newInstance(disciplineId, disciplineName, showDisciplineList, defaultDate);
        }

    }
}
