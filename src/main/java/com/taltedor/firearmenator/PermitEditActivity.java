/*
 * Edits one permit record in a form and writes it back through PermitRepository, keeping its
 * expiry alert in step. The record is keyed by the item id that initializeId takes from the ID
 * extra or creates. onCreate wires the spinners and the date watcher, and then
 * cancelAlertIfUnsaved and populateFields read the stored record by that id. The type and alert
 * spinners show or hide the fields that depend on them, and typing a date can prompt for
 * notification consent. saveData reads the form back, validates it, saves it, and schedules or
 * cancels the record's alert when notifications are on.
 */
package com.taltedor.firearmenator;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.taltedor.firearmenator.data.MediaManager;
import com.taltedor.firearmenator.free.R;

import java.util.UUID;

import unnamed.AppLockManager;
import unnamed.HelpDialogs;
import unnamed.PermitAlerts;
import unnamed.PermitRecord;
import unnamed.PermitRecord.AlertDate;
import unnamed.PermitRecord.PermitType;
import unnamed.PermitRepository;
import unnamed.SettingsStore;
import unnamed.StateLaws;

public class PermitEditActivity extends AbstractFragmentActivity {
    /**
     * Kept as a field so populateFields can mute the prompt while it fills in a saved date.
     */
    public ExpirationDateWatcher dateWatcher;

    public class ExpirationDateWatcher implements TextWatcher {
        /**
         * When false, non-empty text still shows the alert layout but skips the notification
         * prompt.
         */
        public boolean enabled = true;

        public void setEnabled( boolean enabled ) {
            this.enabled = enabled;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Clearing the field triggers nothing; a non-empty change runs both steps while
            // enabled and only the layout step while muted.
            if ( enabled && s.length() > 0) {
                onExpirationDateTyped(PermitEditActivity.this );
            }
            if ( s.length() > 0 ) {
                onExpirationDateHasText(PermitEditActivity.this);
            }
        }
    }

