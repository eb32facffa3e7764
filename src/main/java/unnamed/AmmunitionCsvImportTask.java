package unnamed;

import android.app.Activity;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import au.com.bytecode.opencsv.CSVReader;

import com.taltedor.firearmenator.ItemListFragment;
import com.taltedor.firearmenator.MainActivity;
import com.taltedor.firearmenator.free.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Reads an ammunition CSV (the columns CsvExporter.writeAmmunitionCsv writes) into AmmoStore. A
 * row whose caliber, manufacturer, model, bullet type and weight match a stored item updates that
 * item's count (and notes, when given); any other row becomes a new item.
 */
public class AmmunitionCsvImportTask extends AsyncTask<String, String, Integer> {

    public Activity activity;
    public Uri fileUri;
    public ProgressDialog progressDialog;
    public String errorMessage;

    public AmmunitionCsvImportTask(Activity activity, Uri fileUri) {
        this.activity = activity;
        this.fileUri = fileUri;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle("Importing from CSV");
        // Not cancellable, so the user cannot dismiss it while rows are being read.
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Please Wait");
        progressDialog.setIndeterminate(true);
        progressDialog.show();
    }

    /**
     * Returns the number of rows saved. Rows saved before a failure stay saved; the failure is
     * kept in errorMessage.
     */
    @Override
    public Integer doInBackground(String... params) {
        int imported = 0;

        try (InputStream is = activity.getContentResolver().openInputStream(fileUri);
             BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(Objects.requireNonNull(is)));
             CSVReader reader = new CSVReader(bufferedReader)) {
            // Read the header row and map each known column to its index.
            Map<AmmoCsvColumn, Integer> columnIndexes = mapColumns(reader.readNext());
            // Without a caliber there is nothing to file the rounds under.
            if (!columnIndexes.containsKey(AmmoCsvColumn.Caliber)) return imported;

            List<AmmoItem> stored = AmmoStore.getInstance().getAll();
            String[] nextLine;
            while ((nextLine = reader.readNext()) != null) {
                AmmoItem row = new AmmoItem();
                row.setCountBy(1);
                for (Map.Entry<AmmoCsvColumn, Integer> col : columnIndexes.entrySet()) {
                    // A row shorter than the header throws here and stops reading.
                    String value = nextLine[col.getValue()];
                    if (value == null) value = "";
                    switch (col.getKey()) {
                        case Caliber:
                            row.setCaliber(value);
                            break;
                        case Manufacturer:
                            row.setManufacturer(value);
                            break;
                        case Model:
                            row.setModel(value);
                            break;
                        case Rounds:
                            row.setCount(parseNumber(value));
                            break;
                        case Weight:
                            row.setWeight(parseNumber(value));
                            break;
                        case Bullet_Type:
                            row.setBulletType(value);
                            break;
                        case Notes:
                            row.setNotes(value);
                            break;
                    }
                }
                // A blank line gives a row without a caliber; it is skipped.
                if (isEmpty(row.getCaliber())) continue;

                AmmoItem existing = findMatch(stored, row);
                if (existing != null) {
                    existing.setCount(row.getCount());
                    if (!isEmpty(row.getNotes())) {
                        existing.setNotes(row.getNotes());
                    }
                    AmmoStore.getInstance().save(existing);
                } else {
                    row.setId(UUID.randomUUID().toString());
                    AmmoStore.getInstance().save(row);
                    stored.add(row);
                }
                imported++;
            }
        } catch (Exception ex) {
            errorMessage = ex.getMessage();
            Log.e("GunSafe", ex.getMessage(), ex);
        }

        return imported;
    }

    @Override
    public void onPostExecute(Integer imported) {
        // Dismiss the progress dialog
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception ignore) {
        }

        if (imported > 0) {
            CsvImporter.showToast(activity, "Gun Safe CSV Import Completed");
            activity.onContentChanged();
            // Refresh the list shown for the current section
            if (activity instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) activity;
                ((ItemListFragment) mainActivity.getFragmentFor(mainActivity.getCurrentSection())).notifyDataChanged();
            }
        } else if (errorMessage != null && !errorMessage.isEmpty()) {
            CsvImporter.showImportFailure(activity, errorMessage);
        } else {
            CsvImporter.showImportFailure(activity, "No entries found in file.");
        }
    }

    /**
     * Header cells that map to no column are dropped; if two map to the same column, the later
     * index wins.
     */
    public final Map<AmmoCsvColumn, Integer> mapColumns(String[] headerRow) {
        Map<AmmoCsvColumn, Integer> retval = new EnumMap<>(AmmoCsvColumn.class);
        for (int i = 0; i < headerRow.length; i++) {
            AmmoCsvColumn col = AmmoCsvColumn.fromHeader(activity, headerRow[i]);
            if (col != null) {
                retval.put(col, i);
            } else {
                Log.i("GunSafe", "Unusable Column in CSV File: " + headerRow[i]);
            }
        }
        return retval;
    }

    /**
     * The stored item with the same caliber, manufacturer, model, bullet type and weight, or null.
     */
    public static AmmoItem findMatch(List<AmmoItem> stored, AmmoItem row) {
        for (AmmoItem item : stored) {
            if (same(item.getCaliber(), row.getCaliber())
                    && same(item.getManufacturer(), row.getManufacturer())
                    && same(item.getModel(), row.getModel())
                    && same(item.getBulletType(), row.getBulletType())
                    && item.getWeight() == row.getWeight()) {
                return item;
            }
        }
        return null;
    }

    // Null and "" count as the same; text is compared without surrounding spaces, ignoring case.
    public static boolean same(String a, String b) {
        return (a == null ? "" : a.trim()).equalsIgnoreCase(b == null ? "" : b.trim());
    }

    public static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    // A number that does not parse counts as 0.
    public static int parseNumber(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            Log.e("GunSafe", "CSV", e);
            return 0;
        }
    }

    /**
     * The columns of the ammunition export, each known by its exported header text (the label
     * string) or by its own name with spaces for underscores, ignoring case.
     */
    public enum AmmoCsvColumn {
        Caliber(R.string.caliber_label),
        Manufacturer(R.string.manufacturer_label),
        Model(R.string.model_label),
        Rounds(R.string.rounds_label),
        Weight(R.string.weight_label),
        Bullet_Type(R.string.bullet_type_label),
        Notes(R.string.permit_notes);

        public final int labelRes;

        AmmoCsvColumn(int labelRes) {
            this.labelRes = labelRes;
        }

        public static AmmoCsvColumn fromHeader(Activity activity, String header) {
            if (header == null) return null;
            String field = header.trim();
            for (AmmoCsvColumn col : values()) {
                if (field.equalsIgnoreCase(activity.getString(col.labelRes).trim())
                        || field.equalsIgnoreCase(col.name().replace('_', ' '))) {
                    return col;
                }
            }
            return null;
        }
    }
}
