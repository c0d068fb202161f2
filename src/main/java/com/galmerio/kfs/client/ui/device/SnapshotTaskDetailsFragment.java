/*
 * Wizard step that collects a snapshot task's name, an optional description and a notifications
 * switch. The name is checked on every edit and when the field loses focus; notifyListener then
 * derives hasError from nameLayout.isErrorEnabled() and passes it to listener.setSelectionMode. When the
 * stepper calls verifyStep, a non-empty name produces a TaskCreateRequest that is handed to
 * listener.updateTaskDetails, and no error is returned. An empty name shows the error and returns a
 * VerificationError. The host activity is expected to implement ItemActionListener, which onAttach
 * picks up.
 */
package com.galmerio.kfs.client.ui.device;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galmerio.kfs.R;
import com.galmerio.kfs.client.model.TaskCreateRequest;
import com.galmerio.kfs.client.ui.components.ItemActionListener;
import com.galmerio.kfs.log.AccessLogger;
import com.stepstone.stepper.VerificationError;

public class SnapshotTaskDetailsFragment extends WizardStep implements View.OnFocusChangeListener {

    private TextInputLayout nameLayout;
    private TextInputEditText nameInput;
    private TextInputEditText descriptionInput;
    /**
     * Host activity cast in onAttach; it stays null when the cast fails.
     */
    private ItemActionListener listener;
    /**
     * Recomputed from nameLayout.isErrorEnabled() on every notifyListener call.
     */
    private boolean hasError = false;
    private SwitchCompat notificationsSwitch;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.client_layout_snapshot_task_details,
                container, false);
        return view;
    }

    @Override
    public void onError(VerificationError error) {

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupViews(view);
    }

    public void setupViews(View view) {
        nameLayout = (TextInputLayout) view.findViewById(R.id.input_layout_task_name);
        nameInput = (TextInputEditText) view.findViewById(R.id.input_task_name);
        nameInput.setOnFocusChangeListener(this);
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The whole field text is checked, not just the change, so deleting the last
                // character shows the error at once.
                boolean isEmpty = nameInput.getText().toString().isEmpty();
                showNameError(isEmpty);
                notifyListener();
            }
        });
        descriptionInput = (TextInputEditText) view.findViewById(R.id.input_task_desc);
        notificationsSwitch = (SwitchCompat) view.findViewById(R.id.switch_notifications);

    }

    private void showNameError(boolean hasError) {
        // The message is set only when hasError is true; passing false just disables the error,
        // which also hides it.
        if (hasError) {
            nameLayout.setError(getString(R.string.ERROR_RETRIEVED_SNAPSHOT_TASK_NAME));
        }
        nameLayout.setErrorEnabled(hasError);
    }

    private void notifyListener() {
        if (nameLayout.isErrorEnabled()) {
            hasError = true;
        } else {
            hasError = false;
        }
        // The host receives the flag on every check, including when the error clears.
        listener.setSelectionMode(hasError);
    }

    @Override
    public VerificationError verifyStep() {
        // A new request is built on each verification, so earlier attempts leave nothing behind.
        TaskCreateRequest taskCreateRequest = new TaskCreateRequest();
        if (!nameInput.getText().toString().isEmpty()) {
            taskCreateRequest.setTaskName(nameInput.getText().toString());
            // An empty description is left unset rather than sent as an empty string.
            if (!descriptionInput.getText().toString().isEmpty()) {
                taskCreateRequest.setDescription(descriptionInput.getText().toString());
            }
            taskCreateRequest.setNotificationOn(notificationsSwitch.isChecked());
            // The host receives the request before the stepper moves on; returning null tells the
            // stepper that the step is valid.
            listener.updateTaskDetails(taskCreateRequest);
            return null;
        } else {
            showNameError(true);
        }
        // Reached only when the name is empty; the same error text is shown on the field and
        // carried by the VerificationError.
        return new VerificationError(getString(R.string.ERROR_RETRIEVED_SNAPSHOT_TASK_NAME));
    }

    @Override
    public void onSelected() {
        // Re-sends the current validity to the host without checking the text again.
        notifyListener();
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        try {
            // A host that is not an ItemActionListener is only logged.
            listener = (ItemActionListener) context;
        } catch (Exception e) {
            AccessLogger.getInstance().logServer("onAttach Exception: " + e.getMessage(), "ERROR: ");
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v.getId() == R.id.input_task_name) {
            // The name is checked only when the field loses focus, so an empty field the user
            // never typed in is flagged once they move on.
            if (!hasFocus) {
                boolean isEmpty = nameInput.getText().toString().isEmpty();
                showNameError(isEmpty);
                notifyListener();
            }
        }
    }
}
