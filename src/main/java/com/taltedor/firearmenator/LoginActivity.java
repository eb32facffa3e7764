/*
 * Runs the login screen that unlocks the encrypted safe database and then opens MainActivity.
 * onResume looks at the stored files and picks one of three paths: auto-open, the create-safe
 * dialog, or waiting for input. A password can come from the field through openSafe, from
 * tryAutoOpen, or from FingerprintAuthCallback, and every path ends in attemptLogin. attemptLogin
 * opens the database on a worker thread. RekeyTask runs before it when needsLockDbBuild is set,
 * and CipherUpgradeTask runs after it when needsUpgrade is set. The loggingIn flag is written from
 * both threads and drives updateLoginState, which fades the field and swaps the Open and Create
 * menu items.
 */
package com.taltedor.firearmenator;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.taltedor.firearmenator.drive.ImportDatabaseFromDriveHelper;
import com.taltedor.firearmenator.free.R;

import net.sqlcipher.database.SQLiteDatabase;

import unnamed.AppLockManager;
import unnamed.BaseFingerprintCallback;
import unnamed.DatabaseHelper;
import unnamed.DatabaseImporter;
import unnamed.DiagnosticsHelper;
import unnamed.FingerprintUtils;
import unnamed.GunRepository;
import unnamed.HelpDialogs;
import unnamed.LibraryInitializer;
import unnamed.PasswordCodec;
import unnamed.SafeManager;
import unnamed.SettingsStore;

public class LoginActivity extends Activity
{
    /**
     * Fingerprint listener registered by onResume through FingerprintUtils.startListening. On
     * success it decodes the stored encoded password and logs in with it, so the user does not
     * type anything.
     */
    @TargetApi(23)
    public class FingerprintAuthCallback extends BaseFingerprintCallback {

        public FingerprintAuthCallback(Context ctx) { super(ctx); }

        @Override
        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
            result.getCryptoObject();
            // The encoded password is read from SettingsStore.getEncodedPassword. onResume writes
            // an empty string there when fingerprint support goes away, so an empty or null value
            // means there is nothing to decode. In that case the success toast is not shown.
            String encodedPassword = SettingsStore.getEncodedPassword(LoginActivity.this);
            if(encodedPassword == null||encodedPassword.length()<=0) {
                Toast.makeText(LoginActivity.this, "Unable to determine password.", Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(LoginActivity.this, "Successful Fingerprint Authentication", Toast.LENGTH_LONG).show();
            // The decoded value goes straight to attemptLogin, so this path skips
            // DiagnosticsHelper and the suffix that openSafe appends.
            String password = PasswordCodec.decodePassword(encodedPassword, LoginActivity.this);

            attemptLogin(password);
        }
    }

    /**
     * Password input. onCreate hides it until updateLoginState knows whether a safe exists.
     */
    public EditText passwordField;
    /**
     * Create-safe dialog currently on screen. It is kept so that onPause and onResume can dismiss
     * it before a new one is shown.
     */
    public AlertDialog dialog;
    /**
     * Options menu captured in onCreateOptionsMenu. It is null before that, so updateLoginState
     * only edits items once the menu exists.
     */
    public Menu menu;
    /**
     * True while a login is in progress: from attemptLogin until the worker thread ends or a task
     * fails. updateLoginState reads it to disable and fade the field and hide Open, and onResume
     * reads it to avoid opening MainActivity twice.
     */
    public boolean loggingIn;
    /**
     * Set in onResume when a database exists but its lock database does not. While it is set,
     * attemptLogin runs RekeyTask first and onResume skips auto-open. Only a successful rekey
     * clears it.
     */
    public boolean needsLockDbBuild;
    /**
     * Set in onResume from SafeManager.needsCipherUpgrade. A successful login then runs
     * CipherUpgradeTask before MainActivity opens, and only that task's success clears it.
     */
    public boolean needsUpgrade;
    /**
     * Set when the user turns on the fingerprint menu item. openMainActivity then adds
     * ENABLE_FINGERPRINT to the intent, because per the warning text fingerprint use is enabled
     * only through a password login.
     */
    public boolean fingerprintEnabled;

