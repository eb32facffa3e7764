/*
 * Edit form for one ammunition record held in AmmoStore, used both to create a new record and to
 * change an existing one. onCreate fills each field's choices from the store, attaches the count
 * watcher and the increment-size spinner listener, and then must call initAmmoId before
 * loadAmmoData, because loading looks the record up by that id. readAmmoFromForm merges the field
 * values over the stored record, and saveAmmo or saveData writes the result back. A count change,
 * whether typed or made with the buttons, refreshes the total cost. A barcode scan result is
 * stored under the current id at once.
 */
package com.taltedor.firearmenator;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.taltedor.firearmenator.free.R;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import unnamed.AmmoItem;
import unnamed.AmmoStore;
import unnamed.AmmoShopLinks;
import unnamed.KeyboardUtil;
import unnamed.AppLockManager;
import unnamed.SettingsStore;
import unnamed.AmmoDialogs;
import unnamed.HelpDialogs;
import unnamed.CountByDialogs;
import unnamed.ReloadListener;

/**
 * Registers itself as the ReloadListener passed to AmmoDialogs.openAmmoEditor, so that dialog can
 * ask for the form to be refilled through reloadForm.
 */
public class NewEditAmmoActivity extends AbstractFragmentActivity implements ReloadListener {

   /**
    * Both views are assigned in onCreate and are null before it runs; loadAmmoData and
    * toggle_reload_details switch their visibility and text.
    */
   public View reloadDetails;
   public TextView reloadTitle;

   @Override
   public SettingsStore.ContinueCategory getLockType() {
      return SettingsStore.ContinueCategory.AmmoItem;
   }

   /**
    * With a stored record, every field is overwritten from it. Without one, the form stays empty
    * apart from a UPC passed in the "UPC" extra. Either way the images are refreshed at the end.
    */
   public final void loadAmmoData() {
      AmmoItem ammoObj = AmmoStore.getInstance().findById(getItemId());

      if (ammoObj != null) {
         setTextById(R.id.ammo_manufacturer, ammoObj.getManufacturer());
         setTextById(R.id.count, String.valueOf(ammoObj.getCount()));
         setTextById(R.id.ammo_caliber, ammoObj.getCaliber());
         setTextById(R.id.ammo_notes, ammoObj.getNotes());

         // A stored step size that is not among the spinner options leaves the current selection
         // unchanged.
         selectIncrementSize(String.valueOf(ammoObj.getCountBy()));

         setTextById(R.id.ammo_bullet_type, ammoObj.getBulletType());
         setTextById(R.id.ammo_weight, String.valueOf(ammoObj.getWeight()));
         setTextById(R.id.ammo_model, ammoObj.getModel());

         String currencySymbol = SettingsStore.getCurrencySymbol(this);
         setTextById(R.id.cost_per_round,
               currencySymbol + String.format(Locale.US, "%.2f", ammoObj.getCostPerRound()));
         // Count times cost per round; for example, 50 rounds at 0.45 shows the symbol followed by
         // "22.50".
         setTextById(R.id.total_cost,
               currencySymbol + String.format("%.2f", ammoObj.getCount() * ammoObj.getCostPerRound()));
         // A null UPC leaves the field as it is, so the field never shows null text.
         if (ammoObj.getUpc() != null) {
            setTextById(R.id.ammo_upc, ammoObj.getUpc());
         }

         // The reloading section opens already expanded only when at least one of the eight
         // reloading fields is stored. Otherwise it stays hidden, and its fields are not written.
         if (!hasReloadingDetails(ammoObj)) {
            reloadDetails.setVisibility(View.GONE);
            reloadTitle.setText(R.string.add_reloading_details);
         } else {
            reloadDetails.setVisibility(View.VISIBLE);
            reloadTitle.setText(R.string.hide_reloading_details);
            setTextById(R.id.ammo_powder_manufacturer, ammoObj.getPowderManufacturer());
            setTextById(R.id.ammo_powder_model, ammoObj.getPowderModel());
            setTextById(R.id.ammo_primer_manufacturer, ammoObj.getPrimerManufacturer());
            setTextById(R.id.ammo_primer_type, ammoObj.getPrimerType());
            setTextById(R.id.ammo_bullet_diameter, ammoObj.getBulletDiameter());
            setTextById(R.id.ammo_trim_length, ammoObj.getTrimLength());
            setTextById(R.id.ammo_cartridge_length, ammoObj.getCartridgeLength());
            setTextById(R.id.ammo_charge_weight, ammoObj.getChargeWeight());
         }
      } else {
         // No stored record exists under this id, so this is a new entry and the caliber field
         // takes focus.
         findViewById(R.id.ammo_caliber).requestFocus();

         Bundle bundle = getIntent().getExtras();
         if (bundle != null && bundle.containsKey("UPC")) {
            setTextById(R.id.ammo_upc, bundle.getString("UPC"));
         }
      }

      refreshImages();
   }

