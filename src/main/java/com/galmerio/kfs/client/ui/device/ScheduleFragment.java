/*
 * Collects when a task should run and its retry policy as one step of a stepper wizard, then hands
 * a TaskCreateRequest to the hosting activity through the ItemActionListener callback. initViews
 * wires a radio group, a retry switch, interval and attempt fields, and date and time buttons.
 * Text watchers check each field on every edit, set the error state on its TextInputLayout, and
 * validateInputs reads those error flags into callback.setSelectionMode. The date and time dialogs
 * share the calendar field: each writes its part into it and replaces a past moment with the
 * current one. verifyStep reads calendar and whether the date and time buttons are enabled.
 */
package com.galmerio.kfs.client.ui.device;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.RadioGroup;
import android.widget.TimePicker;

import com.galmerio.kfs.R;
import com.galmerio.kfs.client.base.PermissionActivity;
import com.galmerio.kfs.client.model2.ScheduleType;
import com.galmerio.kfs.client.model.TaskCreateRequest;
import com.galmerio.kfs.client.ui.components.ItemActionListener;
import com.galmerio.kfs.log.AccessLogger;
import com.galmerio.kfs.device.DeviceInfo;
import com.galmerio.kfs.ui.components.Dialog;
import com.stepstone.stepper.VerificationError;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ScheduleFragment extends WizardStep implements View.OnClickListener {

  private Button timeButton;
  private Button dateButton;

  /**
   * Host activity, cast in initViews; both dialogs are built against it.
   */
  private PermissionActivity snapshotActivity;
  private RadioGroup scheduleRadioGroup;
  private SwitchCompat enableSwitch;

  private TextInputEditText intervalEdit;
  private TextInputEditText attemptEdit;
  /**
   * True while either input layout shows an error; recomputed only in validateInputs.
   */
  private boolean hasError = false;

  private TextInputLayout intervalLayout;
  private TextInputLayout attemptLayout;
  /**
   * Holds the chosen run date and time; both dialog OK handlers write to it and verifyStep sends
   * its millis.
   */
  private Calendar calendar;

  private android.support.v7.app.AlertDialog timePickerDialog;
  private DatePickerDialog datePickerDialog;

  /**
   * Refreshed to the current time before each past-time check, and used to seed the time picker.
   */
  private Calendar nowCalendar;

  /**
   * Set in onAttach, so it must be attached before initViews runs, because the watchers call
   * validateInputs during setup.
   */
  private ItemActionListener callback;

  @Override
  public View onCreateView(
          LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.client_layout_snapshot_schedule_fragment, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    initViews(view);
  }

  @Override
  public void onSelected() {
    // Other steps set the same selection-mode flag, so this step re-sends its own error state each
    // time it is shown.
    validateInputs();
  }

  @Override
  public void onError(VerificationError error) {

  }

  public void initViews(View view) {
    snapshotActivity = (PermissionActivity) getActivity();

    calendar = Calendar.getInstance();
    nowCalendar = Calendar.getInstance();
    scheduleRadioGroup = view.findViewById(R.id.radio_group_schedule);
    enableSwitch = view.findViewById(R.id.switch_enable);
    dateButton = view.findViewById(R.id.button_date);
    timeButton = view.findViewById(R.id.button_time);
    intervalLayout = view.findViewById(R.id.input_layout_interval);
    attemptLayout = view.findViewById(R.id.input_layout_attempt);

    intervalEdit = view.findViewById(R.id.input_edit_interval);
    intervalEdit.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

      @Override
      public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

      @Override
      public void afterTextChanged(Editable editable) {
        boolean isErrorFound = isIntervalInvalid();
        showIntervalError(isErrorFound);
        validateInputs();
      }
    });

    attemptEdit = view.findViewById(R.id.input_edit_attempt);
    attemptEdit.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

      @Override
      public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

      @Override
      public void afterTextChanged(Editable editable) {
        boolean isErrorFound = isAttemptInvalid();
        showAttemptError(isErrorFound);
        validateInputs();
      }
    });

    // Setting the defaults fires both watchers, so validation and setSelectionMode already run
    // here; 10 and 1 lie inside the accepted ranges of 5 to 59 and 1 to 10, so both layouts start
    // without errors.
    intervalEdit.setText(String.valueOf(10));
    attemptEdit.setText(String.valueOf(1));

    boolean retrieveDisabled = false;
    // When the arguments flag a device as offline, "retrieve now" is disabled and "retrieve later"
    // is preselected with the date and time buttons enabled.
    if (getArguments() != null) {
      retrieveDisabled = getArguments().getBoolean("DEVICE_OFFLINE_STATUS_EXIST");

      AppCompatRadioButton retrieveNowRadioButton = view.findViewById(R.id.rb_retrieve_now);
      retrieveNowRadioButton.setEnabled(!retrieveDisabled);
    }

    // The first choice is made before the listener is attached, so the button state is set
    // directly here.
    if (!retrieveDisabled) {
      scheduleRadioGroup.check(R.id.rb_retrieve_now);
      setDateTimeEnabled(false);
    } else {
      scheduleRadioGroup.check(R.id.rb_retrieve_later);
      setDateTimeEnabled(true);
    }
    // Keeps the buttons' enabled state matched to the chosen option; verifyStep uses that state to
    // pick the schedule type.
    scheduleRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(RadioGroup group, int buttonId) {
        switch (buttonId) {
          case R.id.rb_retrieve_now:
            setDateTimeEnabled(false);
            break;
          case R.id.rb_retrieve_later:
            setDateTimeEnabled(true);
            break;
        }
      }
    });

    // Checked before its listener is attached, so the fields keep their default enabled state at
    // start.
    enableSwitch.setChecked(true);
    enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        intervalEdit.setEnabled(b);
        intervalLayout.setHintEnabled(b);
        attemptEdit.setEnabled(b);
        attemptLayout.setHintEnabled(b);
      }
    });
    String dateFormatted;

    int year = calendar.get(Calendar.YEAR);
    int month = calendar.get(Calendar.MONTH);
    int day = calendar.get(Calendar.DAY_OF_MONTH);

    // Calendar.MONTH counts from 0, so a value of 2 is shown as 3.
    dateFormatted = day + "/" + (month + 1) + "/" + year;
    dateButton.setText(dateFormatted);

    int hour = calendar.get(Calendar.HOUR_OF_DAY);
    int minute = calendar.get(Calendar.MINUTE);

    // Numbers are not zero-padded here, so hour 9 and minute 5 show as "9:5"; after a pick the
    // button shows the padded "kk:mm" form.
    String timeFormatted = hour + ":" + minute;
    timeButton.setText(timeFormatted);

    timeButton.setOnClickListener(this);
    dateButton.setOnClickListener(this);

    // The date dialog is built first because the time dialog's OK handler reads its DatePicker.
    initDatePicker();
    initTimePicker();
  }

  public void setDateTimeEnabled(boolean enabled) {
    timeButton.setEnabled(enabled);
    dateButton.setEnabled(enabled);
  }

  @Override
  public VerificationError verifyStep() {
    // validateInputs sets selection mode to true when a field has an error, so the step fails
    // then, and also fails when no callback was attached.
    if (callback != null && !callback.isSelectionMode()) {
      TaskCreateRequest result = new TaskCreateRequest();
      // Without a dialog pick this is the moment initViews ran.
      result.setDate(calendar.getTimeInMillis());

      // Enabled date and time buttons mean "retrieve later" is selected
      if (timeButton.isEnabled() && dateButton.isEnabled()) {
        result.setTaskSchedule(ScheduleType.SCHEDULED.getCode());
      } else {
        result.setTaskSchedule(ScheduleType.IMMEDIATELY.getCode());
      }

      // Interval and attempt values are added only with retry on; an empty field leaves that value
      // unset in the request.
      result.setRetryOn(enableSwitch.isChecked());
      if (enableSwitch.isChecked()) {
        if (!intervalEdit.getText().toString().isEmpty()) {
          int minutes = Integer.parseInt(intervalEdit.getText().toString());
          result.setRetryInterval(minutes);
        }

        if (!attemptEdit.getText().toString().isEmpty()) {
          int attempts = Integer.parseInt(attemptEdit.getText().toString());
          result.setRetryTimes(attempts);
        }
      }
      callback.updateSchedule(result);

      // A null error lets the wizard move to the next step.
      return null;
    }
    return new VerificationError("error");
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    try {
      // If the host does not implement ItemActionListener, the failure is only logged and callback
      // stays null.
      callback = (ItemActionListener) context;
    } catch (Exception e) {
      AccessLogger.getInstance().logServer("onAttach Exception", e.getMessage());

    }
  }


  @Override
  public void onClick(View view) {
    switch(view.getId()) {
      case R.id.button_time:
        timePickerDialog.show();
        break;
      case R.id.button_date:
        datePickerDialog.show();
        break;
    }
  }

  private void initTimePicker() {
    // Each call builds a new dialog and replaces timePickerDialog; the picker starts at
    // nowCalendar's time.
    View timePickerLayout = getLayoutInflater().inflate(R.layout.client_layout_time_picker, null);
    final TimePicker timePicker = timePickerLayout.findViewById(R.id.timePicker);
    timePicker.setIs24HourView(true);
    DeviceInfo.setTimeToPicker(timePicker, nowCalendar);

    timePickerDialog = Dialog.createDialogForView(snapshotActivity, timePickerLayout,
            null,
            R.string.OK_BUTTON,
            R.string.CANCEL_BUTTON,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int whichButton) {
                // In SimpleDateFormat "kk" is hour of day from 1 to 24, so midnight shows as 24.
                SimpleDateFormat time = new SimpleDateFormat("kk:mm");
                // The date picker's current date is combined with the picked time, so this OK also
                // commits whatever date the date dialog holds.
                Date timeFromPicker = DeviceInfo.getDateTimeFromPickers(datePickerDialog.getDatePicker(), timePicker);
                calendar.setTime(timeFromPicker);
                nowCalendar.setTimeInMillis(System.currentTimeMillis());

                // A time in the past is replaced by the current time
                if (calendar.getTimeInMillis() < nowCalendar.getTimeInMillis()) {
                  calendar.setTimeInMillis(nowCalendar.getTimeInMillis());
                  timeFromPicker = calendar.getTime();
                  // Rebuilding seeds a fresh picker from nowCalendar, which now holds the current
                  // time, so the next open starts there.
                  initTimePicker();
                }

                timeButton.setText(time.format(timeFromPicker));

              }
            },
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int id) {
                timePickerDialog.dismiss();
              }
            });
    timePickerDialog.setCanceledOnTouchOutside(false);
  }

  private void initDatePicker() {
    // The listener does nothing; the positive button set below replaces the default one and
    // handles the result.
    datePickerDialog = new DatePickerDialog(snapshotActivity, R.style.DateTimePicker,
            new DatePickerDialog.OnDateSetListener() {
              @Override
              public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

              }
            }, calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH));
    datePickerDialog.setCanceledOnTouchOutside(false);

    datePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.CANCEL_BUTTON), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int id) {
        datePickerDialog.dismiss();
      }
    });

    datePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.OK_BUTTON), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int id) {
        SimpleDateFormat date = new SimpleDateFormat("d/M/yyyy");
        // Only the date is read here; the time already held in calendar is kept.
        Date dateFromPicker = DeviceInfo.getDateFromPicker(datePickerDialog.getDatePicker());
        int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
        int minuteOfHour = calendar.get(Calendar.MINUTE);

        calendar.setTime(dateFromPicker);
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        // For example, calendar at 14:30 and a newly picked date give that date at 14:30.
        calendar.set(Calendar.MINUTE, minuteOfHour);
        nowCalendar.setTimeInMillis(System.currentTimeMillis());
        // A date in the past is replaced by the current date
        if (calendar.getTimeInMillis() < nowCalendar.getTimeInMillis()) {
          calendar.setTimeInMillis(nowCalendar.getTimeInMillis());
          dateFromPicker = calendar.getTime();
          // Rebuilt from calendar, which now holds the current date, so the dialog reopens on
          // today.
          initDatePicker();
        }

        dateButton.setText(date.format(dateFromPicker));
      }
    });
  }

  private void showAttemptError(boolean show) {
    // The message is set only when showing; setErrorEnabled(false) hides any earlier one.
    if (show) {
      attemptLayout.setError(getString(R.string.ERROR_RETRIEVED_SNAPSHOTS_RETRY_ATTEMPT));
    }

    attemptLayout.setErrorEnabled(show);
  }

  private boolean isAttemptInvalid() {
    boolean isError = attemptEdit.getText().toString().isEmpty();

    if (!isError) {
      String attemptValueString = attemptEdit.getText().toString();
      // Text that is not empty but will not parse as an int, such as an overflowing value, counts
      // as invalid.
      int attemptValue;
      try {
        attemptValue = Integer.parseInt(attemptValueString);
      } catch (NumberFormatException e) {
        attemptValue = 0;
      }
      // Accepts 1 to 10: "0" and "11" are errors, "1" and "10" pass; text that fails to parse
      // becomes 0 and so fails.
      isError = !(attemptValue > 0 && attemptValue < 11);

    }

    return isError;
  }

  private boolean isIntervalInvalid() {
    boolean isError = intervalEdit.getText().toString().isEmpty();

    if (!isError) {
      String intervalValueString = intervalEdit.getText().toString();
      int snapshotIntervalValue;
      try {
        snapshotIntervalValue = Integer.parseInt(intervalValueString);
      } catch (NumberFormatException e) {
        snapshotIntervalValue = 0;
      }

      // Accepts 5 to 59 minutes: "4" and "60" are errors, "5" and "59" pass; text that fails to
      // parse becomes 0 and fails.
      isError = !(snapshotIntervalValue > 4 && snapshotIntervalValue < 60);
    }

    return isError;
  }

  private void showIntervalError(boolean show) {
    if (show) {
      intervalLayout.setError(getString(R.string.ERROR_RETRIEVED_SNAPSHOTS_INTERVAL_MINUTE));
    }

    intervalLayout.setErrorEnabled(show);
  }

  private void validateInputs() {
    // Reads the layouts' error flags, so showIntervalError and showAttemptError must run first, as
    // the watchers do.
    hasError = intervalLayout.isErrorEnabled() || attemptLayout.isErrorEnabled();

    callback.setSelectionMode(hasError);
  }
}