    /**
     * Keeps TYPE_CLASS_TEXT and switches only the variation flag between visible and masked
     * password. Both the toggle button and the menu checkbox call it.
     */
    public void setPasswordVisible(boolean visible)
    {
        EditText pwEditText = (EditText) findViewById(R.id.password);
        pwEditText.setInputType(InputType.TYPE_CLASS_TEXT
                | (visible
                ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                : InputType.TYPE_TEXT_VARIATION_PASSWORD));
    }

    /**
     * Started on the UI thread after a successful login when needsUpgrade is set. It shows a
     * spinner that cannot be cancelled and runs a query in the background. Only if the query
     * succeeds does it record the upgrade and start the given thread, which opens MainActivity.
     */
    public class CipherUpgradeTask extends AsyncTask<String, String, Boolean>
    {
        public ProgressDialog progressDialog;
        public Thread thread;

        public CipherUpgradeTask(Thread thread)
        {
            this.thread = thread;
        }

        @Override
        public void onPreExecute()
        {
            super.onPreExecute();

            progressDialog = new ProgressDialog(LoginActivity.this);
            progressDialog.setTitle("Setting up Gun Safe encryption");
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Gun Safe will open shortly...");
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }

        @Override
        public Boolean doInBackground(String... forUpgrade)
        {
            // The lookup result is discarded; the call matters only for whether it throws. Any
            // exception counts as a failed upgrade.
            try
            {
                //force a query against the database
                GunRepository.getInstance().findById("GARBAGE");
            }
            catch(Exception ex)
            {
                Log.e("GunSafe", ex.getMessage(), ex);
                return false;
            }
            return true;
        }

        @Override
        public void onProgressUpdate(String... updates)
        {
            progressDialog.setMessage(updates[0]);
        }

        @Override
        public void onPostExecute(Boolean success)
        {
            // The dialog is dismissed on both outcomes, before the result is acted on.
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            if(success)
            {
                needsUpgrade = false;

                // Both markers are written only on success, so a failed run leaves them unset.
                SafeManager.markCipherUpgraded(LoginActivity.this);

                SafeManager.markDatabaseUpgraded(LoginActivity.this);
                // The thread was built but not started in attemptLogin. Starting it here means
                // MainActivity opens only after the upgrade finished.
                thread.start();
            }
            else
            {
                Toast.makeText(LoginActivity.this, "Failed To Upgrade Cipher", Toast.LENGTH_LONG).show();
                // The login thread never started, so loggingIn is reset here.
                loggingIn = false;
                updateLoginState();
            }
        }
    }

    public class RekeyTask extends AsyncTask<String, String, Boolean>
    {
        public ProgressDialog progressDialog;
        public String password;
        public Thread thread;

        public RekeyTask(String password, Thread thread)
        {
            this.password = password;
            this.thread = thread;
        }

        @Override
        public void onPreExecute()
        {
            super.onPreExecute();

            progressDialog = new ProgressDialog(LoginActivity.this);
            progressDialog.setTitle("Upgrading Database to New Standard");
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Please be patient for this one time operation to be complete");
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }

        @Override
        public Boolean doInBackground(String... forRekey)
        {
            try
            {
                // Any exception from here to close, including a failure to open the database with
                // this password, makes the task return false.
                SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase(password);
                db.beginTransaction();
                db.rawExecSQL("PRAGMA rekey = '"
                        +LibraryInitializer.getInstance().deriveNewKey(password)
                        + "'");
                db.setTransactionSuccessful();
                db.endTransaction();
                db.close();
            }
            catch (Exception ex)
            {
                Log.e("GunSafe", "Failure during rekey process: " + ex.getMessage(), ex);
                return false;
            }
            return true;
        }