   /**
    * True when any stored reloading field is non-null and non-empty.
    */
   public final boolean hasReloadingDetails(AmmoItem ammoObj) {
      return isFilled(ammoObj.getPowderManufacturer()) ||
            isFilled(ammoObj.getPowderModel()) ||
            isFilled(ammoObj.getPrimerType()) ||
            isFilled(ammoObj.getPrimerManufacturer()) ||
            isFilled(ammoObj.getBulletDiameter()) ||
            isFilled(ammoObj.getChargeWeight()) ||
            isFilled(ammoObj.getCartridgeLength()) ||
            isFilled(ammoObj.getTrimLength());
   }


   /**
    * The same eight-field test as hasReloadingDetails, applied to the current field text instead
    * of the stored record, so unsaved typing counts.
    */
   public final boolean hasReloadingInputs() {
      return isFilled(getTextById(R.id.ammo_bullet_diameter)) ||
            isFilled(getTextById(R.id.ammo_powder_manufacturer)) ||
            isFilled(getTextById(R.id.ammo_primer_manufacturer)) ||
            isFilled(getTextById(R.id.ammo_primer_type)) ||
            isFilled(getTextById(R.id.ammo_powder_model)) ||
            isFilled(getTextById(R.id.ammo_trim_length)) ||
            isFilled(getTextById(R.id.ammo_cartridge_length)) ||
            isFilled(getTextById(R.id.ammo_charge_weight));
   }

   /**
    * Reloads the step choices so that a value the dialog has just stored can be selected.
    */
   public void populateIncrementSizes() {
      setArrayById(R.id.ammo_increment_size, AmmoStore.getInstance().getCountByOptions());
   }

   @Override
   public String getCategory() {
      return "ammo_count";
   }

   /**
    * Edits are merged over the stored record and no validation happens here; callers such as
    * saveData check isValid first.
    */
   public final void saveAmmo() {
      AmmoItem ammoObj = readAmmoFromForm();
      AmmoStore.getInstance().save(ammoObj);
   }

   /**
    * Takes the "ID" extra when one is present. When there are no extras, or the extra has no "ID",
    * a random UUID is used, which gives a record not yet in the store.
    */
   public final void initAmmoId() {
      if (getIntent().getExtras() != null) {
         setItemId((String) getIntent().getExtras().get("ID"));
      }

      if (getItemId() == null) {
         setItemId(UUID.randomUUID().toString());
      }
   }

   /**
    * Matches on exact text, so a step of 20 needs the option "20".
    */
   public void selectIncrementSize(String countBy) {
      Spinner mySelect = findViewById(R.id.ammo_increment_size);
      List<String> as = Arrays.asList(AmmoStore.getInstance().getCountByOptions());
      int idx = as.indexOf(countBy);
      if (idx > -1) {
         mySelect.setSelection(idx);
      }
   }

   /**
    * Passes the current form state, unsaved edits included, to the dialog. Without a caliber, only
    * a toast is shown.
    */
   public void addAmmoCounts() {
      if (!this.hasCaliber()) {
         Toast.makeText(getApplicationContext(),
               "Please Enter Caliber Before Adding Ammunition Counts", Toast.LENGTH_LONG).show();
      } else {
         AmmoDialogs.openAmmoEditor(this, readAmmoFromForm(), this);
      }
   }