    public class PermitTypeListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            // The spinner position indexes PermitType.values(), so the permit_types array must
            // list the types in enum order.
            switch (PermitType.values()[position]) {
            case Permit:
                findViewById(R.id.permit_state_or_name_label).setVisibility(View.VISIBLE);
                findViewById(R.id.permit_state_or_name).setVisibility(View.VISIBLE);
                findViewById(R.id.more_choices_state).setVisibility(View.VISIBLE);
                break;

            default:
                // Other types hide the state fields and blank the name, so saveData stores an
                // empty name for them.
                findViewById(R.id.permit_state_or_name_label).setVisibility(View.GONE);
                findViewById(R.id.permit_state_or_name).setVisibility(View.GONE);
                findViewById(R.id.more_choices_state).setVisibility(View.GONE);
                ((TextView)findViewById(R.id.permit_state_or_name)).setText("");
                break;
            }
            // The description choices are reset for the chosen type on every selection.
            PermitEditActivity.this.setArrayById(R.id.permit_description, PermitRepository.getDescriptionChoices(PermitType.values()[position]));

        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    }

    public class AlertDateListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            // The position indexes AlertDate.values(), so the alert_dates array must follow the
            // enum order.
            switch (AlertDate.values()[position]) {
            case Custom:
                findViewById(R.id.alert_custom_days).setVisibility(View.VISIBLE);
                if (getTextById(R.id.alert_custom_days).isEmpty()) {
                    // Only an empty field gets focus and the soft keyboard, after a 100 ms delay
                    // on the view's queue, so a filled-in custom value is left alone.
                    findViewById(R.id.alert_custom_days).postDelayed(this::focusCustomDays, 100);
                }
                break;

            default:
                findViewById(R.id.alert_custom_days).setVisibility(View.GONE);
                break;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }

        private void focusCustomDays() {
            findViewById(R.id.alert_custom_days).requestFocus();
            try {
                InputMethodManager imm = (InputMethodManager) PermitEditActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(findViewById(R.id.alert_custom_days), InputMethodManager.SHOW_IMPLICIT);
            } catch (Exception ex) {
                Log.e("GunSafe", "Ignoring error showing keyboard", ex);
            }
        }
    }

    @Override
    public SettingsStore.ContinueCategory getLockType() {
        return SettingsStore.ContinueCategory.PermitItem;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the session check fails this returns before any layout work.
        if (!isSessionValid()) return;

        getTheme().applyStyle(SettingsStore.getTextSize(this).getStyleResId(), true);
        setContentView(R.layout.permit_edit_view);

        if( getActionBar() != null ) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        Spinner permitType = findViewById(R.id.permit_type);
        permitType.setAdapter(ArrayAdapter.createFromResource(this, R.array.permit_types, R.layout.list_item));
        permitType.setOnItemSelectedListener(new PermitTypeListener());
        Spinner alertDate = findViewById(R.id.alert_date);
        alertDate.setAdapter(ArrayAdapter.createFromResource(this, R.array.alert_dates, R.layout.list_item));
        alertDate.setOnItemSelectedListener(new AlertDateListener());
        ((EditText)findViewById(R.id.date_acquired)).addTextChangedListener(dateWatcher = new ExpirationDateWatcher());

        setArrayById(R.id.permit_state_or_name, PermitRepository.getStateNames());

        // The id must be set before cancelAlertIfUnsaved and populateFields look it up.
        initializeId();
        cancelAlertIfUnsaved();
        populateFields();
    }

    @Override
    public String getCategory() {
        return "permits";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.permit, menu);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.action_add_picture:
            choosePhotoSource();
            return true;
        case R.id.action_done:
            // This branch only reports RESULT_OK and closes; it does not call saveData itself.
            setResult(RESULT_OK, getIntent());
            finish();
            return true;
        case R.id.action_view_state_laws:
            // Passes the current text of the state field, which is blank for types other than
            // Permit.
            StateLaws.showStateLaws(this, getTextById(R.id.permit_state_or_name));
            return true;
        case R.id.action_choose_state_to_view:
            StateLaws.chooseState(this);
            return true;
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Images are refreshed only while the lock session is live; the alert check and the help
        // dialog run either way.
        if (!AppLockManager.getInstance().isSessionExpired()) {
            refreshImages();
        }
        cancelAlertIfUnsaved();
        HelpDialogs.maybeShowEditHelp(this);
    }

    public final void cancelAlertIfUnsaved() {
        // When no stored record has this id, any alert scheduled under it is cancelled; this runs
        // at create and on every resume.
        if (PermitRepository.getInstance().getPermit(getItemId()) == null) {
            PermitAlerts.cancelAlert(this, getItemId());
        }
    }

    public final void initializeId() {
        if (getIntent().getExtras() != null) {
            setItemId((String) getIntent().getExtras().get("ID"));
        }
        // Missing extras or a null ID both lead to a fresh random id, so a new record still gets a
        // key.
        if (getItemId() == null) {
            setItemId(UUID.randomUUID().toString());
        }
    }

    @Override
    public void saveData() {
        PermitRecord permit = PermitRepository.getInstance().getPermit(getItemId());
        if (permit == null) {
            permit = new PermitRecord();
        }
        permit.setId(getItemId());
        permit.setName(getTextById(R.id.permit_state_or_name));
        permit.setDescription(getTextById(R.id.permit_description));
        permit.setExpiration(getDateMillis(R.id.date_permit_expiration_id));
        // The spinner position maps straight to the enum by ordinal.
        permit.setType(PermitType.values()[((Spinner) findViewById(R.id.permit_type)).getSelectedItemPosition()]);
        permit.setNotes( getTextById(R.id.permit_notes) );
        permit.setAlertEnabled( isCheckedById(R.id.useAlert) );
        // A preset choice stores the spinner position as is. Custom stores the typed day count
        // negated, so 14 custom days is saved as -14, and populateFields reads any negative value
        // back as Custom with 14 in the field.
        int alertDays = ((Spinner) findViewById(R.id.alert_date)).getSelectedItemPosition();
        if (alertDays == AlertDate.Custom.ordinal()) {
            if (getTextById(R.id.alert_custom_days).isEmpty()) {
                // An empty custom field is written back as 0, which saves 0 and so reloads as the
                // first preset choice, not Custom.
                setTextById(R.id.alert_custom_days, "0");
            }
            alertDays = -(getIntById(R.id.alert_custom_days).intValue());
        }
        permit.setAlertDays(alertDays);

        // A rejected entry is not saved, and its alerts are left alone.
        if (validateEntry(permit)) {
            PermitRepository.getInstance().savePermit(permit);
            // With notifications off, alerts are left as they are, whatever the record's flag
            // says.
            if (PermitAlerts.isNotificationsEnabled(this)) {
                boolean enabled = permit.isAlertEnabled();
                String id = permit.getId();
                if (enabled) {
                    PermitAlerts.scheduleAlert(this, id);
                } else {
                    PermitAlerts.cancelAlert(this, id);
                }
            }
        }
    }

    /**
     * A permit with neither description nor name is rejected if it has no notes, no expiration
     * (Long.MIN_VALUE means unset) and no images. Otherwise it is accepted, and one without
     * description or name is given the description "Unnamed <type>". This mutates the record.
     */
    public final boolean validateEntry( PermitRecord permit ) {
        if (permit.getDescription().isEmpty() && permit.getName().isEmpty()) {
            // The image check counts the files stored under the permits category for this item id.
            if (permit.getNotes().isEmpty() && permit.getExpiration() == Long.MIN_VALUE && MediaManager.getInstance().getImagePaths(getCategory(), getItemId()).length == 0) {
                return false;
            }
            permit.setDescription( "Unnamed " + permit.getType());
        }
        return true;
    }

    public final void populateFields() {
        PermitRecord permit = PermitRepository.getInstance().getPermit(getItemId());
        if (permit != null) {
            setTextById(R.id.permit_state_or_name, permit.getName() );
            // The watcher is muted only around setDateMillis, so a change that call makes to the
            // watched text skips the prompt but still shows the alert layout.
            dateWatcher.setEnabled(false);
            setDateMillis(R.id.date_permit_expiration_id, permit.getExpiration());
            dateWatcher.setEnabled(true);
            setTextById(R.id.permit_description, permit.getDescription());
            setSpinnerSelection(R.id.permit_type, permit.getType());
            setTextById(R.id.permit_notes, permit.getNotes());
            // A non-negative value indexes AlertDate directly; a negative value is a custom day
            // count.
            setSpinnerSelection(R.id.alert_date, permit.getAlertDays() >= 0 ? AlertDate.values()[permit.getAlertDays()] : AlertDate.Custom);
            setCheckedById(R.id.useAlert, permit.isAlertEnabled());
            if( permit.getAlertDays() < 0 ) {
                setTextById( R.id.alert_custom_days, String.valueOf(-permit.getAlertDays()));
            }
        } else {
            // A new record opens with focus on the state or name field.
            findViewById(R.id.permit_state_or_name).requestFocus();
        }
        refreshImages();
    }

    public static void onExpirationDateTyped( PermitEditActivity activity ) {
        activity.promptNotificationsIfNeeded();
    }

    public static void onExpirationDateHasText( PermitEditActivity activity ) {
        activity.showAlertLayoutIfEnabled();
    }

    public void onUseAlertClicked(View view) {
    }

    public final void promptNotificationsIfNeeded() {
        // The dialog appears only while notifications are off and the user has not opted out.
        if (! PermitAlerts.isNotificationsEnabled(this) && ! PermitAlerts.isRemindersDisabled(this)) {
            showNotificationDialog();
        }
    }


    public final void showNotificationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder( this );
        builder.setTitle("Enable Notifications for Expiring Permits?");
        builder.setMessage("Gun Safe can notify you when a permit or membership is about to expire. You can change these settings later in the preferences menu.  \n\nIf enabled, permit description and expiration date will be visible outside of Gun Safe.");
        // Enable also ticks this record's alert checkbox; the negative button sets the opt-out
        // that promptNotificationsIfNeeded checks.
        builder.setPositiveButton("Enable", this::onEnableNotifications);
        builder.setNeutralButton("Not Now", PermitEditActivity::onNotNowClicked );
        builder.setNegativeButton("No, don't remind me", this::onDisableReminders );
        builder.show();
    }

    private void onEnableNotifications(DialogInterface dialog, int id) {
        PermitAlerts.setNotificationsEnabled( this, true );
        showAlertLayoutIfEnabled();
        setCheckedById( R.id.useAlert, true );
    }

    private static void onNotNowClicked(DialogInterface dialog, int id) {
        // Do nothing. Other interactions will prompt again
    }

    private void onDisableReminders(DialogInterface dialog, int id) {
        PermitAlerts.setRemindersDisabled( this, true );
    }

    public final void showAlertLayoutIfEnabled() {
        // Nothing in this class hides the layout again once it is shown.
        if (PermitAlerts.isNotificationsEnabled(this)) {
            findViewById(R.id.alertLayout).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public long now() {
        return Long.MAX_VALUE;
    }

    /**
     * Selects by ordinal, so each enum and its spinner's array must keep the same order.
     */
    public void setSpinnerSelection(int id, Enum<?> value) {
        ((Spinner) findViewById(id)).setSelection(value.ordinal());
    }
}
