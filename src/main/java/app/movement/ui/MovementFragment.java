package app.movement.ui;

import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.soltevex.teamleader.R;
import com.soltevex.teamleader.ui.MainActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.model.Discipline;
import app.model.Location3;
import app.model.TeamMovement;
import app.model.TransportationMode;
import app.nav.KeyboardUtils;
import app.widget.ItemSelectedListener;
import app.widget.SimpleTextWatcher;
import app.widget.StringAdapter;

/**
 * Form for recording a team movement. Widget changes flow to SyncPresenter through listeners, and
 * the presenter drives the form through SyncView.
 */
public class MovementFragment extends Fragment implements SyncPresenter.SyncView,
    TimePickerDialog.OnTimeSetListener {


  private CheckBox completedCheck;
  private View timeRow;
  private LinkSpinnerAdapter disciplineAdapter;
  private Spinner disciplineSpinner;
  private long disciplineId;
  private StringAdapter firstAdapter;
  private EditText firstText;
  private Spinner firstSpinner;
  private EditText noteText;
  private MenuItem saveMenuItem;
  private EditText secondText;
  private Spinner secondSpinner;

  private long movementId;

  private Date movementDate;

  private boolean shouldContinue;
  private boolean shouldReturn;

  private StringAdapter secondAdapter;
  private ProgressDialog progressDialog;

  private EditText durationText;

  private Button confirmButton;

  private TextView titleView;
  private Spinner thirdSpinner;
  private StringAdapter thirdAdapter;

  private EditText thirdText;

  private SyncPresenter controller;

  /**
   * A completed movement hides the time row and clears the duration text. Through its watcher,
   * that also passes the empty text to setOdometer.
   */
  private void onCompletedChanged(CompoundButton button, boolean completed) {
    timeRow.setVisibility(completed ? View.GONE : View.VISIBLE);

    if (completed) {
      durationText.setText(null);
    }

    controller.setOdometerEnabled(completed);
  }

  private void onSaveClicked(View button) {
    controller.refreshTime();
  }


  /**
   * Argument keys must match the ones read in onCreate. movementDate must be non-null; it is
   * stored as epoch milliseconds.
   */
  public static MovementFragment newInstance(long movementId, Date movementDate,
                                             long disciplineId,
                                             boolean shouldContinue, boolean shouldReturn) {

    MovementFragment fragment = new MovementFragment();

    Bundle args = new Bundle();
    args.putLong("team_movement_id", movementId);
    args.putLong("team_movement_date", movementDate.getTime());
    args.putLong("discipline_id", disciplineId);
    args.putBoolean("should_continue_movement", shouldContinue);
    args.putBoolean("should_return_movement", shouldReturn);

    fragment.setArguments(args);

    return fragment;
  }


  private String getSecondDefault() {
    return getString(R.string.detail_or_landmark);
  }

  private String getFirstDefault() {
    return getString(R.string.location_of_destination);
  }

  private String getThirdDefault() {
    return getString(R.string.optional_driver);
  }


  private void showToast(int resourceId) {
    Toast.makeText(getActivity(), resourceId, Toast.LENGTH_SHORT).show();
  }


  /**
   * Rows are the prompt, then the location names, then the manual-entry label. Example: two
   * locations give four rows, with the prompt at 0 and the manual entry at 3.
   */
  private void fillSpinner(StringAdapter adapter, List values, String defaultValueListEntry,
                           String manualEntryListEntry) {

    List entries = new ArrayList();

    entries.add(defaultValueListEntry);

    for (Object value : values) {
      Location3 item   = (Location3)value;

      entries.add(item.name);
    }

    entries.add(manualEntryListEntry);

    adapter.clear();
    adapter.addAll(entries);
  }


  private void restoreSpinner(Spinner spinner, ArrayAdapter adapter, String value,
                              String manualEntryListEntry, EditText text) {

    // getPosition gives -1 for a value that is not in the list.
    spinner.setSelection(adapter.getPosition(value));

    // A saved value that is not a listed name, or that equals the prompt, is shown as a manual
    // entry: the manual row is selected and the text box gets the value. Example: "Old mill" is
    // not among the names, so it ends up typed in the box.
    if (value != null && spinner.getSelectedItemPosition() < 1) {
      spinner.setSelection(adapter.getPosition(manualEntryListEntry));

      text.setText(value);
    }
  }


  @Override
  public void setCrewSame(boolean enabled) {
    thirdText.setVisibility(enabled ? View.VISIBLE : View.GONE);
  }

  @Override
  public void showLocations(List entries) {
    // Loads come back asynchronously and can arrive after the activity has gone. They are dropped
    // then, as getString needs an attached fragment.
    if (getActivity() == null || getActivity().isFinishing()) {
      return;
    }

    // Both spinners list the same locations and differ only in prompt and manual-entry label.
    fillSpinner(firstAdapter, entries, getString(R.string.first_spinner_default_start),
        getFirstDefault());
    fillSpinner(secondAdapter, entries, getString(R.string.secondary_default_start),
        getSecondDefault());
  }

  @Override
  public void hideProgress() {
    if (progressDialog != null) {
      progressDialog.dismiss();
    }
  }

  @Override
  public void setDriverEnabled(boolean enabled) {
    firstText.setVisibility(enabled ? View.VISIBLE : View.GONE);
  }

  @Override
  public void resetForm() {
    // Any open dialog is dismissed first, so at most one progress dialog is showing, and the user
    // cannot cancel it.
    if (progressDialog != null) {
      progressDialog.dismiss();
    }

    progressDialog = new ProgressDialog(getActivity(), R.style.AppAlertDialog);
    progressDialog.setMessage(getString(R.string.message_recording_team_movement));

    progressDialog.setCancelable(false);
    progressDialog.show();

  }

  @Override
  public void showTransportationModes(List entries) {
    if (getActivity() == null || getActivity().isFinishing()) {
      return;
    }

    // Same layout as fillSpinner: prompt first, then the modes, then the manual-entry label last.
    List list = new ArrayList();

    list.add(getString(R.string.select_transport_mode));

    for (Object value : entries) {
      final TransportationMode item = (TransportationMode) value;

      list.add(item.name);
    }

    list.add(getThirdDefault());

    thirdAdapter.clear();
    thirdAdapter.addAll(list);
  }

  @Override
  public void showSubmitFailed() {
    showToast(R.string.toast_record_team_movement_failed);
  }

  @Override
  public void showContacts(List values) {
    disciplineAdapter.clear();
    disciplineAdapter.addAll(values);
  }

  @Override
  public void showSubmitError() {
    showToast(R.string.record_team_movement_form_is_incomplete);
  }

  @Override
  public void showSubmitSuccess() {
    showToast(R.string.toast_team_movement_recorded_successfully);
  }

  @Override
  public void setSubmitEnabled(boolean enabled) {
    // The menu may not exist yet when the presenter calls this.
    if (saveMenuItem != null) {
      saveMenuItem.setEnabled(enabled);
    }
  }

  @Override
  public void showMovement(TeamMovement item) {
    if (getActivity() == null || getActivity().isFinishing()) {
      return;
    }

    final DateFormat format = controller.timeFormat();

    // An id above zero means an existing movement is being edited.
    titleView.setText(item.id > 0 ? R.string.title_edit_team_movement :
        R.string.title_new_team_movement);

    completedCheck.setChecked(item.hasNoPeople());
    timeRow.setVisibility(item.hasNoPeople() ? View.GONE : View.VISIBLE);

    confirmButton.setText(format.format(item.departVillageTime));

    // A count of zero or less shows an empty field rather than "0".
    durationText.setText(item.totalPeople > 0 ? Integer.toString(item.totalPeople) : "");

    noteText.setText(item.notes);

    // The spinner position is found by Discipline equality, using an instance built from the
    // movement's id and remarks.
    Discipline discipline = new Discipline(item.disciplineId, item.remarks);

    disciplineSpinner.setSelection(disciplineAdapter.getPosition(discipline));

    // The spinner lists must already be filled, because the saved values are looked up in the
    // current adapter contents.
    restoreSpinner(firstSpinner, firstAdapter, item.village, getFirstDefault(), firstText);
    restoreSpinner(secondSpinner, secondAdapter, item.destination, getSecondDefault(), secondText);
    restoreSpinner(thirdSpinner, thirdAdapter, item.transportationMode, getThirdDefault(),
        thirdText);
  }


  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    ((MainActivity) getActivity()).setScreenTitle("");

    setHasOptionsMenu(true);

    // The presenter is created here, after onCreate has read the arguments and onCreateView has
    // bound the views its callbacks touch.
    controller = new SyncPresenter(movementId, movementDate, disciplineId, shouldContinue, shouldReturn,
        this, ((MainActivity) getActivity()).getSessionController());
    controller.syncAll();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    movementId = getArguments().getLong("team_movement_id");
    movementDate = new Date(getArguments().getLong("team_movement_date"));
    disciplineId = getArguments().getLong("discipline_id");
    shouldContinue = getArguments().getBoolean("should_continue_movement");
    shouldReturn = getArguments().getBoolean("should_return_movement");

    // The adapters live with the fragment rather than its view, so a recreated view reattaches the
    // same lists.
    disciplineAdapter = new LinkSpinnerAdapter(getActivity());
    firstAdapter = new StringAdapter(getActivity());
    secondAdapter = new StringAdapter(getActivity());
    thirdAdapter = new StringAdapter(getActivity());
  }


  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.record_team_movement, menu);

    saveMenuItem = menu.findItem(R.id.action_accept_record_team_movement);

    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.record_team_movement, container, false);

    titleView = (TextView) view.findViewById(R.id.formTitle);

    TextView dateText = (TextView) view.findViewById(R.id.recordTeamMovementDateTextView);
    // Full weekday name, then month/day without leading zeros, in the device locale.
    dateText.setText(new SimpleDateFormat("EEEE, M/d", Locale.getDefault()).
        format(movementDate));

    completedCheck = (CheckBox) view.findViewById(R.id.team_movement_commplete);
    completedCheck.setOnCheckedChangeListener((button, completed) -> {
      MovementFragment.this.onCompletedChanged(button, completed);
    });

    timeRow = view.findViewById(R.id.team_movement_time_section);

    disciplineSpinner = (Spinner) view.findViewById(R.id.team_movement_discipline);
    disciplineSpinner.setAdapter(disciplineAdapter);
    disciplineSpinner.setOnItemSelectedListener(new ItemSelectedListener() {

      @Override
      public void onItemSelected(AdapterView parent, View view, int index, long id) {
        controller.setSelectedLocation((Discipline) disciplineAdapter.getItem(index));
      }
    });

    firstSpinner = (Spinner) view.findViewById(R.id.first_secondary);
    firstSpinner.setAdapter(firstAdapter);
    firstSpinner.setOnItemSelectedListener(new ItemSelectedListener() {

      @Override
      public void onItemSelected(AdapterView parent, View view, int index, long id) {
        String value = (String) firstAdapter.getItem(index);

        // The prompt row is passed on as null, and the manual-entry label goes along with the
        // value.
        if (getString(R.string.first_spinner_default_start).equals(value)) {
          value = null;
        }

        controller.setSecondaryName(value, getFirstDefault());
      }

    });

    secondSpinner = (Spinner) view.findViewById(R.id.second_secondary);
    secondSpinner.setAdapter(secondAdapter);
    secondSpinner.setOnItemSelectedListener(new ItemSelectedListener() {

      @Override
      public void onItemSelected(AdapterView parent, View view, int index, long id) {
        String value = (String) secondAdapter.getItem(index);

        if (getString(R.string.secondary_default_start).equals(value)) {
          value = null;
        }

        controller.setVehicleName(value, getSecondDefault());
      }

    });

    thirdSpinner = (Spinner) view.findViewById(R.id.teamMovementTransportMode);
    thirdSpinner.setAdapter(thirdAdapter);
    thirdSpinner.setOnItemSelectedListener(new ItemSelectedListener() {

      @Override
      public void onItemSelected(AdapterView parent, View view, int index, long id) {
        String value = (String) thirdAdapter.getItem(index);

        if (getString(R.string.select_transport_mode).equals(value)) {
          value = null;
        }

        controller.setCrewName(value, getThirdDefault());
      }

    });

    firstText = (EditText) view.findViewById(R.id.location_of_destination);
    firstText.addTextChangedListener(new SimpleTextWatcher() {

      @Override
      public void onTextChanged(String s) {
        controller.setLocation(s);
      }

    });

    secondText = (EditText) view.findViewById(R.id.detailed_location_landmark);
    secondText.addTextChangedListener(new SimpleTextWatcher() {

      @Override
      public void onTextChanged(String s) {
        controller.setTransportMode(s);
      }

    });

    durationText = (EditText) view.findViewById(R.id.odometer);
    durationText.addTextChangedListener(new SimpleTextWatcher() {

      @Override
      public void onTextChanged(String s) {
        controller.setOdometer(s);
      }

    });

    thirdText = (EditText) view.findViewById(R.id.teamMovementDriverEditText);
    thirdText.addTextChangedListener(new SimpleTextWatcher() {

      @Override
      public void onTextChanged(String s) {
        controller.setDriver(s);
      }

    });

    noteText = (EditText) view.findViewById(R.id.team_movement_notes);
    noteText.addTextChangedListener(new SimpleTextWatcher() {

      @Override
      public void onTextChanged(String s) {
        controller.setNote(s);
      }

    });

    confirmButton = (Button) view.findViewById(R.id.team_movement_time_record);
    // This button handles the time only; saving is done from the menu item.
    confirmButton.setOnClickListener(button -> MovementFragment.this.onSaveClicked(button));

    return view;
  }

  @Override
  public void onDestroyView() {
    controller.stopListening();
    // No submit result reaches this view after that, so the dialog is closed here.
    hideProgress();

    super.onDestroyView();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();

    if (R.id.action_accept_record_team_movement == itemId) {
      // The keyboard is hidden before submitting, and returning true marks the item as handled.
      KeyboardUtils.hideKeyboard(firstText);

      controller.submitMovement();

      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    KeyboardUtils.hideKeyboard(firstText);

    super.onPause();
  }


  @Override
  public void onTimeSet(TimePicker view, int hour, int minute) {
    controller.setTime(hour, minute);
  }


  @Override
  public void setLocationEnabled(boolean enabled) {
    secondText.setVisibility(enabled ? View.VISIBLE : View.GONE);
  }

  @Override
  public void showTime(int hour, int minute, boolean fullfill) {
    // The last argument is TimePickerDialog's 24-hour flag. The chosen time comes back through
    // onTimeSet.
    TimePickerDialog dialog = new TimePickerDialog(getActivity(), R.style.AppAlertDialog, this,
        hour, minute, fullfill);

    dialog.show();
  }

}