   /**
    * Unreadable count text counts as 0, and the result is clamped at 0. For example, "10" with a
    * step of -20 gives -10, which becomes 0.
    */
   public final void adjustCount(int step) {
      EditText txtCount = findViewById(R.id.count);
      int amount = 0;
      try {
         amount = Integer.parseInt(txtCount.getText().toString());
      } catch (Exception ex) {
         Log.e("GunSafe", ex.getMessage(), ex);
      }
      amount += step;
      if (amount < 0) {
         amount = 0;
      }
      // setText also fires the count TextWatcher, which recalculates the total, so the call below
      // repeats that work.
      txtCount.setText(String.valueOf(amount));
      updateTotalCost();
   }

   public static void onCountChanged(NewEditAmmoActivity activity) {
      activity.updateTotalCost();
   }

   /**
    * The total is rewritten only for a positive cost. An unparsable cost (-1) or a zero cost
    * leaves the previous total text in place.
    */
   public final void updateTotalCost() {
      float costPerRound = getCostPerRound();
      if (costPerRound > 0) {
         float totalCost = costPerRound * getCount();
         setTextById(R.id.total_cost, AmmoStore.getInstance().formatPrice(totalCost, this));
      }
   }

   @Override
   public void saveData() {
      // Invalid input is skipped without any message; the done action shows a toast instead.
      if (isValid()) saveAmmo();
   }

   public void associateUPC(View view) {
      AmmoDialogs.showExternalScanWarning(this);
   }

   /**
    * The selected option text is the step; "20" subtracts 20, and adjustCount keeps the count at 0
    * or more.
    */
   public void decrementCount(View view) {
      Spinner s = findViewById(R.id.ammo_increment_size);
      String countBy = s.getSelectedItem().toString();
      adjustCount(Integer.parseInt(countBy) * -1);
   }

   @Override
   public void reloadForm() {
      // Overwrites the form fields from the stored item. The step sizes are read again first,
      // since the dialog may have stored a quantity per box that is not among them yet.
      populateIncrementSizes();
      loadAmmoData();
   }

