/*
 * Runs the barcode-scan flow for the ammunition inventory. Before the zxing camera scan starts, it
 * asks the user to accept an external scanner, and a "Don't ask again" choice is remembered in
 * default shared preferences. A scanned UPC goes to the update dialog when an item already has
 * that UPC. Otherwise a chooser lets the user link the UPC to an existing item or open the
 * new-item screen. The update dialog's Add and Remove buttons change the item's count, save it
 * through the AmmoStore singleton and post a reload to the ReloadListener on the UI thread.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.taltedor.firearmenator.NewEditAmmoActivity;
import com.taltedor.firearmenator.free.R;

import java.util.List;

/**
 * A collection of common dialogs.
 */
public class AmmoDialogs {

    /**
     * @param activity  activity
     * @param requestCode requestCode
     * @param resultCode resultCode
     * @param intent intent
     * @param fragment fragment
     */
    public static void handleScanResult(final Activity activity, int requestCode, int resultCode, Intent intent, ReloadListener fragment) {
        // Only RESULT_OK and RESULT_CANCELED are handled, and any other result code does nothing;
        // requestCode is not checked here.
        if (resultCode == Activity.RESULT_OK) {

            // On RESULT_OK the intent is dereferenced, so it must not be null; the scanned barcode
            // text comes from its "SCAN_RESULT" extra.
            String upc = intent.getStringExtra("SCAN_RESULT");
            AmmoItem ammoItem = AmmoStore.getInstance().findByUpc(upc);

            // No stored item carries this UPC yet, so the user either attaches it to an existing
            // item or creates a new one.
            if (ammoItem == null) {
                showAmmoChooser(activity, fragment, upc);
            } else {
                AmmoDialogs.showUpdateAmmoDialog(activity, ammoItem, fragment);
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            Toast.makeText(activity, "Scan was canceled.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Show an external intent scan confirmation dialog.
     */
    public static void showExternalScanWarning(final Activity activity) {
        // The flag is set only after the user pressed OK with "Don't ask again" ticked; until then
        // the warning appears before every scan.
        if (isScannerTrusted(activity)) {
            startCameraScanner(activity); //camera
        } else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Use External Scan Tool");
            builder.setMessage("You are about to use an external scan tool.  No Gun Safe data is passed to this app, but any scanned items are subject to the terms of use of the third party app.  Continue?");
            // The checkbox comes from a small inflated layout, and its state is read only when OK
            // is pressed.
            View checkBoxView = View.inflate(activity, R.layout.alert_checkbox, null);
            final CheckBox checkBox = checkBoxView.findViewById(R.id.checkbox);
            builder.setView(checkBoxView);
            checkBox.setText("Don't ask again.");
            // OK stores the checkbox state as the trust flag, so an unticked box writes false, and
            // then starts the scanner either way.
            builder.setPositiveButton(R.string.ok, (dialog, which) -> onScannerTrustAccepted(activity, checkBox, dialog, which));
            builder.setNegativeButton(R.string.cancel, (dialog, which) -> onDismissClicked(dialog, which));

            final AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * @param context context
     * @return boolean
     */
    public static boolean isScannerTrusted(Context context) {
        // A missing key reads as false, so the warning shows until the user opts out.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean("trust_scanner_acked_forever", false);
    }

    /**
     * @param context context
     * @param isTrusted isTrusted
     */
    public static void setScannerTrusted(Context context, boolean isTrusted) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // apply() writes to disk in the background, but the in-memory preferences update at once,
        // so the next isScannerTrusted call already sees the new value.
        sharedPreferences.edit().putBoolean("trust_scanner_acked_forever", isTrusted).apply();
    }

    public static void startCameraScanner(Activity activity) {
        // Permission is only checked here, not requested; without it the user just gets the toast.
        if (PermissionChecker.hasCameraPermission(activity)) {
            // The scan result comes back through the activity's onActivityResult, where
            // handleScanResult or getScanResult can read it.
            new IntentIntegrator(activity).initiateScan();
        } else {
            Toast.makeText(activity, "You must enable Camera permission.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * @param dialog dialog
     * @param which     which
     * @param checkBox checkBox
     */
    public static void onScannerTrustAccepted(final Activity activity, CheckBox checkBox, DialogInterface dialog, int which) {
        // Accepting with the box unticked writes false, so the warning returns on the next scan.
        setScannerTrusted(activity, checkBox.isChecked());
        startCameraScanner(activity);
    }

    /**
     * @param activity activity
     * @param fragment fragment
     * @param upc     upc
     */
    public static void showAmmoChooser(final Activity activity, final ReloadListener fragment, final String upc) {
        // Labels are built in the same order as this list, so the index the dialog passes to
        // onClick picks the matching item; with an empty store the dialog shows only its buttons.
        final List<AmmoItem> items = AmmoStore.getInstance().getAll();

        CharSequence[] itemStrings = new CharSequence[items.size()];
        for (int i = 0; i < items.size(); i++) {
            AmmoItem item = items.get(i);
            itemStrings[i] = AmmoStore.formatDescription(item);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Choose Ammunition");
        builder.setItems(itemStrings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                AmmoItem ammo = items.get(item);
                // The UPC is saved in the store by item id and also set on the in-memory object,
                // so the editor opened next shows the item with its new code.
                AmmoStore.getInstance().saveUpc(ammo.getId(), upc);
                ammo.setUpc(upc);
                openAmmoEditor(activity, ammo, fragment);
            }
        });
        builder.setNeutralButton("Cancel", (dialog, which) -> onNeutralClicked(dialog, which));
        // This button does not link the UPC to any item; it hands the UPC to the new-item screen
        // instead.
        builder.setPositiveButton("Create New Ammo Item", (dialog, which) -> startNewAmmoActivity(activity, upc, dialog, which));

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * @param activity activity
     * @param ammo    ammo
     * @param fragment fragment
     */
    public static void openAmmoEditor(Activity activity, AmmoItem ammo, ReloadListener fragment) {
        AmmoDialogs.showUpdateAmmoDialog(activity, ammo, fragment);
    }

    /**
     * @param activity activity
     * @param requestCode requestCode
     * @param resultCode resultCode
     * @param intent intent
     * @return string
     */
    public static String getScanResult(Activity activity, int requestCode, int resultCode, Intent intent) {
        // The result stays null on cancel or any other result code, so callers must handle null;
        // requestCode is unused.
        String result = null;
        if (resultCode == Activity.RESULT_OK) {
            result = intent.getStringExtra("SCAN_RESULT");
        } else if (resultCode == Activity.RESULT_CANCELED) {
            Toast.makeText(activity, "UPC Scan Canceled", Toast.LENGTH_LONG).show();
        }
        return result;
    }

    /**
     * @param activity activity
     * @param ammo     ammo
     * @param fragment fragment
     */
    public static void showUpdateAmmoDialog(final Activity activity, final AmmoItem ammo, final ReloadListener fragment) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle("Update Ammunition");
        builder.setMessage("Enter count information and then select Add or Remove");

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView ammoTextView = new TextView(activity);
        ammoTextView.setText("Ammunition");
        final EditText ammoText = new EditText(activity);
        // The disabled field only shows which item is being changed; with a null item it shows a
        // hint instead, and Add and Remove then save nothing.
        ammoText.setEnabled(false);
        ammoText.setInputType(InputType.TYPE_CLASS_TEXT);
        if (ammo != null) {
            ammoText.setText(AmmoStore.formatDescription(ammo));
        } else {
            ammoText.setHint("No Ammunition Found");
        }

        TextView boxesTextView = new TextView(activity);
        boxesTextView.setText("Number Of Boxes");
        final EditText boxes = new EditText(activity);
        boxes.setInputType(InputType.TYPE_CLASS_NUMBER);
        boxes.setHint("Number Of Boxes");
        // The box count defaults to one box, so the user usually only confirms the per-box
        // quantity.
        boxes.setText("1");
        boxes.setSelectAllOnFocus(true);

        TextView quantityTextView = new TextView(activity);
        quantityTextView.setText("Quantity Per Box");
        final EditText quantityEditText = new EditText(activity);
        quantityEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        quantityEditText.setHint("Quantity Per Box");
        // The per-box quantity is prefilled from the item so a single box can be added without
        // typing.
        quantityEditText.setText(ammo != null ? String.valueOf(ammo.getQuantityPerBox()) : "0");
        quantityEditText.setSelectAllOnFocus(true);

        layout.addView(ammoTextView);
        layout.addView(ammoText);
        layout.addView(boxesTextView);
        layout.addView(boxes);
        layout.addView(quantityTextView);
        layout.addView(quantityEditText);

        // The price field is created even when it is not shown, so the Add handler can always read
        // it; when hidden its text stays empty, parsing fails and the price stays 0.
        final EditText priceEditText = new EditText(activity);
        if (SettingsStore.isPromptForAmmoPrice(activity)) {
            TextView priceTextView = new TextView(activity);
            priceTextView.setText("Price Per Box");
            priceEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            priceEditText.setHint("Price Per Box");
            priceEditText.setText("");
            priceEditText.setSelectAllOnFocus(true);

            layout.addView(priceTextView);
            layout.addView(priceEditText);
        }

        builder.setView(layout);

        builder.setPositiveButton("Add", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // An empty or unparseable field is logged and counts as 0, so such input leaves
                // the count unchanged. Example: boxes "2" and quantity "50" add 100 rounds.
                int boxCount = 0;
                try {
                    boxCount = Integer.parseInt(boxes.getText().toString());
                } catch (NumberFormatException nfe) {
                    Log.e("GunSafe", "Number format exception.", nfe);
                }
                int quantityCount = 0;
                try {
                    quantityCount = Integer.parseInt(quantityEditText.getText().toString());
                } catch (NumberFormatException nfe) {
                    Log.e("GunSafe", "Number format exception.", nfe);
                }
                float price = 0;
                try {
                    // Price is entered per box and stored per round, e.g. 25.00 for a box of 50
                    // gives 0.50. An empty or unparseable field, or no rounds per box, leaves price at 0.
                    price = quantityCount > 0 ? Float.parseFloat(priceEditText.getText().toString()) / quantityCount : 0;
                } catch (NumberFormatException nfe) {
                    Log.e("GunSafe", "Number format exception.", nfe);
                }
                // A null item still shows the dialog, but Add then changes and saves nothing.
                if (ammo != null) {
                    int count = (boxCount * quantityCount);
                    // The old count and per-round price are captured before setCount, so the
                    // weighted average is taken over the stock as it was before this addition.
                    int currentCount = ammo.getCount();
                    float currentPrice = ammo.getPrice();
                    ammo.setCount(ammo.getCount() + count);
                    // The per-box quantity is overwritten with whatever was entered, including 0.
                    ammo.setQuantityPerBox(quantityCount);
                    if (SettingsStore.isPromptForAmmoPrice(activity)) {
                        // The old count and per-round price are combined with the added count and
                        // new per-round price; the result replaces the stored price.
                        float weightedPrice = AmmoStore.getInstance().weightedAverage(currentCount, currentPrice, count, price);
                        ammo.setPrice(weightedPrice);
                    }
                    AmmoStore.getInstance().save(ammo);
                    // Dialog clicks already run on the UI thread, where runOnUiThread runs the
                    // reload at once, after the save above.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            fragment.reloadForm();
                        }
                    });
                }
            }
        });

        // Cancel only dismisses the dialog.
        builder.setNeutralButton("Cancel", (dialog, which) -> onCancelClicked(dialog, which));

        // Remove reads the same box and quantity fields but ignores any price entered.
        builder.setNegativeButton("Remove", (dialog, which) -> removeAmmo(boxes, quantityEditText, ammo, activity, fragment, dialog, which));

        AlertDialog alert = builder.create();
        alert.show();

        // getButton returns the button only after show(), so disabling Add must come after the
        // dialog is shown.
        if (SettingsStore.isPromptForAmmoPrice(activity)) {
            alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            // Add stays disabled while a price is requested; the watcher is handed the dialog so
            // it can control Add as the price is typed.
            priceEditText.addTextChangedListener(new TextWatchers.DialogTextWatcher(alert));
        }
    }

    /**
     * @param boxes     boxes
     * @param quantityEditText quantityEditText
     * @param ammo      ammo
     * @param activity  activity
     * @param fragment  fragment
     * @param dialog    dialog
     * @param which     which
     */
    public static void removeAmmo(final EditText boxes, final EditText quantityEditText, final AmmoItem ammo, final Activity activity, final ReloadListener fragment, DialogInterface dialog, int which) {
        // Parsing works as in Add: an empty or unparseable field is logged and counts as 0.
        int rmBoxes = 0;
        try {
            rmBoxes = Integer.parseInt(boxes.getText().toString());
        } catch (NumberFormatException nfe) {
            Log.e("GunSafe", "Number format exception.", nfe);
        }
        int quantity = 0;
        try {
            quantity = Integer.parseInt(quantityEditText.getText().toString());
        } catch (NumberFormatException nfe) {
            Log.e("GunSafe", "Number format exception.", nfe);
        }
        int count = rmBoxes * quantity;

        if (ammo != null) {
            // Removal clamps at zero rather than going negative. Example: with 80 on hand,
            // removing 2×50=100 leaves 0, while removing 3×20=60 leaves 20.
            ammo.setCount((count <= ammo.getCount()) ? ammo.getCount() - (count) : 0);
            // As with Add, the entered per-box quantity replaces the stored one.
            ammo.setQuantityPerBox(quantity);
            AmmoStore.getInstance().save(ammo);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fragment.reloadForm();
                }
            });
        }
    }

    /**
     * @param dialog   dialog
     * @param which    which
     */
    public static void startNewAmmoActivity(final Activity activity, final String upc, DialogInterface dialog, int which) {
        Intent intent = new Intent(activity, NewEditAmmoActivity.class);
        intent.putExtra("UPC", upc);
        intent.putExtra("CHARACTER", "");
        // The new-item screen opens with the UPC preset, and its result returns to the activity's
        // onActivityResult with request code 3.
        activity.startActivityForResult(intent, 3);
    }

    /**
     * @param dialog dialog
     * @param which  which
     */
    public static void onNeutralClicked(DialogInterface dialog, int which) {
    }

    /**
     * @param dialog dialog
     * @param which  which
     */
    public static void onDismissClicked(DialogInterface dialog, int which) {
    }

    /**
     * @param dialog dialog
     * @param which  which
     */
    public static void onCancelClicked(DialogInterface dialog, int which) {
    }
}
