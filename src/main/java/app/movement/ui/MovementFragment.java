/*
 * Shows the form for recording a new team movement or editing a stored one, and relays every edit
 * to a SyncPresenter. The presenter calls back through the SyncView methods here to fill lists,
 * restore a saved movement, show or hide manual-entry fields, and report progress. newInstance
 * packs the movement id, date, discipline id and the continue and return flags into arguments.
 * onCreate reads them back and makes the spinner adapters, onCreateView wires each view to a
 * controller setter, and onActivityCreated creates the controller and starts syncAll.
 * onDestroyView stops the controller listening and closes any progress dialog.
 */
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
import app.model.Location;
import app.model.TeamMovement;
import app.model.TransportationMode;
import app.nav.KeyboardUtils;
import app.widget.ItemSelectedListener;
import app.widget.SimpleTextWatcher;
import app.widget.StringAdapter;

public class MovementFragment extends Fragment implements SyncPresenter.SyncView,
    TimePickerDialog.OnTimeSetListener {


  private CheckBox completedCheck;
  private View timeRow;
  private LinkSpinnerAdapter disciplineAdapter;
  private Spinner disciplineSpinner;
  private long disciplineId;
  private StringAdapter villageAdapter;
  private EditText villageText;
  private Spinner villageSpinner;
  private EditText noteText;
  private MenuItem saveMenuItem;
  private EditText destinationText;
  private Spinner destinationSpinner;

  /**
   * Read from the arguments in onCreate; the date is rebuilt from its epoch milliseconds.
   */
  private long movementId;

  private Date movementDate;

  /**
   * Flags from newInstance that are handed to the controller unchanged; this class does not read
   * them otherwise.
   */
  private boolean shouldContinue;
  private boolean shouldReturn;

  private StringAdapter destinationAdapter;
  private ProgressDialog progressDialog;

  private EditText peopleText;

  private Button timeButton;

  private TextView titleView;
  private Spinner transportModeSpinner;
  private StringAdapter transportModeAdapter;

  private EditText transportModeText;

  /**
   * Created in onActivityCreated, so the views its callbacks write into already exist.
   */
  private SyncPresenter controller;

  /**
   * A completed movement hides the time row and clears the people text. Through its watcher,
   * that also passes the empty text to setTotalPeople.
   */
  private void onCompletedChanged(CompoundButton button, boolean completed) {
    timeRow.setVisibility(completed ? View.GONE : View.VISIBLE);

    if (completed) {
      peopleText.setText(null);
    }

    controller.setCompleted(completed);
  }

  private void onTimeClicked(View button) {
    controller.pickTime();
  }


  /**
   * movementDate must not be null, because its time in milliseconds is what gets stored. These
   * keys must match the ones onCreate reads back.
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


  /**
   * These labels mark the last, manual-entry row of each list. The same strings are passed to the
   * controller on selection and looked up when a saved value is restored.
   */
  private String getDestinationManualEntry() {
    return getString(R.string.detail_or_landmark);
  }

  private String getVillageManualEntry() {
    return getString(R.string.location_of_destination);
  }

  private String getTransportModeManualEntry() {
    return getString(R.string.optional_driver);
  }


  private void showToast(int resourceId) {
    Toast.makeText(getActivity(), resourceId, Toast.LENGTH_SHORT).show();
  }


  /**
   * Rebuilds a spinner's list as the prompt, then each Location's name in order, then the
   * manual-entry label. With locations A and B the list is prompt, A, B, manual, so index 0 is
   * always the prompt and the last index is always manual entry.
   */
  private void fillSpinner(StringAdapter adapter, List values, String defaultValueListEntry,
                           String manualEntryListEntry) {

    List entries = new ArrayList();

    entries.add(defaultValueListEntry);

    for (Object value : values) {
      Location item   = (Location)value;

      entries.add(item.name);
    }

    entries.add(manualEntryListEntry);

    adapter.clear();
    adapter.addAll(entries);
  }


  /**
   * Selects the saved value's position. The check on getSelectedItemPosition catches a value
   * missing from the list (getPosition returns -1) as well as one matching the prompt at index 0.
   * In that case the manual-entry row is selected and the value goes into its text field; for
   * example, a village that is not among the loaded locations shows up as manual text.
   */
  private void restoreSpinner(Spinner spinner, ArrayAdapter adapter, String value,
                              String manualEntryListEntry, EditText text) {

    spinner.setSelection(adapter.getPosition(value));

    if (value != null && spinner.getSelectedItemPosition() < 1) {
      spinner.setSelection(adapter.getPosition(manualEntryListEntry));

      text.setText(value);
    }
  }


  /**
   * GONE rather than INVISIBLE, so a hidden field takes no room in the form.
   */
  @Override
  public void setTransportationModeTextShown(boolean shown) {
    transportModeText.setVisibility(shown ? View.VISIBLE : View.GONE);
  }

  @Override
  public void showLocations(List entries) {
    // Loads come back asynchronously and can arrive after the activity has gone. They are dropped
    // then, as getString needs an attached fragment.
    if (getActivity() == null || getActivity().isFinishing()) {
      return;
    }

    // Both spinners list the same locations, each with its own prompt and manual-entry label.
    fillSpinner(villageAdapter, entries, getString(R.string.first_spinner_default_start),
        getVillageManualEntry());
    fillSpinner(destinationAdapter, entries, getString(R.string.secondary_default_start),
        getDestinationManualEntry());
  }

  @Override
  public void hideProgress() {
    if (progressDialog != null) {
      progressDialog.dismiss();
    }
  }

  @Override
  public void setVillageTextShown(boolean shown) {
    villageText.setVisibility(shown ? View.VISIBLE : View.GONE);
  }

  /**
   * Any earlier dialog is closed first, so at most one is showing. It cannot be cancelled, so it
   * stays until hideProgress runs, either from the controller or from onDestroyView.
   */
  @Override
  public void showProgress() {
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

    // Same shape as fillSpinner: the prompt first, then the mode names, then the manual-entry
    // label last.
    List list = new ArrayList();

    list.add(getString(R.string.select_transport_mode));

    for (Object value : entries) {
      final TransportationMode item = (TransportationMode) value;

      list.add(item.name);
    }

    list.add(getTransportModeManualEntry());

    transportModeAdapter.clear();
    transportModeAdapter.addAll(list);
  }

  @Override
  public void showSubmitFailed() {
    showToast(R.string.toast_record_team_movement_failed);
  }

  /**
   * The list holds Discipline objects; the discipline spinner's listener casts its items back to
   * Discipline.
   */
  @Override
  public void showDisciplines(List disciplines) {
    disciplineAdapter.clear();
    disciplineAdapter.addAll(disciplines);
  }

  @Override
  public void showSubmitError() {
    showToast(R.string.record_team_movement_form_is_incomplete);
  }

  @Override
  public void showSubmitSuccess() {
    showToast(R.string.toast_team_movement_recorded_successfully);
  }

  /**
   * The menu item exists only after onCreateOptionsMenu, which may run after the controller first
   * calls this. Until then the call has no effect.
   */
  @Override
  public void setSubmitEnabled(boolean enabled) {
    if (saveMenuItem != null) {
      saveMenuItem.setEnabled(enabled);
    }
  }

  /**
   * The spinners can only be restored if their adapters are already filled, because positions are
   * looked up in those adapters.
   */
  @Override
  public void showMovement(TeamMovement item) {
    if (getActivity() == null || getActivity().isFinishing()) {
      return;
    }

    final DateFormat format = controller.timeFormat();

    // An id above zero means a stored movement and gets the edit title; zero or less gets the
    // new-movement title.
    titleView.setText(item.id > 0 ? R.string.title_edit_team_movement :
        R.string.title_new_team_movement);

    // setChecked fires the completed listener when the state changes, which calls setCompleted and
    // may clear the people text. The people text is set afterwards, so its final value comes from
    // the movement.
    completedCheck.setChecked(item.hasNoPeople());
    timeRow.setVisibility(item.hasNoPeople() ? View.GONE : View.VISIBLE);

    timeButton.setText(format.format(item.departVillageTime));

    // Zero or fewer people shows an empty field rather than 0. The field's watcher passes the new
    // text on to setTotalPeople.
    peopleText.setText(item.totalPeople > 0 ? Integer.toString(item.totalPeople) : "");

    noteText.setText(item.notes);

    // The spinner position is found by Discipline equality, using an instance built from the
    // movement's discipline id and name.
    Discipline discipline = new Discipline(item.disciplineId, item.disciplineName);

    disciplineSpinner.setSelection(disciplineAdapter.getPosition(discipline));

    restoreSpinner(villageSpinner, villageAdapter, item.village, getVillageManualEntry(),
        villageText);
    restoreSpinner(destinationSpinner, destinationAdapter, item.destination,
        getDestinationManualEntry(), destinationText);
    restoreSpinner(transportModeSpinner, transportModeAdapter, item.transportationMode,
        getTransportModeManualEntry(), transportModeText);
  }


  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    ((MainActivity) getActivity()).setScreenTitle("");

    setHasOptionsMenu(true);

    // The host must be MainActivity, because its session controller goes to the presenter. syncAll
    // starts loading right away.
    controller = new SyncPresenter(movementId, movementDate, disciplineId, shouldContinue, shouldReturn,
        this, ((MainActivity) getActivity()).getSessionController());
    controller.syncAll();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The arguments must have been set through newInstance; a missing key reads as 0 or false.
    movementId = getArguments().getLong("team_movement_id");
    movementDate = new Date(getArguments().getLong("team_movement_date"));
    disciplineId = getArguments().getLong("discipline_id");
    shouldContinue = getArguments().getBoolean("should_continue_movement");
    shouldReturn = getArguments().getBoolean("should_return_movement");

    // The adapters are made here rather than in onCreateView, so they keep their entries when the
    // view is rebuilt; onCreateView only attaches them.
    disciplineAdapter = new LinkSpinnerAdapter(getActivity());
    villageAdapter = new StringAdapter(getActivity());
    destinationAdapter = new StringAdapter(getActivity());
    transportModeAdapter = new StringAdapter(getActivity());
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

    titleView = view.findViewById(R.id.formTitle);

    TextView dateText = view.findViewById(R.id.recordTeamMovementDateTextView);
    // Full weekday name followed by month and day as M/d, in the device locale.
    dateText.setText(new SimpleDateFormat("EEEE, M/d", Locale.getDefault()).
        format(movementDate));

    completedCheck = view.findViewById(R.id.team_movement_commplete);
    completedCheck.setOnCheckedChangeListener((button, completed) -> {
      MovementFragment.this.onCompletedChanged(button, completed);
    });

    timeRow = view.findViewById(R.id.team_movement_time_section);

    disciplineSpinner = view.findViewById(R.id.team_movement_discipline);
    disciplineSpinner.setAdapter(disciplineAdapter);
    disciplineSpinner.setOnItemSelectedListener(new ItemSelectedListener() {

      @Override
      public void onItemSelected(AdapterView parent, View view, int index, long id) {
        // Passes the Discipline at that position, as supplied by showDisciplines.
        controller.setDiscipline((Discipline) disciplineAdapter.getItem(index));
      }
    });

    villageSpinner = view.findViewById(R.id.first_secondary);
    villageSpinner.setAdapter(villageAdapter);
    villageSpinner.setOnItemSelectedListener(new ItemSelectedListener() {

      @Override
      public void onItemSelected(AdapterView parent, View view, int index, long id) {
        // The prompt row becomes null, meaning no village is chosen. Any other row, including the
        // manual-entry row, goes to the controller as text together with the manual-entry label.
        String value = villageAdapter.getItem(index);

        if (getString(R.string.first_spinner_default_start).equals(value)) {
          value = null;
        }

        controller.setVillage(value, getVillageManualEntry());
      }

    });

    destinationSpinner = view.findViewById(R.id.second_secondary);
    destinationSpinner.setAdapter(destinationAdapter);
    destinationSpinner.setOnItemSelectedListener(new ItemSelectedListener() {

      @Override
      public void onItemSelected(AdapterView parent, View view, int index, long id) {
        // Same mapping as the village spinner, using the destination prompt and label.
        String value = destinationAdapter.getItem(index);

        if (getString(R.string.secondary_default_start).equals(value)) {
          value = null;
        }

        controller.setDestination(value, getDestinationManualEntry());
      }

    });

    transportModeSpinner = view.findViewById(R.id.teamMovementTransportMode);
    transportModeSpinner.setAdapter(transportModeAdapter);
    transportModeSpinner.setOnItemSelectedListener(new ItemSelectedListener() {

      @Override
      public void onItemSelected(AdapterView parent, View view, int index, long id) {
        // Same mapping again, using the transport-mode prompt and label.
        String value = transportModeAdapter.getItem(index);

        if (getString(R.string.select_transport_mode).equals(value)) {
          value = null;
        }

        controller.setTransportationMode(value, getTransportModeManualEntry());
      }

    });

    villageText = view.findViewById(R.id.location_of_destination);
    villageText.addTextChangedListener(new SimpleTextWatcher() {

      @Override
      public void onTextChanged(String s) {
        // Each edit of the manual village field goes straight to the controller; the field's
        // visibility is set only through setVillageTextShown.
        controller.setManualVillage(s);
      }

    });

    destinationText = view.findViewById(R.id.detailed_location_landmark);
    destinationText.addTextChangedListener(new SimpleTextWatcher() {

      @Override
      public void onTextChanged(String s) {
        controller.setManualDestination(s);
      }

    });

    peopleText = view.findViewById(R.id.odometer);
    peopleText.addTextChangedListener(new SimpleTextWatcher() {

      @Override
      public void onTextChanged(String s) {
        // Also fires when onCompletedChanged or showMovement sets the text, so the controller sees
        // those changes too.
        controller.setTotalPeople(s);
      }

    });

    transportModeText = view.findViewById(R.id.teamMovementDriverEditText);
    transportModeText.addTextChangedListener(new SimpleTextWatcher() {

      @Override
      public void onTextChanged(String s) {
        controller.setManualTransportationMode(s);
      }

    });

    noteText = view.findViewById(R.id.team_movement_notes);
    noteText.addTextChangedListener(new SimpleTextWatcher() {

      @Override
      public void onTextChanged(String s) {
        controller.setNote(s);
      }

    });

    timeButton = view.findViewById(R.id.team_movement_time_record);
    timeButton.setOnClickListener(button -> MovementFragment.this.onTimeClicked(button));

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
    // Save hides the keyboard, hands the submit to the controller, and consumes the menu event.
    if (R.id.action_accept_record_team_movement == item.getItemId()) {
      KeyboardUtils.hideKeyboard(villageText);

      controller.submitMovement();

      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    // Hides the keyboard when the screen is left, using the village field as the anchor view.
    KeyboardUtils.hideKeyboard(villageText);

    super.onPause();
  }


  @Override
  public void onTimeSet(TimePicker view, int hour, int minute) {
    // Reached from the dialog opened in showTimePicker, because this fragment is that dialog's
    // listener.
    controller.setTime(hour, minute);
  }


  @Override
  public void setDestinationTextShown(boolean shown) {
    destinationText.setVisibility(shown ? View.VISIBLE : View.GONE);
  }

  @Override
  public void showTimePicker(int hour, int minute, boolean is24Hour) {
    // The dialog is not kept; its result comes back only through onTimeSet.
    new TimePickerDialog(getActivity(), R.style.AppAlertDialog, this, hour, minute, is24Hour)
        .show();
  }

}
