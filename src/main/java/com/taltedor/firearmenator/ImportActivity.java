/*
 * Activity that imports an encrypted database file. On its first resume it takes a URI from the
 * launching intent's data or clip data. If there is none, it opens the system document picker with
 * request code 1234 and continues in onActivityResult. Either path goes through importOrConfirm,
 * which asks before overwriting when a local database file already exists and otherwise hands the
 * URI straight to DatabaseImporter. Declining the dialog or cancelling the picker finishes the
 * activity.
 */
package com.taltedor.firearmenator;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.taltedor.firearmenator.free.R;

import net.sqlcipher.database.SQLiteDatabase;

import unnamed.DatabaseImporter;

public class ImportActivity extends Activity {
    /**
     * Guards onResume so the URI is read once; without it, coming back from the picker or dialog
     * would run readIncomingUri again and restart the import.
     */
    public boolean importStarted;
    /**
     * Holds the task returned by DatabaseImporter; it stays null until an import has been started.
     */
    public AsyncTask<String, String, Boolean> importTask;

    @SuppressLint("NewApi")
    public final void readIncomingUri() {
        Intent i = getIntent();
        Uri uri = i.getData();
        if (uri == null) {
            ClipData clipData = i.getClipData();
            if (clipData != null) {
                boolean foundIt = false;
                // The loop stops at the first clip item that carries a URI; items without one,
                // such as plain text, are skipped.
                for (int j = 0; j < clipData.getItemCount() && !foundIt; j++) {
                    Uri tmp = clipData.getItemAt(j).getUri();
                    if (tmp != null) {
                        foundIt = true;
                        uri = tmp;
                    }
                }
            }
        }
        // The instanceof test is false for null, so this branch runs whenever neither the intent
        // data nor any clip item supplied a URI.
        if (!(uri instanceof Uri)) {
            Log.i("GunSafe", "Did not get any db URI" + (uri != null ? uri.getClass().getName() : "") + " " + uri);
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");

            // The pick comes back to onActivityResult under this same request code, 1234.
            startActivityForResult(intent, 1234);
        } else {
            // A URI delivered by the launching intent is imported with both flags set to true.
            importOrConfirm(uri, true, true);
        }
    }

    public final void startImportTask(Uri dbToLoad, boolean removePreviousDb, boolean deleteFileAfterImport) {
        importTask = DatabaseImporter.importDatabase(this, dbToLoad, removePreviousDb, deleteFileAfterImport);
    }

    public final boolean databaseExists() {
        // Looks for the encrypted database file in the app's database directory; its presence is
        // what triggers the overwrite prompt.
        return getDatabasePath("guns_db_encrypted").exists();
    }

    public final void importUri(Uri uri, boolean deleteFileAfterImport) {
        importOrConfirm(uri, deleteFileAfterImport, false);
    }

    public final void importOrConfirm(Uri dbToLoad, boolean removePreviousDb, boolean deleteFileAfterImport) {
        if (databaseExists()) {
            confirmImport(dbToLoad, removePreviousDb, deleteFileAfterImport);
        } else {
            startImportTask(dbToLoad, removePreviousDb, deleteFileAfterImport);
        }
    }

    /**
     * The parameters are final so the listeners can capture them. Yes starts the import, while No
     * and a back-press cancel both finish the activity without importing.
     */
    public final void confirmImport(final Uri dbToLoad, final boolean removePreviousDb, final boolean deleteFileAfterImport) {
        AlertDialog.Builder importBuilder = new AlertDialog.Builder(this);
        importBuilder.setTitle("Import Database");
        importBuilder.setMessage("Import this database and overwrite any existing data?");
        importBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                startImportTask(dbToLoad, removePreviousDb, deleteFileAfterImport);
            }

        });
        importBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }

        });
        importBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        // Posting to the UI thread lets this method be called from any thread, since dialogs must
        // be shown on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                importBuilder.create().show();
            }
        });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (requestCode == 1234) {
            if (resultCode == Activity.RESULT_OK) {
                Uri returnUri = resultData.getData();
                if (returnUri != null) {
                    importUri(returnUri, true);
                } else {
                    // A successful pick that has no URI only shows this toast and leaves the
                    // activity open.
                    Toast.makeText(this, "Not able to access file system.", Toast.LENGTH_LONG).show();
                }
            } else {
                // Any non-OK result, such as backing out of the picker, closes the activity.
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loads the SQLCipher native libraries here as well, before any import can open the
        // database.
        SQLiteDatabase.loadLibs(getApplicationContext());
        setContentView(R.layout.database_import);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!importStarted) {
            importStarted = true;
            readIncomingUri();
        }
    }
}
