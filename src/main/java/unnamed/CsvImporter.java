/*
 * Imports a CSV of guns or ammunition chosen through a content Uri. importCsv takes the section
 * from the caller or from the Uri text, then starts a background task. CsvImportTask reads the
 * header to find known columns and turns each row into a Firearm with buyer and seller PartyInfo.
 * Back on the UI thread it looks up existing guns that match each row, then drains a TreeMap one
 * entry at a time: rows with no match are saved as new, a single match is merged, and several
 * matches open a dialog whose buttons resume the chain through processNextEntry.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import au.com.bytecode.opencsv.CSVReader;

import com.taltedor.firearmenator.ItemListFragment;
import com.taltedor.firearmenator.MainActivity;
import com.taltedor.firearmenator.free.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

public class CsvImporter {

    /**
     * Only a null Uri fails here; a Uri that cannot be opened is caught later in doInBackground
     * and reported through errorMessage.
     */
    public static boolean validateFile(Activity ctx, Uri fileUri) {
        if (fileUri == null) {
            Toast.makeText(ctx, "The file did not exist. Cannot import.", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * The caller's section always wins. Otherwise the Uri text is searched case-sensitively, "Gun"
     * before "Amm", so ".../GunList.csv" gives Gun, ".../Ammo.csv" gives Ammunition, a Uri holding
     * both gives Gun, and one holding neither gives null.
     */
    public static MainActivity.Section detectFeature(MainActivity.Section section, Uri fileUri) {
        MainActivity.Section sectionToImportAs = section;

        if (sectionToImportAs == null) {
            if (fileUri != null) {
                if (fileUri.toString().contains("Gun")) {
                    sectionToImportAs = MainActivity.Section.Gun;
                } else if (fileUri.toString().contains("Amm")) {
                    sectionToImportAs = MainActivity.Section.Ammunition;
                }
            }
        }
        return sectionToImportAs;
    }

    public static void importCsv(Activity ctx, MainActivity.Section section, Uri fileUri) {

        // Detection runs before validation; detectFeature tolerates a null Uri, so the order is
        // harmless.
        section = detectFeature(section, fileUri);
        if (validateFile(ctx, fileUri)) {
            // Any other non-null section starts no task and shows nothing.
            if (MainActivity.Section.Gun == section) {
                // execute() is called without parameters; doInBackground reads fileUri from the
                // task instead.
                new CsvImportTask(ctx, fileUri).execute();
            } else if (MainActivity.Section.Ammunition == section) {
                new AmmunitionCsvImportTask(ctx, fileUri).execute();
            } else if (section == null) {
                // A null section is only logged, so the user gets no message in this case.
                Log.d("GunSafe", "Feature is null");
            }
        }
    }

    /**
     * Callable from any thread: the builder is filled on the calling thread, and only create and
     * show run on the UI thread.
     */
    public static void showImportFailure(final Activity ctx, final String additionalInfo) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

        builder.setTitle("Import Failed");
        final StringBuilder msgb = new StringBuilder();
        msgb.append("Could not import the CSV selected.  It may be the wrong file, corrupted, or not readable.\n\nAdditional Info: ").append(additionalInfo);
        builder.setMessage(msgb.toString());

        // The empty listener is enough because an AlertDialog button dismisses the dialog after
        // its click.
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Intentionally Empty
            }
        });

        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    AlertDialog ad = builder.create();
                    ad.show();
                } catch (Exception ex) {
                    Toast.makeText(ctx.getApplicationContext(), "Import from CSV Failed", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Posts the toast to the UI thread so the import chain can call it from anywhere.
     */
    public static void showToast(final Activity ctx, final String message) {
        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ctx, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Reads a CSV file, creates Firearm and PartyInfo entries for each row in the CSV.
     * Then looks for duplicate gun entries.  Prompts the user when several existing guns match.
     */
    public static class CsvImportTask extends AsyncTask<String, String, List<SortableEntry>> {

        /**
         * Set by the constructor and used from both the worker thread and the UI callbacks.
         */
        public Activity activity;
        public Uri fileUri;
        public ProgressDialog progressDialog;
        /**
         * Written by doInBackground when reading fails; onPostExecute shows it only when no rows
         * were read.
         */
        public String errorMessage;

        public CsvImportTask(Activity activity, Uri fileUri) {
            this.activity = activity;
            this.fileUri = fileUri;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Not cancelable and indeterminate; it is closed in onPostExecute or onCancelled.
            progressDialog = new ProgressDialog(activity);
            progressDialog.setTitle("Importing from CSV");
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Please Wait");
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }

        /**
         * try-with-resources closes the reader, buffered reader and stream in reverse order. A
         * null stream becomes a NullPointerException through requireNonNull and lands in the catch
         * below. Rows added before any exception stay in the list, so a half-read file still
         * imports its first rows and errorMessage is then not shown.
         */
        @Override
        public List<SortableEntry> doInBackground(String... params) {
            List<SortableEntry> list = new ArrayList<>();

            try (InputStream is = activity.getContentResolver().openInputStream(fileUri);
                 BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(Objects.requireNonNull(is)));
                 CSVReader reader = new CSVReader(bufferedReader)) {
                // Read the header row and map each known column to its index.
                Map<CsvColumn, Integer> columnIndexes = mapColumns(reader.readNext());
                // No usable columns: nothing to import
                if (columnIndexes.isEmpty()) return list;

                // A header-only file leaves the loop at once and returns an empty list, which
                // onPostExecute reports as "No entries found in file."
                String[] nextLine;
                while ((nextLine = reader.readNext()) != null) {
                    // Each row gets fresh objects, initialized before any setter, so no value
                    // leaks from one row into the next.
                    Firearm weapon = new Firearm();
                    weapon.initialize();
                    PartyInfo buyerInfo = new PartyInfo();
                    buyerInfo.initialize();
                    PartyInfo sellerInfo = new PartyInfo();
                    sellerInfo.initialize();
                    // The EnumMap yields columns in enum declaration order, not file order; each
                    // case sets its own field, so the order does not change the result.
                    for (CsvColumn col : columnIndexes.keySet()) {
                        // A row shorter than the header throws ArrayIndexOutOfBoundsException,
                        // which ends the whole read through the outer catch.
                        String value = nextLine[columnIndexes.get(col)];
                        if (value == null) value = "";
                        switch (col) {
                            case Additional_Caliber_Gauge:
                                weapon.setAdditionalCaliber(value);
                                break;
                            case Caliber_Gauge:
                                weapon.setCaliber(value);
                                break;
                            case Action:
                                weapon.setAction(value);
                                break;
                            case Barrel_Length:
                                try {
                                    // "16.5" becomes 16.5f; "" or "16 in" throws
                                    // NumberFormatException, which is logged and leaves the barrel
                                    // length as initialized.
                                    weapon.setBarrelLength(Float.valueOf(value));
                                } catch (NumberFormatException e) {
                                    Log.e("GunSafe", "CSV", e);
                                }
                                break;
                            case Barrel_Length_Units:
                                try {
                                    // If parse throws IllegalArgumentException, the units fall
                                    // back to INCHES rather than staying as initialized.
                                    weapon.setBarrelLengthUnits(Firearm.MeasureUnit.parse(value));
                                } catch (IllegalArgumentException ignore) {
                                    weapon.setBarrelLengthUnits(Firearm.MeasureUnit.INCHES);
                                }
                                break;
                            case Cost:
                                weapon.setCost(value);
                                break;
                            case Date_Acquired:
                                // A null result leaves the date as initialized; a parsed date is
                                // stored as epoch milliseconds.
                                Date date = DateParser.parse(value);
                                if (date != null) {
                                    weapon.setDateAcquired(date.getTime());
                                }
                                break;
                            case Date_of_Sale:
                                // Reuses the date local declared in the Date_Acquired case, since
                                // all cases share the switch block's scope; moving or removing
                                // that case breaks these assignments.
                                date = DateParser.parse(value);
                                if (date != null) {
                                    weapon.setSaleDate(date.getTime());
                                }
                                break;
                            case Last_Cleaning_Date:
                                date = DateParser.parse(value);
                                if (date != null) {
                                    weapon.setLastCleaningDate(date.getTime());
                                }
                                break;
                            case Finish:
                                weapon.setFinish(value);
                                break;
                            case Manufacturer:
                                weapon.setManufacturer(value);
                                break;
                            case Model:
                                weapon.setModel(value);
                                break;
                            case Name:
                                weapon.setName(value);
                                break;
                            case Notes:
                                weapon.setNotes(value);
                                break;
                            case Rounds_Fired:
                                try {
                                    // Only plain integers parse: "1200" works, while "1,200" or ""
                                    // is logged and skipped.
                                    weapon.setRoundsFired(Long.valueOf(value));
                                } catch (NumberFormatException e) {
                                    Log.e("GunSafe", "CSV", e);
                                }
                                break;
                            case Sale_Notes:
                                weapon.setSaleNotes(value);
                                break;
                            case Sale_Price:
                                weapon.setSalePrice(value);
                                break;
                            case Serial_Number:
                                weapon.setSerialNumber(value);
                                break;
                            case Sold:
                                // Boolean.valueOf ignores case, so "TRUE", "Sold" and "yes" all
                                // give true; anything else, including "" and "1", gives false.
                                boolean sold = Boolean.valueOf(value) || "sold".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value);
                                weapon.setSold(sold);
                                break;
                            case Type:
                                weapon.setType(value);
                                break;
                            case Value:
                                weapon.setValue(value);
                                break;

                            // Buyer and seller columns fill separate PartyInfo objects, which
                            // insertNewEntry saves only when their details are non-empty.
                            case Buyer_Identification:
                                buyerInfo.setIdentification(value);
                                break;
                            case Buyer_Kind_of_Identification:
                                buyerInfo.setIdentificationKind(value);
                                break;
                            case Buyers_Name:
                                buyerInfo.setName(value);
                                break;

                            case Seller_Identification:
                                sellerInfo.setIdentification(value);
                                break;
                            case Seller_Kind_of_Identification:
                                sellerInfo.setIdentificationKind(value);
                                break;
                            case Sellers_Name:
                                sellerInfo.setName(value);
                                break;

                        }
                    }
                    // Every row produces an entry with its gun, buyer and seller.
                    SortableEntry entry = new SortableEntry();
                    // The tags list of each entry starts from SortableEntry's own state;
                    // onPostExecute appends a label for each way a match was found.
                    entry.gun = weapon;
                    entry.buyer = buyerInfo;
                    entry.seller = sellerInfo;
                    list.add(entry);
                }
            } catch (Exception ex) {
                // getMessage may be null, which onPostExecute checks before choosing the message
                // to show.
                errorMessage = ex.getMessage();
                Log.e("GunSafe", ex.getMessage(), ex);
            }

            return list;
        }

        @Override
        public void onProgressUpdate(String... values) {
            // Each guard returns quietly, so a missing dialog or an empty or null update never
            // throws; only the first value is shown.
            if (progressDialog == null) return;
            if (values == null) return;
            if (values.length <= 0) return;

            String message = values[0];
            if (message == null) return;

            progressDialog.setMessage(message);
        }

        @Override
        public void onCancelled(List<SortableEntry> list) {
            try {
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            } catch (Exception ignore) {
            }
        }

        @Override
        public void onPostExecute(List<SortableEntry> toImport) {

            // Dismiss the progress dialog
            try {
                // Wrapped in try because dismissing can throw once the activity's window is gone;
                // the import continues either way.
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            } catch (Exception ignore) {
            }

            // Loop through the rows read from CSV file.
            // Find Duplicate, if any, Firearm entries.
            if (toImport.size() > 0) {
                // Processing follows the TreeMap's key order as defined by SortableEntry, not the
                // order of rows in the file.
                TreeMap<SortableEntry, Set<Firearm>> duplicatesMap = new TreeMap<>();
                for (SortableEntry entry : toImport) {
                    Firearm weapon = entry.gun;
                    Set<Firearm> matches = new HashSet<>();

                    // An exact search on the name field; each kind of match adds its own tag for
                    // the dialog title.
                    if (!weapon.getName().isEmpty()) {
                        // Existing guns with the same Name
                        List<Firearm> nameMatches = GunRepository.getInstance().search(GunRepository.SortOrder.NAME, weapon.getName(), GunRepository.SearchMode.Exact, "name");
                        if (!nameMatches.isEmpty()) {
                            entry.tags.add("same Name");
                            matches.addAll(nameMatches);
                        }
                    }
                    // A gun matching by both name and serial number earns both tags, while the set
                    // keeps it once if the two results hold equal Firearm objects.
                    if (!weapon.getSerialNumber().isEmpty()) {
                        List<Firearm> snMatches = GunRepository.getInstance().search(GunRepository.SortOrder.NAME, weapon.getSerialNumber(), GunRepository.SearchMode.Exact, "serialNumber");
                        if (!snMatches.isEmpty()) {
                            entry.tags.add("same Serial Number");
                            matches.addAll(snMatches); // automatically removes duplicates
                        }
                    }
                    // Without Name and Serial Number, match on Manufacturer and Model
                    if(weapon.getSerialNumber().isEmpty() && weapon.getName().isEmpty()) {
                        // Used only when name and serial number are both empty: the repository
                        // returns guns with the same manufacturer, and the loop keeps those whose
                        // model is equal by case-sensitive equals. For manufacturer "Acme" and
                        // model "M1", an existing "Acme m1" is not kept. The tag is added even if
                        // nothing matches; it only appears in the dialog when there are several
                        // matches.
                        List<Firearm> mfgModelMatches = GunRepository.getInstance().search(GunRepository.SortOrder.NAME, weapon.getManufacturer(), GunRepository.SearchMode.Exact, "manufacturer");
                        entry.tags.add("same manufacturer and model");
                        for (Firearm gun : mfgModelMatches) {
                            if(gun.getModel().equals(weapon.getModel())) {
                                matches.add(gun);
                            }
                        }
                    }
                    // Add this Set<Firearm> to the mapping in the TreeMap
                    duplicatesMap.put(entry, matches);
                }
                // Starts the chain; from here each step either calls processNextEntry itself or
                // waits for a dialog click that does.
                processNextEntry(duplicatesMap);
            } else {
                // An empty list covers an unreadable file, a header with no known columns, and a
                // header-only file; the stored error text wins when present.
                if (errorMessage != null && !errorMessage.isEmpty()) {
                    showImportFailure(activity, errorMessage);
                } else {
                    showImportFailure(activity, "No entries found in file.");
                }
            }
        }

        /**
         * Pull firearm by firearm out of the set in order to merge into an existing Firearm entry
         * (same Serial Number, same Name, or same Model+Manufacturer) or create a new Firearm.
         */
        public final void processNextEntry(TreeMap<SortableEntry, Set<Firearm>> duplicatesMap) {
            // pollFirstEntry removes the head, so each call handles exactly one entry: no matches
            // means insert, one match means merge at index 0, several mean a dialog. Without
            // dialogs, insert and merge call back into this method, so the call stack deepens by
            // one chain per row.
            Map.Entry<SortableEntry, Set<Firearm>> entry = duplicatesMap.pollFirstEntry();
            if (entry != null) {
                if (!entry.getValue().isEmpty()) {
                    if (entry.getValue().size() == 1) {
                        mergeIntoEntry(0, entry, duplicatesMap);
                    } else {
                        // More than one match found with the same Serial Number or Name; User action needed.
                        askUserToChoose(entry, duplicatesMap);
                    }
                } else {
                    insertNewEntry(entry, duplicatesMap);
                }
            } else {
                // We are done!
                showToast(activity, "Gun Safe CSV Import Completed");
                // The map is drained here, so the content-changed hook runs once at the end of the
                // import.
                activity.onContentChanged();
                // Refresh the list shown for the current section
                if (activity instanceof MainActivity) {
                    // The fragment for the current section is cast to ItemListFragment and told
                    // its data changed so the list refreshes.
                    MainActivity mainActivity = (MainActivity) activity;
                    ((ItemListFragment) mainActivity.getFragmentFor(mainActivity.getCurrentSection())).notifyDataChanged();
                }
            }
        }

        /**
         * Unknown headers are dropped, and a repeated header keeps the later index because put
         * overwrites. For ["Name", "Serial Number", "Color"] the result is {Name=0,
         * Serial_Number=1}. A null header row from an empty file throws on headerRow.length, and
         * doInBackground turns that into the failure dialog.
         */
        public final Map<CsvColumn, Integer> mapColumns(String[] headerRow) {
            Map<CsvColumn, Integer> retval = new EnumMap<>(CsvColumn.class);
            for (int i = 0; i < headerRow.length; i++) {
                CsvColumn col = CsvColumn.fromHeader(headerRow[i]);
                if (col != null) {
                    retval.put(col, Integer.valueOf(i));
                }
            }
            return retval;
        }

        public final String describeFirearm(Firearm gun) {
            // Gives "<display name>, Serial #: 123", or just the display name when the serial
            // number is empty.
            return GunRepository.getDisplayName(gun) + (gun.getSerialNumber().isEmpty() ? "" : ", Serial #: " + gun.getSerialNumber());
        }

        /**
         * Shared by new rows, merged rows and "Import as a New Entry". A merged gun already
         * carries the existing gun's id from mergeIntoEntry; otherwise a null id gets a random
         * UUID. Party info is saved against that id, so the gun must have an id before either
         * save.
         */
        public final void insertNewEntry(final Map.Entry<SortableEntry, Set<Firearm>> entry, TreeMap<SortableEntry, Set<Firearm>> duplicatesMap) {
            // Save this Firearm entry, plus its buyer and seller info if present.
            Firearm gun = entry.getKey().gun;

            if (gun.getId() == null) {
                gun.setId(UUID.randomUUID().toString());
            }

            GunRepository.getInstance().save(gun);
            if (!entry.getKey().buyer.getDetails().isEmpty()) {
                AttachmentStore.savePartyInfo(entry.getKey().buyer, gun.getId(), AttachmentStore.PartyRole.BUYER);
            }
            if (!entry.getKey().seller.getDetails().isEmpty()) {
                AttachmentStore.savePartyInfo(entry.getKey().seller, gun.getId(), AttachmentStore.PartyRole.SELLER);
            }

            // Move on to the next entry
            processNextEntry(duplicatesMap);
        }

        /**
         * items.get(0) throws on an empty list. From askUserToChoose the list is never empty,
         * because every path that adds a match also adds a tag. ["same Name", "same Serial
         * Number"] gives "same Name and/or same Serial Number".
         */
        public final String joinNames(List<String> items) {
            StringBuilder retval = new StringBuilder();
            retval.append(items.get(0));
            for (int i = 1; i < items.size(); i++) {
                retval.append(" and/or ").append(items.get(i));
            }
            return retval.toString();
        }

        /**
         * Choices follow the set's iteration order, and mergeIntoEntry indexes the same unchanged
         * set through toArray, so a clicked position maps back to the same gun.
         */
        public final void askUserToChoose(final Map.Entry<SortableEntry, Set<Firearm>> entry, final TreeMap<SortableEntry, Set<Firearm>> duplicatesMap) {
            // List the matching guns; the one clicked is updated by mergeIntoEntry
            CharSequence[] choices = new CharSequence[entry.getValue().size()];
            int i = 0;
            for (final Firearm gun : entry.getValue()) {
                choices[i] = describeFirearm(gun);
                i++;
            }

            AlertDialog.Builder modelDialog = new AlertDialog.Builder(activity);
            TextView title = new TextView(activity);
            // The title names the imported gun and the ways it matched, for example by the same
            // Name and/or the same Serial Number.
            title.setText("Several Guns already in Gun Safe have the " + joinNames(entry.getKey().tags) + " as gun from CSV file: \n" + describeFirearm(entry.getKey().gun) + "\n  Choose a gun below to update it with the imported information.");
            title.setBackgroundColor(Color.DKGRAY);
            title.setPadding(10, 10, 10, 10);
            title.setGravity(Gravity.CENTER);
            title.setTextColor(Color.WHITE);
            title.setTextSize(20);

            modelDialog.setCustomTitle(title);
            modelDialog.setItems(choices, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int indexOfMatchToUpdate) {
                    // Merge the matching entry, then call processNextEntry()
                    mergeIntoEntry(indexOfMatchToUpdate, entry, duplicatesMap);
                }
            });

            // Skip drops this row without saving anything and moves on.
            modelDialog.setNeutralButton("Skip", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int indexOfMatchToUpdate) {
                    processNextEntry(duplicatesMap);
                }
            });

            // Saves the imported row as a separate gun through insertNewEntry, keeping its own id
            // or assigning a new UUID.
            modelDialog.setNegativeButton("Import as a New Entry", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int indexOfMatchToUpdate) {
                    // Save as a new entry, then call processNextEntry()
                    insertNewEntry(entry, duplicatesMap);
                }
            });

            // Back cannot close the dialog, so the chain only moves on through one of the three
            // actions, and each of them calls processNextEntry directly or through insert or
            // merge.
            modelDialog.setCancelable(false);

            AlertDialog alert = modelDialog.create();
            // show returns at once, so this method returns without saving; the listener that is
            // clicked carries on the import.
            alert.show();
            // The user's choice continues the import
        }

        /**
         * The index is a position in the set's iteration order. The imported gun takes the
         * existing gun's id, and each field that is empty, or zero for numbers, is filled from the
         * existing gun, so non-empty CSV values win. With CSV caliber "9mm" and existing ".45" the
         * result is "9mm"; with CSV caliber "" it is ".45"; with 0 rounds fired in the CSV and 500
         * existing, it is 500.
         */
        public final void mergeIntoEntry(int indexOfMatchToUpdate, Map.Entry<SortableEntry, Set<Firearm>> entry, TreeMap<SortableEntry, Set<Firearm>> duplicatesMap) {
            // The existing gun chosen for the update
            Firearm existingWeapon = entry.getValue().toArray(new Firearm[entry.getValue().size()])[indexOfMatchToUpdate];

            // newWeapon takes existingWeapon's id, and existingWeapon's values for the fields it left empty.
            Firearm newWeapon = entry.getKey().gun;

            // Copying the id makes the save in insertNewEntry target the existing gun's id instead
            // of a new UUID.
            newWeapon.setId(existingWeapon.getId());
            if (newWeapon.getAction().isEmpty() && !existingWeapon.getAction().isEmpty()) {
                newWeapon.setAction(existingWeapon.getAction());
            }
            if(newWeapon.getBarrelLength() == 0F && existingWeapon.getBarrelLength() != 0F) {
                newWeapon.setBarrelLength(existingWeapon.getBarrelLength());
            }
            // Null is checked only on the existing gun for extra info, extra notes, sale notes and
            // sale price; the imported gun's values are used directly.
            if(newWeapon.getExtraInfo().isEmpty() && existingWeapon.getExtraInfo() != null && !existingWeapon.getExtraInfo().isEmpty()) {
                newWeapon.setExtraInfo(existingWeapon.getExtraInfo());
            }
            if(newWeapon.getCaliber().isEmpty() && !existingWeapon.getCaliber().isEmpty()) {
                newWeapon.setCaliber(existingWeapon.getCaliber());
            }
            if (newWeapon.getLastCleaningDate() == 0L && existingWeapon.getLastCleaningDate() != 0L) {
                newWeapon.setLastCleaningDate(existingWeapon.getLastCleaningDate());
            }
            if(newWeapon.getCost().isEmpty() && !existingWeapon.getCost().isEmpty()) {
                newWeapon.setCost(existingWeapon.getCost());
            }
            if (newWeapon.getDateAcquired() == 0L && existingWeapon.getDateAcquired() != 0L) {
                newWeapon.setDateAcquired(existingWeapon.getDateAcquired());
            }
            if (newWeapon.getDateSold() == 0L && existingWeapon.getDateSold() != 0L) {
                newWeapon.setDateSold(existingWeapon.getDateSold());
            }
            if (newWeapon.getFinish().isEmpty() && !existingWeapon.getFinish().isEmpty()) {
                newWeapon.setFinish(existingWeapon.getFinish());
            }
            if (newWeapon.getManufacturer().isEmpty() && !existingWeapon.getManufacturer().isEmpty()) {
                newWeapon.setManufacturer(existingWeapon.getManufacturer());
            }
            if (newWeapon.getModel().isEmpty() && !existingWeapon.getModel().isEmpty()) {
                newWeapon.setModel(existingWeapon.getModel());
            }
            if (newWeapon.getName().isEmpty() && !existingWeapon.getName().isEmpty()) {
                newWeapon.setName(existingWeapon.getName());
            }
            if (newWeapon.getNotes().isEmpty() && !existingWeapon.getNotes().isEmpty()) {
                newWeapon.setNotes(existingWeapon.getNotes());
            }
            if (newWeapon.getRoundsFired() == 0L && existingWeapon.getRoundsFired() != 0L) {
                newWeapon.setRoundsFired(existingWeapon.getRoundsFired());
            }
            if (newWeapon.getAdditionalCaliber().isEmpty() && !existingWeapon.getAdditionalCaliber().isEmpty()) {
                newWeapon.setAdditionalCaliber(existingWeapon.getAdditionalCaliber());
            }
            if (newWeapon.getExtraNotes().isEmpty() && existingWeapon.getExtraNotes() != null && !existingWeapon.getExtraNotes().isEmpty()) {
                newWeapon.setExtraNotes(existingWeapon.getExtraNotes());
            }
            if (newWeapon.getSerialNumber().isEmpty() && !existingWeapon.getSerialNumber().isEmpty()) {
                newWeapon.setSerialNumber(existingWeapon.getSerialNumber());
            }
            if (newWeapon.getSaleNotes().isEmpty() && existingWeapon.getSaleNotes() != null && !existingWeapon.getSaleNotes().isEmpty()) {
                newWeapon.setSaleNotes(existingWeapon.getSaleNotes());
            }
            if (newWeapon.getSalePrice().isEmpty() && existingWeapon.getSalePrice() != null && !existingWeapon.getSalePrice().isEmpty()) {
                newWeapon.setSalePrice(existingWeapon.getSalePrice());
            }
            if (newWeapon.getType().isEmpty() && !existingWeapon.getType().isEmpty()) {
                newWeapon.setType(existingWeapon.getType());
            }
            if (newWeapon.getValue().isEmpty() && !existingWeapon.getValue().isEmpty()) {
                newWeapon.setValue(existingWeapon.getValue());
            }

        // persist changes
            insertNewEntry(entry, duplicatesMap);
        }

        /**
         * Constant names are the header format itself, because fromHeader matches with valueOf;
         * renaming a constant changes which CSV header it accepts.
         */
        public enum CsvColumn {
            Name,
            Manufacturer,
            Model,
            Serial_Number,
            Type,
            Action,
            Barrel_Length,
            Barrel_Length_Units,
            Finish,
            Caliber_Gauge,
            Additional_Caliber_Gauge,
            Date_Acquired,
            Last_Cleaning_Date,
            Cost,
            Value,
            Rounds_Fired,
            Notes,
            Sold,
            // Seller and buyer columns fill the PartyInfo entries
            Sellers_Name,
            Seller_Kind_of_Identification,
            Seller_Identification,
            Date_of_Sale,
            Sale_Price,
            Buyers_Name,
            Buyer_Kind_of_Identification,
            Buyer_Identification,
            Sale_Notes;

            /**
             * Returns the matching column, or null for a header that no longer matches after
             * normalizing. Matching is case-sensitive: "Serial Number" and "Seller's Name" match,
             * but "serial number" does not.
             */
            public static CsvColumn fromHeader(String nextValue) {
                CsvColumn retval = null;

                try {
                    // Tries the raw text first, so headers already written like "Serial_Number"
                    // match without normalizing.
                    retval = CsvColumn.valueOf(nextValue);
                } catch (Exception ignore) {
                    // Nothing to do.  Just continue trying to find a match.
                }

                String field = nextValue;
                if (retval == null) {
                    // Normalize the header name.
                    // Trim whitespace from beginning and end.
                    field = field.trim();
                    // Handle replacing spaces with underscores
                    field = field.replace(' ', '_');
                    // Remove any apostrophes
                    field = field.replace("'", "");
                    // Replace '/' and '\\' with '_'
                    field = field.replace('/', '_');
                    // After these steps "Caliber/Gauge" becomes Caliber_Gauge and " Buyer's Name "
                    // becomes Buyers_Name.
                    field = field.replace('\\', '_');

                    try {
                        retval = CsvColumn.valueOf(field);
                    } catch (Exception ignore) {
                        // Nothing to do.  Just continue trying to find a match.
                    }
                }

                if (retval == null) {
                    // Logs the normalized text; mapColumns then leaves this column out.
                    Log.i("GunSafe", "Unusable Column in CSV File: " + field);
                }
                return retval;
            }
        }
    }
}
