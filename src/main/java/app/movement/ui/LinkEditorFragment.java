/*
 * Lets the user attach one link and a set of recipient chips to a draft and submit it through
 * MovementPresenter, which reports back through the MovementView methods to show progress, results
 * and suggestions and to enable saving. The link dialog writes label and URL into the presenter,
 * and validateLink then checks the stored URL. Chips are turned into a recipient list and pushed
 * to the presenter on every chip text change and after each picker choice. The handlers that use
 * the presenter need onActivityCreated to have run first.
 */
package app.movement.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.hootsuite.nachos.NachoTextView;
import com.soltevex.teamleader.R;
import com.soltevex.teamleader.ui.MainActivity;

import java.util.ArrayList;
import java.util.List;

import app.model.NotificationDraft;
import app.nav.KeyboardUtils;
import chips.ChipData;
import chips.ChipEntry;
import app.widget.SimpleTextWatcher;

/**
 * Edits one link (label and URL, entered in a dialog) plus a chip list of recipients, saved
 * from the menu. The presenter exists only from onActivityCreated on, and only while an activity
 * is attached.
 */
public class LinkEditorFragment extends Fragment implements MovementPresenter.MovementView, FilterDialogFragment.FilterListener {

    /**
     * Holds the chosen recipients; each chip's attached data is the recipient object that
     * syncChipsToPresenter casts back.
     */
    private NachoTextView chipsView;
    private EditText messageField;
    /**
     * Suggestion source for the chip view, filled by showItems and filtered through matchesFilter.
     */
    private SuggestionAdapter chipAdapter;
    /**
     * At most one progress dialog is kept, because showProgress dismisses the previous one before
     * replacing it.
     */
    private ProgressDialog progressDialog;
    private MovementPresenter presenter;
    /**
     * Null until the options menu is created, so setSaveEnabled checks it before use.
     */
    private MenuItem saveItem;
    /**
     * Its label switches between add and change according to whether the presenter holds a link.
     */
    private Button addButton;

    /**
     * Filter callback for the suggestion adapter; the presenter decides whether an entry matches
     * the typed text.
     */
    private boolean matchesFilter(NotificationDraft.Recipient entry, String text) {
        return presenter.matchesItem(entry, text);
    }

    private void onPickerClick(View v) {
        showPicker();
    }

    /**
     * The link is stored first and validated afterwards; an invalid URL clears it again in
     * validateLink.
     */
    private void onLinkConfirmed(EditText nameView,EditText urlView, DialogInterface dialog, int which) {
        this.presenter.setLink(
                nameView.getText().toString(),
                urlView.getText().toString()
        );

        updateAddButtonText();
        if (presenter != null && presenter.hasLink()) {
            validateLink();
        }
    }

    /**
     * Delete button handler: drops the stored link and resets the button label to add.
     */
    private void onLinkRemoved(DialogInterface dialog, int which) {
        presenter.clearLink();
        updateAddButtonText();
    }

    /**
     * Opens the recipient picker as a child dialog; a chosen recipient comes back through
     * onItemChosen.
     */
    private void showPicker() {
        new FilterDialogFragment().show(getChildFragmentManager(), "picker");
    }