   public void incrementCount(View view) {
      // When this setting is on, the plus button opens the add-counts dialog instead of adding the
      // step size.
      if (SettingsStore.isAddAmmoDialogOnIncrement(this)) {
         addAmmoCounts();
         return;
      }
      Spinner s = findViewById(R.id.ammo_increment_size);
      String countBy = s.getSelectedItem().toString();
      adjustCount(Integer.parseInt(countBy));
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Only results that IntentIntegrator recognises are handled here. Everything else goes to the
      // base class.
      if (IntentIntegrator.parseActivityResult(requestCode, resultCode, data) != null) {
         String result = AmmoDialogs.getScanResult(this, requestCode, resultCode, data);
         if (result != null) {
            // The UPC is written to the store at once under the current id, separately from saving
            // the rest of the form.
            AmmoStore.getInstance().saveUpc(getItemId(), result);
            setTextById(R.id.ammo_upc, result);
         }
      } else {
         super.onActivityResult(requestCode, resultCode, data);
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // Returns before any layout is set when the session is invalid, so the view fields stay
      // null.
      if (!isSessionValid()) return;

      // The theme style is applied before setContentView, so the inflated views pick it up.
      getTheme().applyStyle(SettingsStore.getAppTheme(this).getStyleResId(), true);
      setContentView(R.layout.ammo_edit_view);

      if (getActionBar() != null) {
         getActionBar().setDisplayHomeAsUpEnabled(true);
      }

      setArrayById(R.id.ammo_increment_size, AmmoStore.getInstance().getCountByOptions());
      setArrayById(R.id.ammo_manufacturer, AmmoStore.getInstance().getManufacturers());
      setArrayById(R.id.ammo_caliber, AmmoStore.getInstance().getCalibersInUse());
      setArrayById(R.id.ammo_model, AmmoStore.getInstance().getModels());
      setArrayById(R.id.ammo_bullet_type, AmmoStore.getInstance().getBulletTypes());
      setArrayById(R.id.ammo_weight, AmmoStore.getInstance().getWeights());

      setArrayById(R.id.ammo_powder_manufacturer, AmmoStore.getInstance().getPowderManufacturers());
      setArrayById(R.id.ammo_powder_model, AmmoStore.getInstance().getPowderNames());
      setArrayById(R.id.ammo_primer_manufacturer, AmmoStore.getInstance().getPrimerManufacturers());
      setArrayById(R.id.ammo_primer_type, AmmoStore.getInstance().getPrimerTypes());

      reloadDetails = findViewById(R.id.reload_details);
      reloadTitle = findViewById(R.id.reload_title);
      // Hidden at first; loadAmmoData shows the section when stored reloading data exists.
      reloadDetails.setVisibility(View.GONE);

      View countView = findViewById(R.id.count);
      // The listener is attached only when the count view is an EditText.
      if (countView instanceof EditText) {
         ((EditText) countView).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
               onCountChanged(NewEditAmmoActivity.this);
            }
         });
      }

      Spinner spinner = findViewById(R.id.ammo_increment_size);
      spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
         @Override
         public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            // Choosing the "Custom" option opens the dialog for entering a custom step size.
            if ("Custom".equals(spinner.getSelectedItem())) {
               CountByDialogs.showCustomCountByDialog(NewEditAmmoActivity.this);
            }
         }

         @Override
         public void onNothingSelected(AdapterView<?> adapterView) {
         }
      });

      // The id must be set before loading, since loadAmmoData looks up the record by it.
      initAmmoId();
      loadAmmoData();
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      getMenuInflater().inflate(R.menu.ammo, menu);
      return true;
   }

   @Override
   public boolean onMenuItemSelected(int featureId, MenuItem item) {
      if (item.getItemId() == android.R.id.home) {
         // Up navigation closes the form, and the item is still passed to the superclass.
         finish();
      }
      return super.onMenuItemSelected(featureId, item);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      int id = item.getItemId();
      if (id == R.id.action_add_picture) {
         return choosePhotoSource();
      }
      if (id == R.id.action_done) {
         // Uses the same check as saveData: caliber and count must both be non-empty. The activity
         // finishes with RESULT_OK and its own intent.
         if (isValid()) {
            setResult(Activity.RESULT_OK, getIntent());
            finish();
         } else {
            Toast.makeText(getApplicationContext(),
                  R.string.warning_invalid_ammo_data, Toast.LENGTH_LONG).show();
         }
         return true;
      }
      if (id == R.id.action_add_ammo) {
         addAmmoCounts();
         return true;
      }
      if (id == R.id.action_shop_ammo) {
         // The current caliber text is passed to the shop links, whether saved or not.
         AmmoShopLinks.open(this, getTextById(R.id.ammo_caliber));
         return true;
      }
      return super.onOptionsItemSelected(item);
   }

   @Override
   public void onResume() {
      super.onResume();
      // Images are refreshed on resume only while the lock session is still active.
      if (!AppLockManager.getInstance().isSessionExpired()) {
         refreshImages();
      }
      HelpDialogs.maybeShowEditHelp(this);
   }

   public void toggle_reload_details(View view) {
      // On collapse, the title reads as a prompt to show the section when the fields hold input,
      // and as a prompt to add details when they are empty.
      if (reloadDetails.isShown()) {
         KeyboardUtil.collapse(this, reloadDetails);
         if (hasReloadingInputs()) {
            reloadTitle.setText(R.string.show_reloading_details);
         } else {
            reloadTitle.setText(R.string.add_reloading_details);
         }
      } else {
         reloadDetails.setVisibility(View.VISIBLE);
         KeyboardUtil.expand(this, reloadDetails);
         reloadTitle.setText(R.string.hide_reloading_details);
      }
   }

   /**
    * Starts from the stored record when there is one, so properties this form does not set keep
    * their stored values.
    */
   public final AmmoItem readAmmoFromForm() {
      AmmoItem ammo = AmmoStore.getInstance().findById(getItemId());
      if (ammo == null) ammo = new AmmoItem();
      ammo.setId(getItemId());
      ammo.setCaliber(getTextById(R.id.ammo_caliber));
      ammo.setManufacturer(getTextById(R.id.ammo_manufacturer));
      ammo.setCount(getCount());
      ammo.setModel(getTextById(R.id.ammo_model));
      ammo.setBulletType(getTextById(R.id.ammo_bullet_type));
      ammo.setUpc(getTextById(R.id.ammo_upc));
      String weightText = getTextById(R.id.ammo_weight);
      // An empty weight field keeps the record's current weight instead of setting 0.
      if (weightText != null && !weightText.isEmpty()) {
         ammo.setWeight(Integer.parseInt(weightText));
      }
      Spinner s = findViewById(R.id.ammo_increment_size);
      String countBy = s.getSelectedItem().toString();
      // The step size is saved from the spinner selection text.
      ammo.setCountBy(Integer.parseInt(countBy));
      ammo.setNotes(getTextById(R.id.ammo_notes));

      ammo.setBulletDiameter(getTextById(R.id.ammo_bullet_diameter));
      ammo.setPowderManufacturer(getTextById(R.id.ammo_powder_manufacturer));
      ammo.setPowderModel(getTextById(R.id.ammo_powder_model));
      ammo.setPrimerManufacturer(getTextById(R.id.ammo_primer_manufacturer));
      ammo.setPrimerType(getTextById(R.id.ammo_primer_type));
      ammo.setTrimLength(getTextById(R.id.ammo_trim_length));
      ammo.setCartridgeLength(getTextById(R.id.ammo_cartridge_length));
      ammo.setChargeWeight(getTextById(R.id.ammo_charge_weight));

      // An unparsable cost keeps the stored cost of the existing item
      float cost = getCostPerRound();
      // A cost of 0 is valid and is saved. Only the -1 sentinel falls back to the stored cost.
      if (cost >= 0) {
         ammo.setCostPerRound(cost);
      } else {
         AmmoItem existingAmmo = AmmoStore.getInstance().findById(getItemId());
         // A new record with an unparsable cost keeps the default cost of a new AmmoItem.
         if (existingAmmo == null) return ammo;
         ammo.setCostPerRound(existingAmmo.getCostPerRound());
      }

      return ammo;
   }

   public final boolean isValid() {
      // Only emptiness is checked: a count such as "abc" passes here, and getCount then reads it
      // as 0.
      return !getTextById(R.id.ammo_caliber).isEmpty() &&
            !getTextById(R.id.count).isEmpty();
   }

   public final boolean hasCaliber() {
      return !getTextById(R.id.ammo_caliber).isEmpty();
   }

   public final boolean isFilled(String text) {
      return text != null && !text.isEmpty();
   }

   /**
    * Unparsable or empty text gives 0, for example "" gives 0.
    */
   public int getCount() {
      int result = 0;
      try {
         result = Integer.parseInt(getTextById(R.id.count));
      } catch (NumberFormatException nfe) {
         Log.d("GunSafe", "NumberFormatException ammo count");
      }
      return result;
   }

   /**
    * Returns -1 when the field cannot be parsed. loadAmmoData writes the cost as symbol plus
    * "%.2f" in Locale.US, the form parseFloat reads, so the symbol is stripped first. For
    * example, with symbol "$", "$0.45" becomes 0.45.
    */
   public float getCostPerRound() {
      // The sentinel is negative so that a real cost of 0 can be told apart: readAmmoFromForm
      // keeps the stored cost only on a negative value.
      float result = -1;
      try {
         String costText = getTextById(R.id.cost_per_round);
         String symbol = SettingsStore.getCurrencySymbol(this);
         costText = costText.replace(symbol, "");
         result = Float.parseFloat(costText);
      } catch (NumberFormatException nfe) {
         Log.e("GunSafe", nfe.getMessage(), nfe);
      }

      return result;
   }
}