        @Override
        public void onProgressUpdate(String... updates)
        {
            progressDialog.setMessage(updates[0]);
        }

        @Override
        public void onPostExecute(Boolean success)
        {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            // The login thread starts only after the rekey has finished and the database is
            // closed, so the two never touch the database at the same time.
            if(success)
            {
                needsLockDbBuild = false;
                thread.start();
            }
            else
            {
                Toast.makeText(LoginActivity.this, "Incorrect Password", Toast.LENGTH_LONG).show();
                loggingIn = false;
                updateLoginState();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        this.setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        this.getTheme().applyStyle(SettingsStore.getTextSize(this).getStyleId(), true);
        // SQLCipher's native libraries must be loaded before any database is opened, which
        // onResume and attemptLogin do.
        SQLiteDatabase.loadLibs(this.getApplicationContext());

        setContentView(R.layout.login);

        passwordField = (EditText) findViewById(R.id.password);

        //disable field until we know if we're creating or not..
        passwordField.setVisibility(View.GONE);
        passwordField.setImeActionLabel(getString(R.string.action_open),
                KeyEvent.KEYCODE_ENTER);

        // Every editor action, Enter included, calls openSafe, and returning true consumes the
        // event.
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent)
            {
                openSafe();
                return true;
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.login, menu);
        this.menu = menu;
        updateLoginState();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_open:
                openSafe();
                return true;
            case R.id.action_show_hint:
                showHint();
                return true;
            case R.id.action_forgot_password:
                SafeManager.showForgotPasswordHelp(this);
                return true;
            case R.id.action_import:
                openImportActivity();
                return true;
            case R.id.action_display_password:
                // The checkable item is flipped by hand, and its new state sets the masking.
                item.setChecked(!item.isChecked());
                setPasswordVisible(item.isChecked());
                return true;
            // Id 42 belongs to the "Create New Safe" item that updateLoginState adds when no
            // database exists.
            case 42:
                dialog = SafeManager.showCreateSafeDialog(this);
                return true;
            case R.id.menu_help:
                HelpDialogs.showHelpDialog(this);
                return true;
            case R.id.menu_about:
                Intent aboutIntent = new Intent(this, AboutActivity.class);
                startActivity(aboutIntent);
                return true;
            case R.id.action_import_from_drive:
                openDriveImport();
                return true;
            case R.id.action_use_fingerprint:
                // The check state comes from the stored setting through onPrepareOptionsMenu.
                // Turning it on only sets fingerprintEnabled and shows the warning. Turning it off
                // clears the key and the setting at once.
                if(!item.isChecked()) {
                    fingerprintEnabled = true;
                    showFingerprintWarning();
                }else {
                    fingerprintEnabled = false;
                    FingerprintUtils.clearFingerprintKey(LoginActivity.this);
                    SettingsStore.setFingerprintLogin(this, false);
                    updatePasswordHint();
                    Toast.makeText(this, "Fingerprint access is now disabled.", Toast.LENGTH_LONG).show();
                }
                return true;


        }

        // Ids not matched above also return true, so they never reach super.
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();

        if(dialog != null && dialog.isShowing())
        {
            dialog.dismiss();
            dialog = null;
        }

        AppLockManager.markActive();

