/*
 * Home screen fragment acting as the passive view for HomePresenter. The presenter pushes the
 * title, logo URL, status flags, badge count and card list through the HomeView methods. The
 * fragment keeps the latest values in fields and applies them whenever the matching views exist.
 * Card taps, dialog buttons, the dispatch switch and the notification action view all call back
 * into the presenter. The presenter is built and started in onViewCreated and unregistered in
 * onDestroyView. The grid animation plays only on the first view creation, and card lists that
 * arrive while it runs are held back until shortly after it ends.
 */
package com.soltevex.teamleader.ui;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.BindingAdapter;
import app.adapter.ConcatAdapter;
import app.adapter.ItemViewHolder;
import app.adapter.LayoutAdapter;
import app.nav.ImageUtils;
import app.nav.NetworkUtils;

import com.soltevex.teamleader.GamesApplication;
import com.soltevex.teamleader.R;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class HomeFragment extends Fragment implements HomePresenter.HomeView {
    private HomePresenter presenter;
    /**
     * Built in onCreate for the fine location permission; hasPermission reads it and the
     * permission dialog's positive button runs through it.
     */
    private PermissionRequester permissionRequest;
    /**
     * Holds at most one dialog at a time, because showProgressDialog dismisses the old one before
     * replacing it. onReady dismisses it but leaves the reference set.
     */
    private ProgressDialog progressDialog;

    /* views */
    private ImageView photoView;
    private TextView statusText;
    private View emptyView;
    private SwitchCompat toggle;
    private CardAdapter adapter;
    /**
     * Inflated in onCreateView with no parent and installed in onCreateOptionsMenu as the action
     * view of the notifications menu item; updateBadge writes the count and icon onto it.
     */
    private Button counterButton;

    /**
     * Latest list handed to setItems while the entry animation runs. A newer list overwrites an
     * older one, and the stored list is applied and cleared 500 ms after the animation ends.
     */
    private List pendingItems;
    private boolean animating;
    /**
     * The three flags below are the last values from setStatus, kept so refreshState can apply
     * them again after onCreateView recreates the views.
     */
    private boolean visible;
    private boolean toggleVisible;
    private boolean checked;
    /**
     * Kept so the header can load the logo even when it is bound after setImageUrl was called.
     */
    private String imageUrl;
    /**
     * Set in onCreate and cleared by the first onCreateView, so the grid animation plays once per
     * fragment instance, not on every view recreation.
     */
    private boolean animateOnLoad;

    private void onRetryConfirmed(DialogInterface dialog, int which) {
        presenter.openDispatchRequest();
    }

    private void onCounterClick(View view) {
        presenter.openNotifications();
    }

    private void onPermissionConfirmed(DialogInterface dialog, int which) {
        permissionRequest.runIfGranted();
    }

    private void onLogoutConfirmed(DialogInterface dialog, int which) {
        presenter.logout();
    }

    /**
     * Dismissing the no-game dialog without pressing its button closes the host
     * activity.
     */
    private void onCancelExit(DialogInterface dialog) {
        getActivity().finish();
    }

    private void onToggleChanged(CompoundButton compoundButton, boolean checked) {
        presenter.setDispatchAvailable(checked);
    }


    @Override
    public void showNoGameDialog() {
        final Context context = getContext();
        if (context != null) {
            // Nothing is shown when getContext() returns null, which happens while the fragment is
            // not attached to a host.
            new AlertDialog.Builder(context)
                    .setTitle(R.string.menu_location_disabled_title)
                    .setMessage(R.string.menu_location_disabled_message)
                    .setPositiveButton(R.string.button_btn_logout, (dialog, which) -> onLogoutConfirmed(dialog, which))
                    .setOnCancelListener(dialog -> onCancelExit(dialog))
                    .show();
        }
    }

    /**
     * setCompoundDrawables in updateBadge uses the bounds already set on a drawable rather than
     * its intrinsic size, so the icon is sized to a square of the theme's actionBarSize in pixels.
     * For example, a 56dp attribute at density 2.0 gives bounds 0, 0, 112, 112. With no activity,
     * or when the attribute does not resolve, the drawable keeps its default bounds.
     */
    private Drawable loadScaledDrawable(int resource) {
        final Drawable drawable = ResourcesCompat.getDrawable(getResources(), resource, null);
        TypedValue typedValue = new TypedValue();
        if (getActivity() != null && getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
            final int size = TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics());
            if (drawable != null) {
                drawable.setBounds(0, 0, size, size);
            }
        }

        return drawable;
    }

    /**
     * Applies the stored flags to whichever views exist. It runs from setStatus and again from
     * onCreateView, so a status set before the views existed still shows. A true checked gives the
     * enabled text in the success color, and false gives the disabled text in the warning color.
     */
    private void refreshState() {
        if (emptyView != null) {
            emptyView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        if (statusText != null && getContext() != null) {
            statusText.setText(checked ? R.string.menu_location_dispatch_enabled : R.string.menu_location_dispatch_disabled);
            statusText.setTextColor(ContextCompat.getColor(getContext(), checked ? R.color.success : R.color.warning));
        }

        if (toggle != null) {
            toggle.setVisibility(toggleVisible ? View.VISIBLE : View.GONE);
            // setChecked notifies the listener set in onCreateView when the value changes, so a
            // status update also reaches presenter.setDispatchAvailable.
            toggle.setChecked(checked);
            // The spoken description follows checked, so screen readers hear the state as well as
            // seeing it.
            toggle.setContentDescription(getString(checked ? R.string.menu_location_status_enabled : R.string.menu_location_status_disabled));
        }
    }

    /**
     * Called from setImageUrl and from the header's bindView. Until the header is bound, photoView
     * is null and nothing happens; a null or empty URL shows the default poster.
     */
    private void refreshImage() {
        if (photoView != null && !TextUtils.isEmpty(imageUrl)) {
            ImageUtils.loadImage(imageUrl, photoView);
        } else if (photoView != null) {
            photoView.setImageResource(R.drawable.photo_poster_default);
        }
    }

    /**
     * A count of 3 sets the text "3" and the badge icon, while 0 or a negative count clears the
     * text and uses the plain notifications icon. Locale.US keeps the digits ASCII whatever the
     * device locale. It needs counterButton from onCreateView and is skipped without a context.
     */
    private void updateBadge(final int count) {
        if (getContext() != null) {
            int drawable; // shows the menu badge with the notification counter
            if (count > 0) { // create a button with badge (icon + number showing)
                counterButton.setText(String.format(Locale.US, "%d", count));
                drawable = R.drawable.ic_menu_badge;
            } else { // show just the icon
                counterButton.setText("");
                drawable = R.drawable.ic_menu_notifications;
            }

            final Drawable scaledDrawable = loadScaledDrawable(drawable);
            counterButton.setCompoundDrawables(null, null, scaledDrawable, null);
            counterButton.setContentDescription(getString(R.string.badge_notifications_description));
        }
    }

    @Override
    public void setBadgeCount(final int count) {
        updateBadge(count);
    }

    @Override
    public void setStatus(boolean visible, boolean toggleVisible, boolean checked) {
        this.visible = visible;
        this.toggleVisible = toggleVisible;
        this.checked = checked;
        refreshState();
    }

    @Override
    public void showOfflineDialog() {
        // The cancel button has a null listener, so it only closes the dialog.
        if (getContext() != null) {
            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.menu_transportation_title)
                    .setMessage(R.string.menu_transportation_message)
                    .setPositiveButton(R.string.menu_transportation_retry, (dialog, which) -> onRetryConfirmed(dialog, which))
                    .setNegativeButton(R.string.menu_transportation_cancel, null)
                    .show();
        }
    }

    @Override
    public void setTitleText(String text) {
        // The cast requires a MainActivity host. The same text also becomes the logo's content
        // description, so the image is announced with the title.
        final MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.setToolbarTitle(text);
            if (photoView != null) {
                photoView.setContentDescription(text);
            }
        }

    }

    @Override
    public void setImageUrl(String url) {
        this.imageUrl = url;
        refreshImage();
    }

    @Override
    public void onReady() {
        // The reference is kept, so onDestroyView can call this again on a dialog that is already
        // dismissed; dismissing it again has no effect.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onBusy() {
        // The text goes into a non-cancelable dialog, which stays until onReady, the next
        // showProgressDialog or onDestroyView.
        showProgressDialog(getString(R.string.error_logout_connection));
    }

    /**
     * Replaces any dialog still on screen. setCancelable(false) stops back presses from closing
     * it, so it ends only through onReady, the next call here, or onDestroyView.
     */
    protected void showProgressDialog(String message) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        progressDialog = new ProgressDialog(getActivity(), R.style.ProgressBar);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    public boolean hasPermission() {
        return permissionRequest.isGranted();
    }

    @Override
    public boolean tryOpen(File file, String mimeType) {
        // Delegates to the application's file store and returns what openFile reports. The
        // fragment must be attached, because getActivity() is dereferenced directly.
        return ((GamesApplication) getActivity().getApplication()).getSessionController().getFileStore().openFile(file, mimeType);
    }

    @Override
    public boolean hasConnection() {
        return NetworkUtils.isConnected(getContext());
    }

    @Override
    public void showPermissionDialog() {
        // The request button calls runIfGranted on the location requester; deny has no listener
        // and only closes the dialog.
        if (getContext() != null) {
            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.menu_location_permission_title)
                    .setMessage(R.string.menu_location_permission_message)
                    .setPositiveButton(R.string.menu_location_permission_request, (dialog, which) -> onPermissionConfirmed(dialog, which))
                    .setNegativeButton(R.string.menu_location_permission_deny, null)
                    .show();
        }
    }

    @Override
    public void setItems(List items) {
        if (animating) {
            this.pendingItems = items;
        } else {
            adapter.setItems(items);
        }
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() != null) {
            setHasOptionsMenu(true);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The adapter and the permission requester live across view recreations because onCreate
        // runs once per instance. A card tap runs that card's own action.
        super.onCreate(savedInstanceState);
        adapter = new CardAdapter();
        adapter.setOnItemClickListener((item, position) -> invokeItemAction((HomePresenter.HomeItem) item, position));
        animateOnLoad = true;
        permissionRequest = new PermissionRequester(this, Manifest.permission.ACCESS_FINE_LOCATION, null);

        // clears the activity title
        if (getActivity() != null) {
            ((MainActivity) getActivity()).setToolbarTitle("");
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // The badge is redrawn from the presenter's cached count, because the menu can be rebuilt
        // after the count has arrived.
        inflater.inflate(R.menu.menu_mainmenu, menu);
        menu.findItem(R.id.menu_notifications).setActionView(counterButton);
        updateBadge(presenter.getNotificationCount());
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.frag_main, container, false);
        final RecyclerView recyclerView = view.findViewById(R.id.recyclerview);
        final Context context = getContext();

        // setup the cards behavior
        final GridLayoutManager gridLayout = new GridLayoutManager(context, 2);
        // With two columns, position 0 takes both and every later item takes one, so five items
        // after it fill rows of 2, 2 and 1.
        gridLayout.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return position == 0 ? 2 : 1; // first item occupies all the row
            }
        });
        recyclerView.setLayoutManager(gridLayout);

        // creates an (empty) layout above the grid
        final LayoutAdapter headerAdapter = new LayoutAdapter(R.layout.item_header) {
            @Override
            protected void bindView(View itemView) {
                photoView = itemView.findViewById(R.id.logo);
                refreshImage();
            }
        };

        // The header is listed ahead of the cards, so it comes first in the grid.
        final RecyclerView.Adapter[] adapters = {headerAdapter, adapter};
        final ConcatAdapter concat = new ConcatAdapter(adapters);
        recyclerView.setAdapter(concat);

        if (animateOnLoad) { // animates the contents first time
            final LayoutAnimationController animation = AnimationUtils.loadLayoutAnimation(getContext(), R.anim.layout_grid);
            animation.getAnimation().setAnimationListener(new Animation.AnimationListener() {
                private void applyPendingItems() {
                    if (pendingItems != null) {
                        adapter.setItems(pendingItems);
                        pendingItems = null;
                    }
                }

                @Override
                public void onAnimationStart(Animation animation) {
                    animating = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    animating = false;
                    // new Handler() binds to the looper of the thread running this callback, the
                    // main thread. Pending items go to the adapter 500 ms after the end.
                    new Handler().postDelayed(() -> applyPendingItems(), 500);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            recyclerView.setLayoutAnimation(animation);
            animateOnLoad = false;
        }

        // creates the action view with badge
        counterButton = (Button) LayoutInflater.from(getActivity()).inflate(R.layout.item_badge, null, false);
        // Tapping the action view opens notifications directly; onOptionsItemSelected handles the
        // same destination when the menu item itself is selected.
        counterButton.setOnClickListener(v -> onCounterClick(v));

        // creates the switch button
        emptyView = view.findViewById(R.id.dispatch_grid_empty);
        statusText = view.findViewById(R.id.dispatch_grid_status);
        toggle = view.findViewById(R.id.dispatch_grid_toggle);
        toggle.setOnCheckedChangeListener((compoundButton, checked) -> onToggleChanged(compoundButton, checked));
        // Applies any status that setStatus stored before these views existed.
        refreshState();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the presenter's receivers and stops its resource opener, so no callbacks reach
        // the destroyed views. The next onViewCreated builds a new presenter.
        presenter.unregister();
        // No onReady reaches this view after that, so it is called here to close the dialog.
        onReady();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (R.id.menu_notifications == item.getItemId()) { // reset button click
            presenter.openNotifications();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() != null) {
            // A fresh presenter is made for every view, so each recreation reloads data, requests
            // syncs and registers receivers again.
            presenter = new HomePresenter(this, ((MainActivity) getActivity()).getSessionController());
            presenter.start();
        }
    }

    /**
     * The position is not used; each card carries its own action, set when the presenter built the
     * list.
     */
    private static void invokeItemAction(HomePresenter.HomeItem item, int position) {
        item.action.run();
    }

    /**
     * Has a single view type: every item inflates item_card and is bound as a HomeItem.
     */
    private static class CardAdapter extends BindingAdapter {
        @Override
        public CardViewHolder createItemViewHolder(ViewGroup container, int viewType, LayoutInflater inflater) {
            return new CardViewHolder(inflater.inflate(R.layout.item_card, container, false));
        }

        // View holders for Recycler view
        static class CardViewHolder extends ItemViewHolder {
            ImageView icon;
            TextView title;

            @Override
            public void onBind(final Object item, final int position, final BindingAdapter adapter) {
                bind((HomePresenter.HomeItem) item, position, adapter);
            }

            /**
             * A non-null title wins over titleRes, and a non-empty iconUrl wins over iconRes.
             * Cards built from string resources fall back to titleRes, and cards without a URL to
             * iconRes.
             */
            public void bind(HomePresenter.HomeItem homeItem, final int index, final BindingAdapter adapter) {
                if (homeItem.title != null) {
                    title.setText(homeItem.title);
                } else {
                    title.setText(homeItem.titleRes);
                }

                if (!TextUtils.isEmpty(homeItem.iconUrl)) {
                    ImageUtils.loadImage(homeItem.iconUrl, icon);
                } else {
                    icon.setImageResource(homeItem.iconRes);
                }
            }

            /**
             * Views are looked up once here, so bind only sets their contents.
             */
            CardViewHolder(View itemView) {
                super(itemView);
                icon = itemView.findViewById(R.id.card_icon);
                title = itemView.findViewById(R.id.card_title);
            }
        }
    }
}