    private void showToast(int resId) {
        Toast.makeText(getActivity(), resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Reads hasLink after each change, so the label reflects the stored state rather than the
     * dialog contents.
     */
    private void updateAddButtonText() {
        addButton.setText(presenter.hasLink() ? R.string.btn_change : R.string.btn_add);
    }

    /**
     * Rebuilds the presenter's item list from the chips' attached data; every chip's data must be
     * a NotificationDraft.Recipient.
     */
    private void syncChipsToPresenter() {
        List<NotificationDraft.Recipient> items = new ArrayList<>();
        for (ChipEntry chipEntry : chipsView.getAllChips()) {
            items.add((NotificationDraft.Recipient) chipEntry.getData());
        }
        presenter.setItems(items);
    }

    private void validateLink()
    {
        LinearLayout linearLayout = new LinearLayout(getView().getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        final String url = this.presenter.getState().linkUrl;
        Boolean isLinkValid = Patterns.WEB_URL.matcher(url).matches() && (url.startsWith("https://") || url.startsWith("http://"));

        // On failure the user gets a non-cancelable alert and a toast, and the link is dropped.
        if (!isLinkValid) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.link_validation_error_title)
                    .setMessage(R.string.link_validation_error_message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.btn_ok, null)
                    .show();

            // On rejection the stored link is dropped and the button falls back to the add
            // text.
            this.presenter.clearLink();
            updateAddButtonText();
            Toast.makeText(getActivity(), R.string.link_invalid_url, Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Hands the adapter's current suggestion list to the caller through the view interface.
     */
    @Override
    public List getItems() {
        return this.chipAdapter.getItems();
    }

    /**
     * Builds the edit dialog in code, prefilled from the presenter state so that an existing link
     * can be changed.
     */
    public void showLinkDialog(View v) {
        EditText textFieldName = new EditText(v.getContext());
        textFieldName.setHint("Link Label");
        textFieldName.setText(this.presenter.getState().linkLabel);

        EditText textFieldUrl= new EditText(v.getContext());
        textFieldUrl.setHint("Link URL");
        textFieldUrl.setText(this.presenter.getState().linkUrl);


        LinearLayout lay = new LinearLayout(v.getContext());
        lay.setOrientation(LinearLayout.VERTICAL);
        int padding = v.getResources().getDimensionPixelSize(R.dimen.padding_horizontal_large);
        int bottomPadding = v.getResources().getDimensionPixelSize(R.dimen.padding_horizontal_list);
        lay.setPadding(padding, 0, padding, bottomPadding);
        // The URL field is placed above the label field.
        lay.addView(textFieldUrl);
        lay.addView(textFieldName);

        final AlertDialog.Builder alert = new AlertDialog.Builder(getActivity())
                .setTitle(v.getResources().getString(R.string.alert_title_edit_link))
                .setView(lay)
                .setCancelable(true)
                .setPositiveButton(R.string.btn_ok,
                        (dialog, which) -> onLinkConfirmed(textFieldName, textFieldUrl, dialog, which));
        alert.setNegativeButton(R.string.btn_cancel, null);
        // Delete is offered only when a URL is stored, since otherwise there is nothing to remove.
        if (this.presenter.getState().linkUrl != null) {
            alert.setNeutralButton(R.string.btn_delete,
                    (dialog, which) -> onLinkRemoved(dialog, which));
        }
        alert.show();
    }

    /**
     * Replaces any showing progress dialog so two are not stacked; the new dialog can't be
     * dismissed by the user and stays until hideProgress.
     */
    protected void showProgress(String message) {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
        this.progressDialog = new ProgressDialog(getActivity(), R.style.AppTheme_Dialog);
        this.progressDialog.setMessage(message);
        this.progressDialog.setCancelable(false);
        this.progressDialog.show();
    }

    @Override
    public void hideProgress() {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
    }

    @Override
    public void showSending() {
        showProgress(getString(R.string.movement_syncing_progress));
    }

    @Override
    public void showNoConnection() {
        showToast(R.string.movement_sync_failed);
    }

    @Override
    public void showSendFailed() {
        showToast(R.string.movement_not_synced);
    }

    @Override
    public void showSent() {
        showToast(R.string.movement_saved_toast);
    }

    /**
     * Replaces all suggestions at once with the list passed in.
     */
    @Override
    public void showItems(List items) {
        chipAdapter.clear();
        chipAdapter.addAll(items);
    }

    /**
     * Calls that arrive before the menu exists are ignored, and the menu then starts disabled.
     */
    @Override
    public void setSaveEnabled(boolean enabled) {
        if (saveItem != null) {
            saveItem.setEnabled(enabled);
        }
    }

    /**
     * Rebuilds the chip view from its current chips plus the new one, keeping each chip's text and
     * attached data, then resyncs the recipient list with the presenter.
     */
    @Override
    public void onItemChosen(NotificationDraft.Recipient item) {
        List<ChipData> data = new ArrayList<>();
        for (ChipEntry chipEntry : chipsView.getAllChips()) {
            data.add(new ChipData(chipEntry.getText(), chipEntry.getData()));
        }
        data.add(new ChipData(item.value, item));
        chipsView.setTextWithChips(data);
        syncChipsToPresenter();
    }

    /**
     * The answer comes from the presenter's hasAccess check.
     */
    @Override
    public boolean canPickEveryone() {
        return presenter.hasAccess();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The presenter is created only when an activity is attached, because it needs that
        // activity's session controller; it is started right after.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).setScreenTitle(getString(R.string.drawer_menu_item_manage_link));
            setHasOptionsMenu(true);
            presenter = new MovementPresenter(this, ((MainActivity) getActivity()).getSessionController());
            presenter.start();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is created before the view so onCreateView can hand it to the chip view; its
        // filter calls into the presenter, which exists only later.
        chipAdapter = new SuggestionAdapter(getContext(), this::matchesFilter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_movement, menu);
        saveItem = menu.findItem(R.id.action_save);
        // Save starts disabled until the presenter enables it through setSaveEnabled.
        saveItem.setEnabled(false);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_link_editor, container, false);
        chipsView = rootView.findViewById(R.id.chip_view);
        chipsView.setAdapter(chipAdapter);
        chipsView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any change to the chip text resyncs the recipient list with the presenter.
                syncChipsToPresenter();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        messageField = rootView.findViewById(R.id.et_nach_filter);
        messageField.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(String text) {
                // The typed title is forwarded to the presenter.
                presenter.setMessage(text);
            }
        });
        addButton = rootView.findViewById(R.id.btn_add);
        // Starts on the add label; updateAddButtonText changes it once a link is set.
        addButton.setText(R.string.btn_add);
        addButton.setOnClickListener((view) -> this.showLinkDialog(view));
        rootView.findViewById(R.id.btn_browse).setOnClickListener(this::onPickerClick);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        presenter.stopListening();
        // No hideProgress reaches this view after that, so the dialog is closed here.
        hideProgress();
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Save hides the keyboard before handing the draft to the presenter; other items go to the
        // default handling.
        if (R.id.action_save == item.getItemId()) {
            KeyboardUtils.hideKeyboard(messageField);
            presenter.submit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // The keyboard is closed whenever the fragment leaves the foreground.
        KeyboardUtils.hideKeyboard(messageField);
        super.onPause();
    }
}