        if(SettingsStore.isFingerprintLoginEnabled(this))
            FingerprintUtils.stopListening(LoginActivity.this);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        boolean fpthere = FingerprintUtils.isFingerprintAvailable(this, false);
        MenuItem item = menu.findItem(R.id.action_use_fingerprint);
        item.setVisible(fpthere);
        if (fpthere) {
            MenuItem fpitem = menu.findItem(R.id.action_use_fingerprint);
            fpitem.setChecked(SettingsStore.isFingerprintLoginEnabled(this));
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        AppLockManager.getInstance().closeDatabases(this);
        if(AppLockManager.getInstance().hasHintFiles(this)) {
            AppLockManager.getInstance().migrateHintFiles(this);
        }
        if(AppLockManager.getInstance().hasLegacyFiles(this)) {
            AppLockManager.getInstance().upgradeCipherSuite(this);
        }
        this.getTheme().applyStyle(SettingsStore.getTextSize(this).getStyleId(), true);

        // The field is cleared on every resume, so a typed password is gone when the user comes
        // back to this screen.
        passwordField.setText("");
        updatePasswordHint();

        // These checks only ever set the flags to true; the two tasks are what clear them.
        if(SafeManager.hasDatabase(this) && !SafeManager.hasLockDatabase(this))
        {
            Log.i("GunSafe", "Need to build a Lock DB!");
            needsLockDbBuild = true;
        }

        if(SafeManager.needsCipherUpgrade(this))
        {
            Log.i("GunSafe", "Need to Upgrade DB to latest standard.");
            needsUpgrade = true;
        }

        //prompt for create or attempt auto login if we have config.
        if(!needsLockDbBuild && !AppLockManager.getInstance().consumePendingLogout() && SafeManager.hasDatabase(this))
        {
            tryAutoOpen();
        }
        else if(!SafeManager.hasDatabase(this))
        {
            //If there is no database, show the dialog to create a new safe
            if (dialog != null && dialog.isShowing())
            {
                dialog.dismiss();
            }
            dialog = SafeManager.showCreateSafeDialog(this);
        }

        updateLoginState();

        // With a valid session and a GO_TO_ACTIVITY target, the main screen opens without a
        // password. openMainActivity removes the extra, so this happens once per intent; a login
        // already under way (the auto-open) opens it itself.
        if(!loggingIn && AppLockManager.getInstance().checkSessionValid(this)
                && getIntent().getExtras() != null
                && getIntent().getExtras().containsKey("GO_TO_ACTIVITY"))
        {
            openMainActivity();
        }

        // Listening starts only when the setting is on and a fingerprint is currently available.
        if(SettingsStore.isFingerprintLoginEnabled(this)) {
            if(FingerprintUtils.isFingerprintAvailable(this, false)) {
                FingerprintUtils.startListening(LoginActivity.this, new LoginActivity.FingerprintAuthCallback(LoginActivity.this));
            }else {
                // The setting, the SettingsStore.setPasswordIv value and the encoded
                // password are all cleared together, leaving nothing for a later fingerprint
                // success to decode.
                SettingsStore.setFingerprintLogin(LoginActivity.this, false);
                SettingsStore.setPasswordIv(LoginActivity.this, null);
                SettingsStore.setEncodedPassword(LoginActivity.this, "");
                Toast.makeText(this, "Device does not support fingerprint capability currently. Disabling in app.", Toast.LENGTH_LONG).show();
            }
        }
    }

    public void onShowPasswordClicked(View view)
    {
        ToggleButton toggle = (ToggleButton) view;
        setPasswordVisible(toggle.isChecked());
    }

