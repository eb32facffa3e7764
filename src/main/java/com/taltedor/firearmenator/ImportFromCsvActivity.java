/*
 * Activity that imports a CSV file into the app's data. On its first resume it asks for
 * confirmation. Accepting reads a URI from the launching intent or, if there is none, opens the
 * document picker with request code 1234, whose result arrives in onActivityResult. Every path
 * ends in startCsvImport, which checks the .csv extension before handing the URI to CsvImporter.
 * Declining or cancelling at any step finishes the activity.
 */
package com.taltedor.firearmenator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.taltedor.firearmenator.free.R;

import unnamed.CsvImporter;

public class ImportFromCsvActivity extends Activity {
    /**
     * Set on the first resume, so the confirmation (and any picker launch after it) happens once
     * per instance, not again when the picker returns.
     */
    public boolean importStarted;

    public final void readIncomingUri() {
        Intent i = getIntent();
        Uri uri = i.getData();
        // The instanceof test is false for null, so a missing intent URI falls back to the picker.
        if (!(uri instanceof Uri)) {
            Log.i("GunSafe", "Did not get any db URI");
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            startActivityForResult(intent, 1234);
        } else {
            // Files delivered by the launching intent are imported with no section.
            startCsvImport(uri, true, true, null);
        }
    }

    public final void importCsvUri(Uri csvUri, boolean deleteFileAfterImport, MainActivity.Section section) {
        startCsvImport(csvUri, deleteFileAfterImport, false, section);
    }

    /**
     * Only the URI and section are passed on to CsvImporter. The extension check looks at the
     * whole URI string: a URI ending in guns.csv passes, while one ending in guns.txt shows the
     * toast and closes the activity. A null URI skips the check.
     */
    public final void startCsvImport(Uri uri, boolean removePreviousDb, boolean deleteFileAfterImport, MainActivity.Section section) {
        if (uri != null && !uri.toString().endsWith(".csv")) {
            Toast.makeText(this, "Unable to import file type. Must have csv extension.", Toast.LENGTH_LONG).show();
            finish();
        } else {
            CsvImporter.importCsv(this, section, uri);
        }
    }

    public final void confirmCsvImport() {
        AlertDialog.Builder importBuilder = new AlertDialog.Builder(this);
        importBuilder.setTitle("Import CSV File?");
        importBuilder.setMessage("Data in app will be updated to match CSV File data.");
        importBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Confirming is what starts the URI lookup, so the picker opens only after the
                // user agrees.
                readIncomingUri();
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
        // Posted to the UI thread because dialogs must be shown there.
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
                importCsvUri(returnUri, true, null);
            } else {
                // Backing out of the picker closes the activity.
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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
            confirmCsvImport();
        }
    }
}
