/*
 * Imports guns from a public vault folder on external storage into the app's gun repository. The
 * folder holds a list file of gun names and, per name, one-line text files and up to two JPEG
 * photos. promptImportFromVault asks the user first, and runImport builds a static queue of
 * ImportCandidate entries. importNext consumes that queue one entry at a time. New names are
 * imported straight away, while names already in the repository wait on a dialog whose buttons and
 * cancel listener call importNext again. importedCount and pendingImports are static state shared
 * across those callbacks.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.taltedor.firearmenator.GunListFragment;
import com.taltedor.firearmenator.NewEditGunActivity;
import com.taltedor.firearmenator.data.MediaManager;
import com.taltedor.firearmenator.free.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class GunVaultImporter {

    /**
     * Resolved once when the class loads; each file path below is this directory plus a gun name
     * plus a fixed suffix.
     */
    public static final File vaultDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/GunVault");
    /**
     * Incremented by importGun for every non-skip import, shown in the final toast, then reset to
     * zero when the queue runs out.
     */
    public static int importedCount = 0;
    /**
     * Queue consumed from index 0 by importNext; replaced on each runImport and cleared early by
     * shouldStopImport.
     */
    public static List<ImportCandidate> pendingImports;


    public static boolean vaultExists() {
        return vaultDir.exists() && vaultDir.isDirectory();
    }

    /**
     * Sets the upgraded flag before reading the list, so the flag is stored even when the list is
     * empty and no dialog appears.
     */
    public static void promptImportFromVault(final Activity activity, final GunListFragment fragment) {
        setUpgradedFlag(activity, true);
        final List<String> gunList = readGunList();
        if (gunList.size() == 0) {
            return;
        }
        StringBuilder description = new StringBuilder("Pardon the interruption but we noticed you have another firearms management app, Gun Vault, installed on your device. For your convenience you can import the ");
        // One gun reads "the gun"; three read "the 3 guns".
        if (gunList.size() == 1) //yup, grammar!
            description.append("gun");
        else
            description.append(gunList.size()).append(" guns");
        description
                .append(" from Gun Vault into the Gun Safe database.  These guns are currently located in a public folder on your device. If you choose to skip import now you can try it later via the Database Utilities menu.")
                .append("\n\n\n")
                .append("Note: Gun Vault is created and owned by Zephyr Studio and not affiliated with Gun Safe or Acme Devworks Inc.");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Import from Gun Vault?");
        builder.setMessage(description.toString());
        // Only Import and Skip are offered; Skip opens a blank new-gun screen instead of
        // importing.
        builder.setPositiveButton("Import", (dialog, which) -> onImportConfirmed(activity, fragment, dialog, which));
        builder.setNeutralButton("Skip", (dialog, which) -> openNewGunActivity(activity, dialog, which));
        AlertDialog alert = builder.create();
        alert.show();
    }

    public static void onImportConfirmed(Activity activity, GunListFragment fragment, DialogInterface dialog, int which) {
        runImport(activity, fragment);
    }

    public static void openNewGunActivity(Activity activity, DialogInterface dialog, int which) {
        Intent intent = new Intent(activity, NewEditGunActivity.class);
        // Request code 2 identifies this launch when the result comes back to the activity.
        intent.putExtra("CHARACTER", "");
        activity.startActivityForResult(intent, 2);
    }

    /**
     * Each line of the list file is one gun name, used later as the prefix of that gun's data
     * files. A missing or unreadable file is logged and yields an empty list, which callers treat
     * as nothing to import.
     */
    public static List<String> readGunList() {
        List<String> gunList = new ArrayList<>();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(vaultDir.getAbsolutePath() + "/GunVaultGunsList"));
            String line;
            while ((line = reader.readLine()) != null) {
                gunList.add(line);
            }
        } catch (IOException e) {
            Log.e("GunSafe", e.getMessage(), e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e("GunSafe", e.getMessage(), e);
                }
            }
        }
        return gunList;
    }

    /**
     * Dumps the vault contents to the log, marks the app as upgraded, snapshots the candidates,
     * then starts the queue. The lock is held only while the first importNext call runs. Any
     * import that happens later from a dialog button runs after unlock.
     */
    public static void runImport(final Context context, final GunListFragment fragment) {
        logVaultFiles(vaultDir);

        setUpgradedFlag(context, true);

        pendingImports = loadCandidates();

        try {
            AppLockManager.lock();
            importNext(context, fragment);
        } finally {
            AppLockManager.unlock();
        }
    }

    /**
     * Recursive driver: new guns import and recurse immediately, so a run of new names is handled
     * in one call chain. The first duplicate shows a dialog and returns, and the dialog's
     * callbacks resume the chain.
     */
    public static void importNext(Context context, GunListFragment fragment) {
        // shouldStopImport is evaluated only when entries remain, thanks to short-circuit &&. When
        // it clears the queue and returns false, control falls into the toast branch.
        if (pendingImports != null && pendingImports.size() > 0 && shouldStopImport(context)) {
            ImportCandidate candidate = pendingImports.remove(0);
            // Duplicates leave loadCandidates with option still null, so every one of them goes to
            // the dialog rather than this branch.
            if (ImportOption.add == candidate.option) {
                importGun(vaultDir.getAbsolutePath() + "/", candidate.name, candidate.option);
                importNext(context, fragment);
            } else {
                showDuplicateDialog(candidate, context, fragment);
                Log.i("GunSafe", candidate.toString());
            }
        } else {
            Toast.makeText(context, "Imported " + importedCount + ((importedCount == 1) ? " gun." : " guns."), Toast.LENGTH_LONG).show();
            importedCount = 0;
        }
        // Runs after every step, including the one that only shows a dialog, so the list reflects
        // each stored gun.
        if (fragment != null) {
            fragment.reload();
        }
    }

    /**
     * Matches each listed name against the repository by name. Unmatched names become add
     * candidates. Matched ones keep the existing record and flag whichever of the two photo files
     * fail the isExifJpeg check.
     */
    public static List<ImportCandidate> loadCandidates() {
        List<ImportCandidate> candidates = new ArrayList<>();
        for (String gun : readGunList()) {
            ImportCandidate ic = new ImportCandidate();
            ic.name = gun;
            Firearm existing = GunRepository.getInstance().findByName(gun);

            if (existing == null) {
                ic.isDuplicate = false;
                ic.option = ImportOption.add;
            } else {
                ic.isDuplicate = true;
                ic.gun = existing;
                // The flag is set when the header check fails, which also includes a missing or
                // short file.
                if (!isExifJpeg(vaultDir + "/" + gun + ".jpg")) {
                    ic.hasNewPhoto = true;
                    ic.photoPath = vaultDir + "/" + gun + ".jpg";
                }
                if (!isExifJpeg(vaultDir + "/" + gun + "SecondImage.jpg")) {
                    ic.hasNewSecondPhoto = true;
                    ic.secondPhotoPath = vaultDir + "/" + gun + "SecondImage.jpg";
                }

            }
            candidates.add(ic);
        }
        return candidates;
    }

    /**
     * Read-side counterpart of setUpgradedFlag; defaults to false when the key was never written.
     */
    public static boolean isUpgradedFromGunVault(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("upgraded_from_gunvault", false);
    }

    /**
     * apply() writes asynchronously, so a read right after still sees the new value from the
     * in-memory preferences.
     */
    public static void setUpgradedFlag(Context context, boolean value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean("upgraded_from_gunvault", value).apply();
    }

    /**
     * Builds an HTML message whose wording depends on the photo flags. With no flagged photos it
     * reads "skip..., or update... ."; with any flagged photo it adds a third line for importing
     * only the photos. The matching "Add Photos Only" button appears only in that second case.
     */
    public static void showDuplicateDialog(ImportCandidate ic, Context ctx, GunListFragment fragment) {
        AlertDialog.Builder db = new AlertDialog.Builder(ctx);
        db.setTitle("Duplicate Gun \"" + ic.name + "\"");
        StringBuilder sb = new StringBuilder();
        sb.append("There is already a gun called \"").append(ic.name).append("\" in the database.<br>");
        sb.append("<br>");
        sb.append("You can:<br> ");
        sb.append("&emsp;skip importing this gun,<br>");
        // The "or" moves to the last option, so it sits before "update" only when the photos line
        // is omitted.
        sb.append(!ic.hasNewPhoto && !ic.hasNewSecondPhoto ? "&emsp;or " : "&emsp;");
        sb.append("update the Gun Safe version with the data from Gun Vault");
        sb.append(ic.hasNewPhoto || ic.hasNewSecondPhoto ? ", <br>" : ".");
        sb.append(ic.hasNewPhoto || ic.hasNewSecondPhoto ? "&emsp;or import just the photos into Gun Safe." : "");
        db.setMessage(Html.fromHtml(sb.toString()));
        View dv = View.inflate(ctx, R.layout.image_layout, null);
        ImageView iv = dv.findViewById(R.id.imageView);
        ImageView iv2 = dv.findViewById(R.id.secondImageView);
        db.setView(dv);
        // Previews are decoded to a quarter of the screen width, e.g. 270 px on a 1080 px screen.
        int screenWidth = ScreenMetrics.getScreenWidth(ctx);
        if (ic.hasNewPhoto) {
            Bitmap bitmap = MediaManager.decodeScaledBitmap(ic.photoPath, screenWidth / 4, screenWidth / 4, true);
            iv.setImageBitmap(bitmap);
            iv.setVisibility(View.VISIBLE);
        }
        if (ic.hasNewSecondPhoto) {
            Bitmap bitmap = MediaManager.decodeScaledBitmap(ic.secondPhotoPath, screenWidth / 4, screenWidth / 4, true);
            iv2.setImageBitmap(bitmap);
            iv2.setVisibility(View.VISIBLE);
        }
        if (ic.hasNewPhoto || ic.hasNewSecondPhoto) {
            db.setPositiveButton("Add Photos Only", (dialog, which) -> onAddPhotosOnly(ic, ctx, fragment, dialog, which));
        }
        db.setNegativeButton("Skip", (dialog, which) -> onSkipDuplicate(ctx, fragment, dialog, which));
        db.setNeutralButton("Update Gun Safe", (dialog, which) -> onUpdateFromVault(ic, ctx, fragment, dialog, which));
        // Dismissing without a button skips this gun, as Skip does, so the queue goes on.
        db.setCancelable(true);
        db.setOnCancelListener(dialog -> importNext(ctx, fragment));
        AlertDialog alertDialog = db.create();
        alertDialog.show();
    }

    /**
     * Merges the vault's text fields and photos into the existing record found by name, then
     * continues the queue.
     */
    public static void onUpdateFromVault(ImportCandidate ic, Context ctx, GunListFragment fragment, DialogInterface dialog, int which) {
        importGun(vaultDir.getAbsolutePath() + "/", ic.name, ImportOption.merge);
        importNext(ctx, fragment);
    }

    public static void onSkipDuplicate(Context ctx, GunListFragment fragment, DialogInterface dialog, int which) {
        importNext(ctx, fragment);
    }

    /**
     * Leaves the stored text fields untouched and only saves the photos, but still counts toward
     * importedCount.
     */
    public static void onAddPhotosOnly(ImportCandidate ic, Context ctx, GunListFragment fragment, DialogInterface dialog, int which) {
        importGun(vaultDir.getAbsolutePath() + "/", ic.name, ImportOption.photos_only);
        importNext(ctx, fragment);
    }

    // Returns false and drops the remaining imports once five guns are stored in this mode
    public static boolean shouldStopImport(Context context) {
        // The count is taken from the whole repository, so guns that existed before the import
        // also count toward the five.
        if (AppLockManager.isTestMode() && (GunRepository.getInstance().getAll().size() >= 5)) {
            pendingImports.clear();
            return false;
        }
        return true;
    }

    /**
     * folder must end with a separator because paths are formed as folder + name + suffix. add
     * creates a blank record with a random id, while merge and photos_only look the record up by
     * name. Every option except photos_only overwrites the text fields from the vault files and
     * saves the record.
     */
    public static void importGun(String folder, String name, ImportOption option) {
        if (ImportOption.skip == option) {
            return;
        }
        ++importedCount;
        Firearm firearm = null;
        if (ImportOption.add == option) { //new gun
            firearm = new Firearm();
            firearm.setId(UUID.randomUUID().toString());
            firearm.setName(name);
            firearm.setModel("");
            firearm.setManufacturer("");
            firearm.setCondition("");
            firearm.setValue("");
            firearm.setDateCleaned(Long.MIN_VALUE);
        } else { //update
            firearm = GunRepository.getInstance().findByName(name);
        }
        if (ImportOption.photos_only != option) {
            // Each readTextFile call returns only the first line, or an empty string when the file
            // is absent.
            firearm.setType(readTextFile(folder + name + "type"));
            firearm.setCaliber(readTextFile(folder + name + "Caliber"));
            firearm.setNotes(readTextFile(folder + name + "Notes"));
            firearm.setFinish(readTextFile(folder + name + "Finish"));
            String attachments = readTextFile(folder + name + "Attachments");
            // Attachments are folded into the notes, e.g. "Oiled\nAttachments: Scope".
            if (!attachments.isEmpty()) {
                firearm.setNotes(firearm.getNotes() + "\nAttachments: " + attachments);
            }
            firearm.setSerialNumber(readTextFile(folder + name + "Serial"));
            int bulletCount = 0;
            try {
                // A missing file yields "" and parseInt throws, so the count stays 0; a file
                // containing "250" gives 250.
                bulletCount = Integer.parseInt(readTextFile(folder + name + "BulletCount"));
            } catch (Exception e) {
                Log.e("GunSafe", e.getMessage(), e);
            }
            int barrel = 0;
            firearm.setRoundsFired(bulletCount);
            try {
                barrel = Integer.parseInt(readTextFile(folder + name + "Barrel"));
            } catch (Exception e) {
                Log.e("GunSafe", e.getMessage(), e);
            }
            firearm.setBarrelLength(barrel);
            // Barrel lengths from the vault are always stored as inches.
            firearm.setMeasureUnit(Firearm.MeasureUnit.INCHES);
            long purchaseDate = Long.MIN_VALUE;
            String purchaseDateString = readTextFile(folder + name + "PurchaseDate");
            Date purchaseDateFromParser = DateParser.parse(purchaseDateString);
            // A date DateParser can't read is kept as text in the notes, e.g. "\nPurchase Date:
            // spring", and the field stays Long.MIN_VALUE.
            if (purchaseDateFromParser != null) {
                purchaseDate = purchaseDateFromParser.getTime();
            } else {
                firearm.setNotes(firearm.getNotes() + (purchaseDateString == null || purchaseDateString.isEmpty() ? "" : "\nPurchase Date: " + readTextFile(folder + name + "PurchaseDate")));
            }
            firearm.setDateAcquired(purchaseDate);
            long cleaned = Long.MIN_VALUE;
            String cleanedString = readTextFile(folder + name + "Cleaned");
            Date cleanedFromParser = DateParser.parse(cleanedString);
            if (cleanedFromParser != null) {
                cleaned = cleanedFromParser.getTime();
            } else {
                firearm.setNotes(firearm.getNotes() + (cleanedString == null || cleanedString.isEmpty() ? "" : "\nCleaned Date: " + readTextFile(folder + name + "Cleaned")));
            }
            // The new-gun branch already set Long.MIN_VALUE; this overwrites it with the parsed
            // value or the same sentinel.
            firearm.setDateCleaned(cleaned);
            Log.i("GunSafe", "Importing gun: " + firearm.getName());
            GunRepository.getInstance().save(firearm);
        }
        // Photos are saved under the firearm's id for every non-skip option, after the text fields
        // are saved.
        if (!isExifJpeg(folder + name + ".jpg")) {
            MediaManager.getInstance().saveImage("guns", firearm.getId(), BitmapFactory.decodeFile(folder + name + ".jpg"));
        }
        if (!isExifJpeg(folder + name + "SecondImage.jpg")) {
            MediaManager.getInstance().saveImage("guns", firearm.getId(), BitmapFactory.decodeFile(folder + name + "SecondImage.jpg"));
        }
    }

    /**
     * Compares the hex of the first 16 bytes against a fixed pattern. If the file can't be opened,
     * the prefix is empty and the result is false.
     */
    public static boolean isExifJpeg(String file) {
        String FF_D8_EXIF = "FFD8FFE1001845786966000049492A00";
        return readHexPrefix(new File(file), 16).equals(FF_D8_EXIF);
    }

    /**
     * Returns the first line only. Open failures and empty files both give "", so callers never
     * see null.
     */
    public static String readTextFile(String fileplusPath) {
        String line = "";
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(fileplusPath));
            line = reader.readLine();
        } catch (IOException e) {
            Log.e("GunSafe", e.getMessage(), e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e("GunSafe", e.getMessage(), e);
                }
            }
        }
        if (line == null) {
            line = "";
        }
        return line;
    }

    /**
     * Walks the folder recursively and logs every entry. For .jpg files it logs a 16-byte hex
     * header, and for other files it logs every line. A null folder or a failed listing produces
     * only the warning.
     */
    public static void logVaultFiles(File folder) {
        String message = "Could not unlock the secrets";
        if (folder != null && folder.listFiles() != null) {
            File[] listOfFiles = folder.listFiles();
            if (listOfFiles != null) {
                for (File file : listOfFiles) {
                    // This is true for anything that is not a directory, so entries that are
                    // neither a file nor a directory are read as files too.
                    if (file.isFile() || !file.isDirectory()) {
                        Log.i("GunSafe", "File: " + file.getName());
                        if (file.getName().endsWith(".jpg")) {
                            Log.i("GunSafe", "Binary Data");
                            Log.i("GunSafe", readHexPrefix(file, 16));
                        } else {
                            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                                String line;
                                while ((line = reader.readLine()) != null) {
                                    Log.i("GunSafe", "Line: " + line);
                                }
                            } catch (IOException e) {
                                Log.e("GunSafe", e.getMessage(), e);
                            }
                        }
                        Log.i("GunSafe", "*************************************");
                    } else {
                        Log.i("GunSafe", "A directory: " + file.getName());
                        logVaultFiles(file);
                    }
                }
                return;
            }
            message = "Could not unlock secrets";
        }
        Log.w("GunSafe", message);
    }

    /**
     * Each byte becomes two uppercase hex digits. At end of file read() returns -1, which formats
     * as "FFFFFFFF", so short files give a longer string that matches no 32-character pattern. On
     * an IOException the digits gathered so far are returned.
     */
    public static String readHexPrefix(File file, int bytesCount) {
        StringBuilder hexResult = new StringBuilder();
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            for (int i = 0; i < bytesCount; i++) {
                int current = fis.read();
                hexResult.append(String.format("%02X", current));
            }
        } catch (IOException e) {
            Log.e("GunSafe", "Could not load.", e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    Log.e("GunSafe", "Could not close stream.", e);
                }
            }
        }
        return hexResult.toString();
    }

    /**
     * skip is handled by importGun as a no-op; merge and photos_only come from the duplicate
     * dialog buttons.
     */
    public enum ImportOption {merge, photos_only, add, skip}

    /**
     * One queued vault entry: the name keys every file lookup, and gun holds the matched
     * repository record for duplicates. The photo flags and paths are filled in only for
     * duplicates.
     */
    public static class ImportCandidate {
        public String name;
        public boolean isDuplicate;
        public boolean hasNewPhoto;
        public boolean hasNewSecondPhoto;
        public String photoPath;
        public String secondPhotoPath;
        public ImportOption option;
        public Firearm gun;

        @Override
        public String toString() {
            return "Name: " + name + ", IsDuplicate?: " + isDuplicate + ", Pic1New?: " + hasNewPhoto + ", Pic2New?: " + hasNewSecondPhoto + ", ImportOption: " + option + ". ";
        }
    }
}