    /**
     * Sets loggingIn and refreshes the UI, then builds the worker thread. The thread opens the
     * database. On success it stores the password and hint, then either opens MainActivity or
     * hands off to CipherUpgradeTask. On failure it shows the error on the UI thread.
     */
    public final void attemptLogin(final String password) {
        loggingIn = true;
        updateLoginState();

        //need to specify a background thread here
        Thread thread = new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    // Called on the worker thread with the application context, so the database
                    // open stays off the UI thread.
                    final AppLockManager.OpenResult result =AppLockManager.getInstance().tryOpenDatabase(LoginActivity.this.getApplicationContext(), password);
                    if (result.success)
                    {
                        // The password and hint are stored before MainActivity opens, on both the
                        // upgrade and the direct path.
                        LibraryInitializer.getInstance().storePassword(password);
                        String hint = AppLockManager.getInstance().migrateLegacyPassword(LoginActivity.this);
                        LibraryInitializer.getInstance().storeHint(hint);
                        if (!needsUpgrade)
                        {
                            // Called from the worker thread; openMainActivity only builds an
                            // intent and starts the activity.
                            openMainActivity();
                        }
                        else
                        {
                            //this is the thread to run after the db is ready and upgraded
                            final Thread afterUpgradeThread = new Thread(new Runnable()
                            {
                                public void run()
                                {
                                    openMainActivity();
                                }
                            });

                            // An AsyncTask has to be executed from the main thread, so the task is
                            // posted there.
                            LoginActivity.this.runOnUiThread(new Runnable()
                            {
                                public void run()
                                {
                                    new CipherUpgradeTask(afterUpgradeThread).execute();
                                }
                            });
                        }
                    }
                    else
                    {
                        //need to return to UI thread to finish this
                        LoginActivity.this.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                Toast toast = Toast.makeText(
                                        getApplicationContext(),
                                        result.errorMessage, Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                                // Clear the text box and refresh the login state; this may run
                                // before the worker's finally, so loggingIn is reset here too.
                                passwordField.setText("");
                                loggingIn = false;
                                updateLoginState();
                            }
                        });
                    }
                }
                finally
                {
                    //always reset loggingIn
                    loggingIn = false;
                }
            }
        });

        // The check happens at call time. With a lock database pending, RekeyTask starts the
        // thread only after a successful rekey; otherwise the thread starts now.
        if(needsLockDbBuild)
        {
            new RekeyTask(password, thread).execute();
        }
        else
        {
            thread.start();
        }
    }

    public final void openSafe()
    {
        DiagnosticsHelper.handleDebugCommand(passwordField.getText().toString(), this);

        String password = passwordField.getText().toString() + AppLockManager.getInstance().migrateLegacyPassword(this);

        attemptLogin(password);
    }

    /* Request code for auto import */
    private static final int IMPORT_REQUEST_CODE = 4445;

    private static final int SELECT_GUNSAFE_LITE_REQUEST_CODE = 444;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        //ignore cancelled results
        if (resultCode != Activity.RESULT_OK)
        {
            return;
        }
        else
        {
            if (requestCode == SELECT_GUNSAFE_LITE_REQUEST_CODE)
            {
                Toast.makeText(this, "Opened Gun Safe Lite for you", Toast.LENGTH_LONG).show();
            }
            else if (requestCode == IMPORT_REQUEST_CODE)
            {
                Uri uri = data.getData();
                DatabaseImporter.importDatabase(this, uri, true, true);
            }
        }
    }

    public void openMainActivity()
    {
        Intent mainIntent = new Intent(this, MainActivity.class);
        mainIntent.putExtra("FIRST_TIME_MARKER", "FIRST_TIME_MARKER");
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("GO_TO_ACTIVITY"))
        {
            if ("PERMIT".equalsIgnoreCase(getIntent().getExtras().getString("GO_TO_ACTIVITY")))
            {
                mainIntent.putExtra("ID", getIntent().getExtras().getString("ID"));
                mainIntent.putExtra("GO_TO_ACTIVITY", "PERMIT");
            }
            else if ("DATABASE_EXPORT".equalsIgnoreCase(getIntent().getExtras().getString("GO_TO_ACTIVITY")))
            {
                mainIntent.putExtra("GO_TO_ACTIVITY", "DATABASE_EXPORT");
            }
            getIntent().removeExtra("GO_TO_ACTIVITY");
        }
        if(fingerprintEnabled) {
            mainIntent.putExtra("ENABLE_FINGERPRINT", "ENABLE_FINGERPRINT");
        }
        startActivity(mainIntent);
    }
    public void openDriveImport()
    {
        Intent mainIntent = new Intent(this, ImportDatabaseFromDriveHelper.class);
        startActivity(mainIntent);

    }

    public void openImportActivity() {
        Intent mainIntent = new Intent(this, ImportActivity.class);
        startActivity(mainIntent);
    }

    public void fillAndOpen(CharSequence password)
    {
        passwordField.setText(password);
        openSafe();
    }

    public void updatePasswordHint() {
        // Refreshed on resume and when fingerprint access is turned off, so the prompt matches the
        // stored setting.
        if(SettingsStore.isFingerprintLoginEnabled(LoginActivity.this))
            passwordField.setHint("Password or Fingerprint");
        else
            passwordField.setHint("Enter the Password");
    }

    public final void showHint()
    {
        String hint = AppLockManager.getInstance().getHint(this);
        if (hint == null)
            hint = "No hint available.";

        CharSequence toastHint = "Hint: " + hint;
        int duration = Toast.LENGTH_LONG;
        Toast hintToast = Toast.makeText(getApplicationContext(), toastHint, duration);

        hintToast.show();
    }

    /**
     * Listener for the warning's OK button, passed as a method reference.
     */
    public static void onDialogOk(DialogInterface dialog, int which) {
        /* Nothing to do; the dialog dismisses itself */
    }

    /**
     * Only informs the user; the setting itself is not changed here, and fingerprintEnabled was
     * already set by the caller. Touching outside the dialog dismisses it.
     */
    public final void showFingerprintWarning() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle("Password Reminder");
        String messageStr="Fingerprint access is provided as a convenience, and is not a substitute for a password.\n" +
                "The fingerprint access will not transfer between devices.\n" +
                "You still need to remember your password, and you may be prompted to enter your password occasionally.\n\n" +
                "You must login with password to enable Fingerprint login.";
        builder.setMessage(messageStr);

        builder.setPositiveButton("OK", LoginActivity::onDialogOk);
        builder.show().setCanceledOnTouchOutside(true);

    }

    public final void tryAutoOpen()
    {
        // attempt unlock on default password
        String defaultPassword =AppLockManager.getInstance().migrateLegacyPassword(this);
        AppLockManager.OpenResult result = AppLockManager.getInstance().tryOpenDatabase(this.getApplicationContext(), defaultPassword);
        if (result.success)
        {
            openSafe();
        }
    }

    public final void updateLoginState()
    {
        if(!SafeManager.hasDatabase(this))
        {
            //for new database, don't show password field.
            passwordField.setEnabled(false);

            passwordField.animate()
                    .alpha(0f)
                    .setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime))
                    .setListener(new AnimatorListenerAdapter()
                    {
                        @Override
                        public void onAnimationEnd(Animator animation)
                        {
                            passwordField.setVisibility(View.GONE);
                        }
                    });
            if(menu != null)
            {
                menu.removeItem(R.id.action_open);
                if(menu.findItem(42) == null)
                {
                    menu.add(Menu.NONE, 42, Menu.NONE, "Create New Safe").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                }
            }
        }
        else
        {
            passwordField.setEnabled(!loggingIn);
            // A GONE view does not draw, so it is made VISIBLE before fading in. While a login is
            // running it is left as it is.
            if(passwordField.getVisibility() == View.GONE && !loggingIn)
            {
                passwordField.setVisibility(View.VISIBLE);
            }

            passwordField.animate()
                    .alpha(loggingIn ? 0f : 1f)
                    .setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime))
                    .setListener(new AnimatorListenerAdapter()
                    {
                        @Override
                        public void onAnimationEnd(Animator animation)
                        {
                            // loggingIn is read when the animation ends, not when it starts, so a
                            // state change during the fade decides the final visibility.
                            passwordField.setVisibility(loggingIn ? View.GONE : View.VISIBLE);
                        }
                    });

            //set focus to the input field
            passwordField.requestFocus();
            if(menu != null)
            {
                menu.removeItem(42);
                if(menu.findItem(R.id.action_open) == null)
                    menu.add(Menu.NONE, R.id.action_open, Menu.NONE, R.string.action_open).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                MenuItem item = menu.findItem(R.id.action_open);
                item.setVisible(!loggingIn);
            }
        }
    }
}
