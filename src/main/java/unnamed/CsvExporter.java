/*
 * Exports one section of the app's records to a user-chosen CSV document, then offers to share it.
 * exportCsvWithWarning checks a stored acknowledgement and, if it is unset, asks for confirmation
 * before startExportForResult opens the system create-document picker under the caller's request
 * code. The Uri that comes back to the activity's result callback is passed to writeCsvExport,
 * which picks a per-section writer from the section value. Only after a successful write does it
 * offer confirmExternalExport, whose positive button sends the file through an ACTION_SEND
 * chooser. The acknowledgement lives in the default shared preferences under a single boolean key.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;

import au.com.bytecode.opencsv.CSVWriter;

import com.taltedor.firearmenator.MainActivity;
import com.taltedor.firearmenator.free.R;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.List;

public class CsvExporter {
    /**
     * Entry point for an export: skips straight to the document picker when the warning was
     * acknowledged earlier, otherwise shows a dialog whose OK button both records the checkbox
     * choice and starts the picker.
     */
    public static void exportCsvWithWarning(final Activity activity, final MainActivity.Section section, final int requestCode) {
        // A missing preference reads as false, so the dialog appears on first use.
        if (isNoEncryptionAcked(activity)) {
            startExportForResult(activity, section, requestCode);
        } else {
            // build and show dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Export to CSV");
            builder.setMessage("Data exported to CSV file is not encrypted.  Also, not all exported CSV formats can be imported back into Gun Safe (See Database Utilities -> Export for complete backup/restore capability).  Continue?");
            // The checkbox is looked up in an inflated layout, and the null checks below keep the
            // dialog working even if that view is not found.
            View checkBoxView = View.inflate(activity, R.layout.alert_checkbox, null);
            final CheckBox checkBox = checkBoxView.findViewById(R.id.checkbox);
            DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
            if (checkBox != null) {
                checkBox.setContentDescription("Do not ask again checkbox");
                // Minimum height is 48dp converted to pixels and truncated; for example, density
                // 2.0 gives 96 and density 1.5 gives 72.
                if (displayMetrics != null)
                    checkBox.setMinHeight((int) (48 * displayMetrics.density)); // 48dp
                checkBox.setText("Don't ask again.");
            }

            builder.setView(checkBoxView);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (checkBox != null) {
                        // The checkbox state is written whether it is checked or not, so pressing
                        // OK with it unchecked stores false and the dialog appears again next
                        // time.
                        setNoEncryptionAcked(activity, checkBox.isChecked());
                    }
                    startExportForResult(activity, section, requestCode);
                }
            });
            // Cancel starts no export and leaves the stored acknowledgement unchanged.
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // do nothing
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * The third argument is the request code for the document picker.
     */
    public static void startExportForResult(Activity activity, MainActivity.Section section, int requestCode) {
        // The requestCode is what lets the activity's result callback recognise the returned
        // document Uri as a CSV export.
        startCreateDocument(activity, section, requestCode);
    }

    /**
     * Asked after a successful write; the file already exists at uri, so the negative button only
     * skips sharing it.
     */
    public static void confirmExternalExport(final Activity activity,
                                              final MainActivity.Section section,
                                              final Uri uri) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Export CSV Externally?");
        builder.setMessage(R.string.export_external_csv_message);
        builder.setPositiveButton(R.string.export_externally, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Passes the same Uri that was written to, so the shared stream is the exported
                // file.
                shareExport(activity, section, uri);
            }
        });
        builder.setNegativeButton(R.string.export_keep_internal, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        });
        builder.show();
    }

    public static void shareExport(final Activity activity,
                             final MainActivity.Section section,
                             final Uri uri) {
        sendExportFile(activity, section, uri);
    }

    /**
     * Thin wrapper; the value is persisted by storeNoEncryptionAcked.
     */
    public static void setNoEncryptionAcked(Context activity, boolean isChecked) {
        storeNoEncryptionAcked(activity, isChecked);
    }

    /**
     * Writes the section's CSV to the picked document and, only on success, moves on to the
     * sharing prompt.
     */
    public static void writeCsvExport(final Activity activity,
                                final MainActivity.Section section,
                                final Uri uri) {

        // Both streams are closed by try-with-resources even if a section writer throws; the
        // OutputStreamWriter encodes with the platform default charset.
        try (OutputStream os = activity.getContentResolver().openOutputStream(uri);
             BufferedWriter bos = new BufferedWriter(new OutputStreamWriter(os))) {
            // Comma-separated output; each writeNext call below emits one record.
            CSVWriter writer = new CSVWriter(bos, ',');

            // A section outside these five writes nothing, leaving an empty file, yet the sharing
            // prompt still follows.
            if (MainActivity.Section.Gun == section) {
                writeGunCsv(activity, writer);
            } else if (MainActivity.Section.Ammunition == section) {
                writeAmmunitionCsv(activity, writer);
            } else if (MainActivity.Section.RangeSession == section) {
                writeRangeSessionCsv(activity, writer);
            } else if (MainActivity.Section.Permit == section) {
                writePermitCsv(activity, writer);
            } else if (MainActivity.Section.Accessory == section) {
                writeAccessoryCsv(activity, writer);
            }

            // Closing here flushes buffered rows into the document before the sharing prompt can
            // send it.
            writer.close();
        } catch (IOException e) {
            // On failure the user sees the localized message and the method returns early, so no
            // sharing prompt is shown for a broken file.
            showExportError(activity, e.getLocalizedMessage());
            Log.e("GunSafe", e.getMessage(), e);
            return;
        }
        confirmExternalExport(activity, section, uri);
    }

    /**
     * Writes a header row and then one row per accessory, with seven columns in the same order as
     * the header.
     */
    public static void writeAccessoryCsv(Activity activity, CSVWriter writer) {
        String[] titles = new String[] {
                activity.getString(R.string.accessory_type_label),
                activity.getString(R.string.name_label),
                activity.getString(R.string.manufacturer_label),
                activity.getString(R.string.model_label),
                activity.getString(R.string.cost_label),
                activity.getString(R.string.date_acquired_label),
                activity.getString(R.string.permit_notes)
        };
        writer.writeNext(titles);

        for(Accessory accy: AccessoryStore.getInstance().getAllAccessories()) {
            writer.writeNext(new String[]{
                accy.get(Accessory.AccessoryField.Type).toString(),
                accy.get(Accessory.AccessoryField.Name).toString(),
                accy.get(Accessory.AccessoryField.Manufacturer).toString(),
                accy.get(Accessory.AccessoryField.Model).toString(),
                accy.get(Accessory.AccessoryField.Purchase_Price).toString(),
                formatDate(activity, (Long) accy.get(Accessory.AccessoryField.Date_Acquired)),
                accy.get(Accessory.AccessoryField.Notes).toString()
            });
        }
    }

    /**
     * Header plus one row per ammunition item; rounds and weight are turned into text with
     * String.valueOf, seven columns in all.
     */
    public static void writeAmmunitionCsv(Activity activity, CSVWriter writer) {
        String[] titles = new String[]{
                activity.getString(R.string.caliber_label),
                activity.getString(R.string.manufacturer_label),
                activity.getString(R.string.model_label),
                activity.getString(R.string.rounds_label),
                activity.getString(R.string.weight_label),
                activity.getString(R.string.bullet_type_label),
                activity.getString(R.string.permit_notes)
        };
        writer.writeNext(titles);
        for (AmmoItem ammo : AmmoStore.getInstance().getAll()) {
            writer.writeNext(new String[]{
                    ammo.getCaliber(),
                    ammo.getManufacturer(),
                    ammo.getModel(),
                    String.valueOf(ammo.getRounds()),
                    String.valueOf(ammo.getWeight()),
                    ammo.getBulletType(),
                    ammo.getNotes()
            });
        }
    }

    /**
     * Header plus one row per firearm, 27 columns in all; the sale columns follow the Sold flag.
     */
    public static void writeGunCsv(Activity activity, CSVWriter writer) {
        String[] titles = new String[]{
                activity.getString(R.string.name_label),
                activity.getString(R.string.manufacturer_label),
                activity.getString(R.string.model_label),
                activity.getString(R.string.serial_number_label),
                activity.getString(R.string.type_label),
                activity.getString(R.string.action_label),
                activity.getString(R.string.barrel_length_label),
                "Barrel Length Units",
                activity.getString(R.string.finish_label),
                activity.getString(R.string.caliber_label),
                activity.getString(R.string.secondary_caliber_label),
                activity.getString(R.string.date_acquired_label),
                activity.getString(R.string.date_cleaned_label),
                activity.getString(R.string.cost_label),
                activity.getString(R.string.value_label),
                activity.getString(R.string.rounds_fired_label),
                activity.getString(R.string.permit_notes),
                "Sold",
                activity.getString(R.string.seller_name_label),
                "Seller " + activity.getString(R.string.seller_id_kind_label),
                "Seller " + activity.getString(R.string.seller_id_value_label),
                activity.getString(R.string.date_sold_label),
                activity.getString(R.string.sold_price_label),
                activity.getString(R.string.buyer_name_label),
                "Buyer " + activity.getString(R.string.buyer_id_kind_label),
                "Buyer " + activity.getString(R.string.buyer_id_value_label),
                "Sale " + activity.getString(R.string.permit_notes)
        };
        writer.writeNext(titles);
        for (Firearm gun : GunRepository.getInstance().getAll()) {
            // Seller and buyer are looked up only for sold guns; for unsold ones they stay null
            // and their columns are written blank.
            PartyInfo seller = gun.isSold() ? AttachmentStore.getParty(gun.getId(), AttachmentStore.PartyRole.SELLER) : null;
            PartyInfo buyer = gun.isSold() ? AttachmentStore.getParty(gun.getId(), AttachmentStore.PartyRole.BUYER) : null;
            // Column order must match the titles array above. Date sold and the party columns are
            // blank unless the gun is sold, while sold price and sale notes are always written as
            // stored.
            writer.writeNext(new String[]{
                    gun.getName(),
                    gun.getManufacturer(),
                    gun.getModel(),
                    gun.getSerialNumber(),
                    gun.getType(),
                    gun.getAction(),
                    String.valueOf(gun.getBarrelLength()),
                    gun.getBarrelLengthUnits().toString(),
                    gun.getFinish(),
                    gun.getCaliber(),
                    gun.getSecondaryCaliber(),
                    formatDate(activity, gun.getDateAcquired()),
                    formatDate(activity, gun.getDateCleaned()),
                    gun.getCost(),
                    gun.getValue(),
                    String.valueOf(gun.getRoundsFired()),
                    gun.getNotes(),
                    gun.isSold() ? "Yes" : "No",
                    gun.isSold() && seller != null ? seller.getName() : "",
                    gun.isSold() && seller != null ? seller.getIdKind() : "",
                    gun.isSold() && seller != null ? seller.getIdValue() : "",
                    gun.isSold() ? formatDate(activity, gun.getDateSold()) : "",
                    gun.getSoldPrice(),
                    gun.isSold() && buyer != null ? buyer.getName() : "",
                    gun.isSold() && buyer != null ? buyer.getIdKind() : "",
                    gun.isSold() && buyer != null ? buyer.getIdValue() : "",
                    gun.getSaleNotes()
            });
        }
    }

    /**
     * Header plus one row per permit, five columns; the expiration date goes through formatDate.
     */
    public static void writePermitCsv(Activity activity, CSVWriter writer) {
        String[] titles = new String[]{
                activity.getString(R.string.permit_type),
                activity.getString(R.string.permit_description),
                activity.getString(R.string.permit_state),
                activity.getString(R.string.permit_expiration_date),
                activity.getString(R.string.permit_notes)
        };
        writer.writeNext(titles);

        for (PermitRecord permit : PermitRepository.getInstance().getAll()) {
            writer.writeNext(new String[]{
                    permit.getType().toString(),
                    permit.getDescription(),
                    permit.getState(),
                    formatDate(activity, permit.getExpirationDate()),
                    permit.getNotes()
            });
        }
    }

    /**
     * Flattens each range session into one row per target, repeating the session's name, date and
     * notes on every row, 15 columns in all.
     */
    public static void writeRangeSessionCsv(Activity activity, CSVWriter writer) {
        String[] titles = new String[]{
                activity.getString(R.string.range_label),
                activity.getString(R.string.date_label),
                activity.getString(R.string.permit_notes),
                "Target Number",
                activity.getString(R.string.gun),
                activity.getString(R.string.ammunition_used_hint),
                activity.getString(R.string.hand_used),
                activity.getString(R.string.date_label),
                activity.getString(R.string.distance),
                "Units",
                activity.getString(R.string.score_label),
                activity.getString(R.string.score_label) + " out Of",
                activity.getString(R.string.analysis_result),
                activity.getString(R.string.rounds_fired_label),
                activity.getString(R.string.permit_notes)
        };
        writer.writeNext(titles);
        for (RangeSessionRecord session : RangeSessionRepository.getInstance().getAll()) {
            // A null or empty target list still gives the session one row, with its three session
            // columns filled and the twelve target columns blank, so that no session is dropped
            // from the file.
            List<ShotRecord> targets = TargetManager.getInstance().loadTargetsByRange(session.getId());
            if (targets ==  null || targets.size() == 0) {
                writer.writeNext(new String[]{
                        session.getName(),
                        formatDate(activity, session.getDate()),
                        session.getNotes(),
                        "",
                        "",
                        "",
                        "",
                        "",
                        "",
                        "",
                        "",
                        "",
                        "",
                        "",
                        ""
                });

                continue;
            }

            // Target numbers are 1-based and restart for each session; a session with three
            // targets gets rows numbered 1, 2 and 3.
            int targetCount = 1;
            for (ShotRecord target : targets) {
                writer.writeNext(new String[]{
                        session.getName(),
                        formatDate(activity, session.getDate()),
                        session.getNotes(),
                        String.valueOf(targetCount++),
                        GunRepository.getDisplayName(GunRepository.getInstance().findById(target.getGunId())),
                        AmmoStore.formatDescription(AmmoStore.getInstance().findById(target.getAmmoId())),
                        target.getHand().toString(),
                        formatDate(activity, target.getDate()),
                        String.valueOf(target.getDistance()),
                        target.getUnits().toString(),
                        String.valueOf(target.getScore()),
                        String.valueOf(target.getMaxScore()),
                        target.getAnalysis().toString(),
                        String.valueOf(target.getRounds()),
                        target.getNotes()
                });
            }
        }
    }

    /**
     * Offers the exported document to any app that accepts a generic stream through a system
     * chooser.
     */
    public static void sendExportFile(Activity activity,
                                       MainActivity.Section section,
                                       Uri file) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_STREAM, file);
        // The generic binary type widens the set of apps the chooser will list.
        sendIntent.setType("application/octet-stream");
        activity.startActivity(Intent.createChooser(sendIntent, activity.getResources().getText(R.string.send_cvs_to)));
    }

    public static void startCreateDocument(Activity activity, MainActivity.Section section, int requestCode) {
        // The suggested name is a fixed prefix plus an underscore and the section's toString, for
        // example with "Gun" for the gun section; a null section gives the bare prefix. ".csv" is
        // added when the title is set.
        String filename = (section != null) ? "GunSafe_" + section.toString() : "GunSafe";
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_TITLE, filename + ".csv");
        // The wildcard type places no MIME restriction on the document the picker creates.
        intent.setType("*/*");
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Long.MIN_VALUE marks a missing date and yields an empty string; any other value, including 0
     * (the epoch), is formatted in the user's medium date style.
     */
    public static String formatDate(Context context, long date) {
        Date dateTime = new Date(date);
        return (date > Long.MIN_VALUE) ? DateFormat.getMediumDateFormat(context).format(dateTime) : "";
    }

    /**
     * Read by exportCsvWithWarning; true means the warning dialog is skipped.
     */
    public static boolean isNoEncryptionAcked(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("no_encryption_acked_forever", false);
    }

    public static void storeNoEncryptionAcked(Context context, boolean alwaysDontAsk) {
        // apply() commits the change in memory at once and writes it to disk in the background.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("no_encryption_acked_forever", alwaysDontAsk).apply();
    }

    /**
     * The dialog is built on the calling thread but shown through runOnUiThread, so the method can
     * be called from a background thread.
     */
    public static void showExportError(final Activity activity, final String errorDetails) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Export Failed");
        builder.setMessage("Could not export the file. \n\nAdditional Info: " + errorDetails);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        });

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }
}
