/*
 * Edits a single gun record, whether it is new or already stored. onCreate checks the session,
 * applies the text-size style and builds the layout. initSection fills the suggestion lists,
 * attaches the text watchers, settles the item id and loads any stored gun into the form. saveData
 * starts from the stored gun (or a blank one), copies the form over it with fillGunFromForm, and
 * applies any sale change held in pendingGun. It skips the save when hasGunData finds nothing
 * worth keeping, and otherwise also records the chosen location. Sale and unsold changes from the
 * sell screen or the menu wait in pendingGun until the next saveData.
 */
package com.taltedor.firearmenator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.taltedor.firearmenator.data.MediaManager;
import com.taltedor.firearmenator.free.R;

import java.util.List;
import java.util.UUID;

import unnamed.Accessory;
import unnamed.AccessoryStore;
import unnamed.AmmoStore;
import unnamed.AppLockManager;
import unnamed.Firearm;
import unnamed.GunDocumentHandler;
import unnamed.GunPrinter;
import unnamed.GunRepository;
import unnamed.HelpDialogs;
import unnamed.LocationDatabase;
import unnamed.LocationItem;
import unnamed.SettingsStore;
import unnamed.ValueProvider;

/**
 * Screen for one gun. The gun is identified by getItemId, and the same id keys the repository,
 * images, accessories, location lookups and the sell and NFA screens.
 */
public class NewEditGunActivity extends AbstractFragmentActivity {
    /**
     * Sale state that has not been saved yet, or null when there is none. It is set by the sell
     * result (request 1) and by mark-unsold, read first by onPrepareOptionsMenu, and copied into
     * the saved gun and cleared by saveData.
     */
    public Firearm pendingGun;

    @Override
    public String getCategory() {
        // Category key for this screen; openNfaDetails passes it to NFAActivity as the table name,
        // matching the literal "guns" used elsewhere for images and locations.
        return "guns";
    }

    @Override
    public SettingsStore.ContinueCategory getLockType(){
        return SettingsStore.ContinueCategory.GunItem;
    }

    /**
     * Copies every form field onto gun, including the id from getItemId. The three numeric fields
     * are parsed in try blocks. Unparsable text such as "" or "12a" throws, and the setter is then
     * skipped, so the gun keeps the value it already had: its default for a new Firearm, or its
     * stored value when saveData passes in a gun from the repository.
     */
    public final void fillGunFromForm(Firearm gun) {
        gun.setId(getItemId());

        gun.setName(this.getTextById(R.id.name));
        gun.setManufacturer(this.getTextById(R.id.manufacturer));
        gun.setModel(getTextById(R.id.model));

        gun.setAction(getTextById(R.id.action));

        gun.setCaliber(this.getTextById(R.id.caliber));
        gun.setSecondaryCaliber(this.getTextById(R.id.secondary_caliber));
        gun.setSerialNumber(this.getTextById(R.id.serial_number));

        gun.setType(getTextById(R.id.type));
        gun.setDateAcquired(getDateMillis(R.id.date_acquired_id));
        gun.setDateCleaned(this.getDateMillis(R.id.date_cleaned_id));
        gun.setCost(getTextById(R.id.cost));
        gun.setValue(getTextById(R.id.value));

        gun.setNotes(getTextById(R.id.gun_notes));
        gun.setFinish(getTextById(R.id.finish));

        try{
            gun.setYearOfManufacture(Long.parseLong(getTextById(R.id.year_of_manufacture_id)));
        } catch (Exception e){
            // something went wrong, fall back to default
            Log.e("GunSafe", e.getMessage(), e);
        }
        gun.setCountryOfManufacture(getTextById(R.id.country_of_manufacture));

        // The spinner position is used as a MeasureUnit ordinal. That only holds because
        // initSection fills the adapter from MeasureUnit.values() in the same order.
        if (findViewById(R.id.inches_cm_id) != null) {
            Spinner inches_cm = (Spinner) findViewById(R.id.inches_cm_id);
            gun.setMeasureUnit(Firearm.MeasureUnit.values()[inches_cm.getSelectedItemPosition()]);
        } else {
            gun.setMeasureUnit(Firearm.MeasureUnit.INCHES);
            Log.i("GunSafe", "The inches cm id spinner was null.");
        }

        try{
            gun.setBarrelLength(Float.parseFloat(getTextById(R.id.barrel_length)));
        } catch (Exception e){
            // something went wrong, fall back to default
            Log.e("GunSafe", e.getMessage(), e);
        }
        try{
            gun.setRoundsFired(Integer.parseInt(getTextById(R.id.gun_rounds_fired)));
        } catch (Exception e){
            // something went wrong, fall back to default
            Log.e("GunSafe", e.getMessage(), e);
        }
    }


    /**
     * In test mode this shows the upgrade screen instead of the document. onActivityResult calls
     * it after a confirmed sale.
     */
    public final void openGunDocument(){
        if(AppLockManager.isTestMode()) {
            // Open paywall
            showUpgrade();
        } else {
            // The bill of sale reads the stored gun, so the sale still held in pendingGun is saved
            // first.
            saveData();
            GunDocumentHandler.openNflDocument(this, getItemId());
        }
    }

    /**
     * Initialize the gun ID, if not set generate a new random ID
     */
    public final void initGunId() {
        // An "ID" extra from the launching intent selects an existing gun. createAccessoryButton
        // launches the accessory screen the same way.
        if (getIntent().getExtras() != null) {
            setItemId((String) getIntent().getExtras().get("ID"));
        }
        // Only when no id was supplied does the gun get a fresh random UUID string, which makes it
        // a new gun until saveData stores it. This must run before loadGunFields, which looks the
        // gun up by this id.
        if(getItemId() == null) {
            setItemId(UUID.randomUUID().toString());
        }

    }

    /**
     * GONE rather than INVISIBLE, so hidden rows take no space. A missing label is skipped
     * silently; a missing value view is logged.
     */
    public final void setViewPairVisible(int label, int value, boolean isVisible){
        View v = findViewById(label);
        if (v != null){
            v.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
        v = findViewById(value);
        if (v != null){
            v.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }else{
            Log.i("GunSafe", "The view was null for id: " + value);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {


        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 comes from the sell screen and request 2 from NFAActivity, which is only
        // logged. With null data nothing changes.
        if (requestCode == 1 && data != null) {


            // The sale extras are copied into pendingGun whatever the result code; only opening
            // the document depends on RESULT_OK.
            String  sellerName = data.getExtras().getString("EXTRA_SELLER_ID");
            String  buyerName = data.getExtras().getString("EXTRA_BUYER_ID");
            String  price = data.getExtras().getString("EXTRA_PRICE");
            // Bundle.getLong returns 0 when EXTRA_DATE is absent.
            long 	date = data.getExtras().getLong("EXTRA_DATE");
            String  notes = data.getExtras().getString("EXTRA_NOTES");

            // An existing pendingGun is reused, so a sale overwrites an earlier unsaved
            // mark-unsold field by field.
            if (pendingGun == null) {
                pendingGun = new Firearm();
            }
            pendingGun.setSellerId(sellerName);
            pendingGun.setBuyerId(buyerName);
            pendingGun.setSoldPrice(price);
            pendingGun.setDateSold(date);
            pendingGun.setSold(true);
            pendingGun.setSoldNotes(notes);
            updateSoldFields(pendingGun);

            if(resultCode == Activity.RESULT_OK){
                openGunDocument();
            }
        } else {
            if (requestCode == 2) {
                Log.d("GunSafe","NFA");

            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // With an invalid session this returns before setContentView, so none of the form setup
        // below runs.
        if (!isSessionValid()){
            return;
        }

        // The style is applied with force=true before setContentView, so the inflated views pick
        // up the user's text size; applying it after inflation would not restyle them.
        int styleResourceId = SettingsStore.getTextSize(this).getStyleId();
        final Resources.Theme theme = getTheme();
        theme.applyStyle(styleResourceId, true);

        setContentView(R.layout.gun_edit_view);

        if(getActionBar() != null)
            getActionBar().setDisplayHomeAsUpEnabled(true);

        initSection();
    }

    /**
     * Fills the suggestion lists and spinners, then attaches the watchers, then sets the id and
     * loads the gun. Because the watchers go on first, filling the fields in loadGunFields can
     * fire them. SerialNumberWatcher ignores the gun's own id, and GunLookupWatcher fills only
     * guns not yet stored, so loading an existing gun neither flags it as a duplicate nor
     * overwrites it.
     */
    private void initSection() {

        setArrayById(R.id.manufacturer, GunRepository.getInstance().getManufacturers());
        // Starts with the model list for an empty manufacturer; ModelWatcher refills it whenever
        // the manufacturer text changes.
        setArrayById(R.id.model, GunRepository.getInstance().getModels(""));
        setArrayById(R.id.action, GunRepository.getInstance().getActions());
        setArrayById(R.id.type, GunRepository.getInstance().getTypes());
        setArrayById(R.id.caliber, GunRepository.getInstance().getCalibers());
        setArrayById(R.id.secondary_caliber, GunRepository.getInstance().getCalibers());
        setArrayById(R.id.finish, GunRepository.getInstance().getFinishes());
        setArrayById(R.id.country_of_manufacture, GunRepository.getInstance().getCountries());

        // Show the location picker only if more than one location exists
        List<LocationItem> locations = LocationDatabase.getInstance().getAllLocations();
        // With zero or one location the picker is hidden, and saveData then skips the location
        // lookup because the spinner is GONE.
        if(locations.size() < 2){
            findViewById(R.id.location_layout).setVisibility(View.GONE);
        }
        else {
            findViewById(R.id.location_layout).setVisibility(View.VISIBLE);
            setListById(R.id.location, locations);
        }

        Spinner measurements_spinner =  ((Spinner) findViewById(R.id.inches_cm_id));
        // The adapter order defines the ordinals that fillGunFromForm and loadGunFields convert to
        // and from MeasureUnit.
        measurements_spinner.setAdapter(new ArrayAdapter<Firearm.MeasureUnit>(this, R.layout.list_item, Firearm.MeasureUnit.values()));

        // Set up Rounds on hand
        EditText gun_caliber = (EditText)findViewById(R.id.caliber);
        // Each caliber field drives its own rounds-available view, so the primary and secondary
        // calibers are counted separately.
        gun_caliber.addTextChangedListener(new RoundsWatcher(R.id.gun_rounds_available));

        // Set up Rounds on hand for secondary caliber
        EditText gun_caliber2 = (EditText)findViewById(R.id.secondary_caliber);
        gun_caliber2.addTextChangedListener(new RoundsWatcher(R.id.gun_rounds_available_additional));

        EditText model = (EditText)findViewById(R.id.model);
        model.addTextChangedListener(new GunLookupWatcher());

        EditText manufacturer = (EditText) findViewById(R.id.manufacturer);
        manufacturer.addTextChangedListener(new ModelWatcher());

        EditText serialNumber = (EditText) findViewById(R.id.serial_number);
        serialNumber.addTextChangedListener(new SerialNumberWatcher());

        initGunId();
        loadGunFields();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.gun, menu);
        // Selling is hidden in test mode when the menu is first built.
        if(AppLockManager.isTestMode()) {
            menu.findItem(R.id.action_sell).setVisible(false);
        }
        return true;
    }
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Home closes the screen and the PDF item prints the gun by its id; both cases still
        // return the superclass result.
        if(item.getItemId() == android.R.id.home)
        {
            finish();
        }
        else if (item.getItemId() == R.id.action_pdf)
        {
            GunPrinter.printGun(this, this.getItemId());
        }
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        if (id == R.id.action_add_picture) {
            return choosePhotoSource();
        } else if (id == R.id.action_done) {
            // Hands back the launching intent unchanged, with RESULT_OK.
            setResult(RESULT_OK, getIntent());
            finish();
            return true;
        } else if (id == R.id.action_sell) {
            Intent intent = new Intent(NewEditGunActivity.this, SellGunActivity.class);
            intent.putExtra("GUN_ID", getItemId());
            // Request code 1 routes the result to the sale branch of onActivityResult.
            startActivityForResult(intent, 1);
            return true;
        } else if(id == R.id.action_mark_unsold) {
            // Marks the gun unsold with a blank Firearm. saveData copies the seller, buyer, price,
            // date and notes of pendingGun as well as the flag, so the stored sale details are
            // replaced by a new Firearm's values, not only the sold flag.
            pendingGun = new Firearm();
            pendingGun.setSold(false);
            updateSoldFields(pendingGun);
            return true;
        } else if (id == R.id.action_edit_nfa_details) {
            openNfaDetails();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);

        // An unsaved change in pendingGun decides the sold state ahead of the stored gun, so the
        // menu reflects a sale made in this session before it is saved.
        boolean sold = false;
        if(pendingGun != null) {
            sold = pendingGun.isSold();
        }
        else
        {
            Firearm currentGun = GunRepository.getInstance().findById(getItemId());
            if(currentGun != null) {
                sold = currentGun.isSold();
            }
        }

        // A throwaway gun built from the current form. hasGunData may rename it "Unnamed Gun", but
        // it is discarded, so nothing is saved here.
        Firearm uiGun = new Firearm();
        fillGunFromForm(uiGun);

        // If all items are empty, do not allow an empty gun to be sold
        menu.findItem(R.id.action_sell).setVisible(hasGunData(uiGun));

        // A sold gun keeps the sell item visible (when data exists) under the sold title and
        // offers mark-unsold; an unsold gun hides mark-unsold.
        if(sold){
            menu.findItem(R.id.action_sell).setTitle(R.string.action_sell_gun_sold);
            menu.findItem(R.id.action_mark_unsold).setVisible(true);
        }
        else {
            menu.findItem(R.id.action_sell).setTitle(R.string.action_sell_gun);
            menu.findItem(R.id.action_mark_unsold).setVisible(false);
        }
        return true;
    }

    @Override
    public void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Puts back the dates stored by onSaveInstanceState under the same keys; a missing key
        // reads as 0.
        setDateMillis(R.id.date_acquired_id, savedInstanceState.getLong("date_acquired"));
        setDateMillis(R.id.date_cleaned_id, savedInstanceState.getLong("date_cleaned"));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Images are refreshed only while the session is live; the edit help check runs either
        // way.
        if(!AppLockManager.getInstance().isSessionExpired()) {
            refreshImages();
        }
        HelpDialogs.maybeShowEditHelp(this);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // The two dates are saved as millis by hand, so rotation or process recreation keeps them.
        outState.putLong("date_acquired", getDateMillis(R.id.date_acquired_id));
        outState.putLong("date_cleaned", getDateMillis(R.id.date_cleaned_id));
    }


    /**
     * Starts from the stored gun so that fields the form does not cover keep their stored values,
     * then applies the form, then the pending sale state.
     */
    @Override
    public void saveData() {
        // Retrieve the current gun information if it exists
        Firearm gun = GunRepository.getInstance().findById(this.getItemId());
        if(gun == null) {
            gun = new Firearm();
        }
        fillGunFromForm(gun);

        if(pendingGun != null)
        {
            gun.setSellerId(pendingGun.getSellerId());
            gun.setBuyerId(pendingGun.getBuyerId());
            gun.setSoldPrice(pendingGun.getSoldPrice());
            gun.setDateSold(pendingGun.getDateSold());
            gun.setSold(pendingGun.isSold());
            gun.setSoldNotes(pendingGun.getSoldNotes());
            // pendingGun is cleared before the empty check, so an empty form also drops the
            // pending sale change.
            pendingGun = null;
        }


        // If all items are empty, do not allow an empty gun to be created
        if(!hasGunData(gun))
        {
            return;
        }

        // The location is written only after the gun is saved, as a lookup from the location id to
        // this gun id under "guns"; loadGunFields reads it back with the same key.
        GunRepository.getInstance().save(gun);

        // Save location
        Spinner location_spinner = (Spinner) findViewById(R.id.location);
        // Check to see if we are showing this field
        if(location_spinner != null && location_spinner.getVisibility() != View.GONE)
        {
            LocationItem selectedLocation = (LocationItem) location_spinner.getSelectedItem();
            if(selectedLocation != null)
            {
                // Save the selected location
                String gunId = gun.getId();
                LocationDatabase.getInstance().addLookup(selectedLocation.getId(), gunId, "guns");
            }
        }
    }

    /**
     * Returns true when the name or model is set. Otherwise photos stored under this id are
     * enough, and the name is left empty. Failing that, any of caliber, cost, manufacturer, serial
     * number or type counts, and the gun is renamed "Unnamed Gun" as a side effect. Fields such as
     * notes, action, finish or value alone do not count, so a gun with only notes is treated as
     * empty.
     */
    public final boolean hasGunData(Firearm gun) {
        if(gun.getName().length() == 0
                && gun.getModel().length() == 0)
        {
            byte[][] pic_array = MediaManager.getInstance().getImages("guns", getItemId());
            if(pic_array.length == 0)
            {
                // If we have no photos but do have data fields, name a default name
                if(gun.getCaliber().length() == 0
                        && gun.getCost().length() == 0
                        && gun.getManufacturer().length() == 0
                        && gun.getSerialNumber().length() == 0
                        && gun.getType().length() == 0
                )
                {
                    return false;
                }
                gun.setName("Unnamed Gun");
            }
        }
        return true;
    }

    /**
     * True until the first successful save puts this id in the repository; GunLookupWatcher relies
     * on it to fill fields only for new guns.
     */
    public final boolean isNewGun() {
        return ((GunRepository.getInstance().findById(getItemId()) == null));
    }

    /**
     * The View argument is unused; this only delegates to openNfaDetails.
     */
    public void openNFAActivity(View view) {
        openNfaDetails();
    }

    public void openNfaDetails() {
        Intent intent = new Intent(NewEditGunActivity.this, NFAActivity.class);
        intent.putExtra("ITEM_ID", getItemId());
        intent.putExtra("TABLE_NAME", getCategory());
        // Request code 2 is only logged in onActivityResult.
        startActivityForResult(intent, 2);
    }

    /**
     * A stored gun fills every field and the sold state. A new gun gets focus on the name, unsold
     * sold-fields, and hidden rounds-available views. Numbers are shown with String.valueOf, so a
     * zero year shows "0" and a zero barrel length shows "0.0".
     */
    public final void loadGunFields() {
        Firearm gun = GunRepository.getInstance().findById(this.getItemId());
        if (gun != null) {
            setTextById(R.id.name, gun.getName());
            setTextById(R.id.manufacturer, gun.getManufacturer());
            setTextById(R.id.model, gun.getModel());
            setTextById(R.id.action, gun.getAction());
            setTextById(R.id.caliber, gun.getCaliber());
            setTextById(R.id.secondary_caliber, gun.getSecondaryCaliber());
            setTextById(R.id.serial_number, gun.getSerialNumber());
            setTextById(R.id.type, gun.getType());
            setDateMillis(R.id.date_acquired_id, gun.getDateAcquired());
            setDateMillis(R.id.date_cleaned_id, gun.getDateCleaned());
            setTextById(R.id.year_of_manufacture_id, String.valueOf(gun.getYearOfManufacture()));
            setTextById(R.id.country_of_manufacture, gun.getCountryOfManufacture());

            updateSoldFields(gun);

            setTextById(R.id.cost, gun.getCost());
            setTextById(R.id.value, gun.getValue());

            setTextById(R.id.gun_notes, gun.getNotes());
            setTextById(R.id.gun_rounds_fired,String.valueOf(gun.getRoundsFired()));
            setTextById(R.id.barrel_length, String.valueOf(gun.getBarrelLength()));

            ((Spinner) findViewById(R.id.inches_cm_id)).setSelection(gun.getMeasureUnit().ordinal());
            setTextById(R.id.finish, gun.getFinish());
        } else {
            // If this is a new gun, set focus to the name field
            findViewById(R.id.name).requestFocus();

            Firearm tempGun = new Firearm();
            tempGun.setSold(false); // Cheap way to set up the fields as if the gun is unsold
            updateSoldFields(tempGun);

            // Only the primary rounds-available pair is hidden for a new gun; RoundsWatcher still
            // writes its text, but its visibility is not restored here.
            findViewById(R.id.gun_rounds_available).setVisibility(View.GONE);
            findViewById(R.id.gun_rounds_available_label).setVisibility(View.GONE);
        }

        // Hide label if there are no available accessories
        List<Accessory> accessories = AccessoryStore.getInstance().getAccessoriesForGun(this.getItemId());
        // The label is hidden when there are no accessories. Buttons are appended to the layout,
        // so each call adds a fresh set; initSection calls this once.
        if(accessories.isEmpty())
        {
            findViewById(R.id.related_accessories_label).setVisibility(View.GONE);
        }
        for (Accessory relatedAccessory : accessories){
            Button acc_button = createAccessoryButton(relatedAccessory);
            ((LinearLayout) findViewById(R.id.related_accessories_Layout)).addView(acc_button);
        }

        // A missing location gives indexOf -1, which Math.max turns into position 0.
        LocationItem location = LocationDatabase.getInstance().getLocationForForeign(this.getItemId(), "guns");
        List<LocationItem> locations = LocationDatabase.getInstance().getAllLocations();
        Spinner location_spinner = (Spinner) findViewById(R.id.location);
        // The index is looked up in a fresh getAllLocations list, matching the list the spinner
        // was filled from in initSection.
        // A gun with no location shows the first entry, ROOT ("None").
        location_spinner.setSelection(Math.max(0, locations.indexOf(location)));
        // Images are loaded here for the first display; onResume refreshes them again.
        refreshImages();
    }

    /**
     * Sold: the date-sold pair is shown, locked, and set to the sale date. Unsold: the pair is
     * hidden and editable, and the date view is left as it was.
     */
    public void updateSoldFields(Firearm gun) {
        setViewPairVisible(R.id.date_sold_label, R.id.date_sold_id, gun.isSold());

        // Lock input field if we are already sold.
        setDateEditable(R.id.date_sold_id,  !gun.isSold());
        if(gun.isSold()){
            setDateMillis(R.id.date_sold_id, gun.getDateSold());
        }
    }

    /**
     * Recounts the ammo on hand for the typed caliber after every edit of the watched caliber
     * field, and writes the total to viewId. viewId is fixed per instance, so one watcher serves
     * one output view.
     */
    public class RoundsWatcher implements TextWatcher {
        public int viewId;
        public RoundsWatcher(int viewId){
            this.viewId = viewId;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String caliber = s.toString();
            // Each keystroke triggers a lookup; typing "9mm" looks up "9", then "9m", then "9mm".
            int amount = AmmoStore.getInstance().getTotalCountForCaliber(caliber);
            setTextById(viewId, String.valueOf(amount));
        }
    }

    /**
     * Suggests a known gun from the current manufacturer text and the new model text, and for a
     * gun not yet stored overwrites the action, calibers, type, sold fields, value, notes, rounds
     * fired, barrel length, unit and finish. The name, manufacturer, serial number, cost, dates,
     * year and country are left untouched.
     */
    public class GunLookupWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            ValueProvider valueProvider = ValueProvider.getInstance();
            Firearm predictedGun = valueProvider.findByModel(getTextById(R.id.manufacturer), s.toString());
            if(predictedGun != null && isActivityNewGun(NewEditGunActivity.this)) {
                setTextById(R.id.action, predictedGun.getAction());
                // Setting the calibers here fires the RoundsWatchers, so the rounds on hand update
                // too.
                setTextById(R.id.caliber, predictedGun.getCaliber());
                setTextById(R.id.secondary_caliber, predictedGun.getSecondaryCaliber());
                setTextById(R.id.type, predictedGun.getType());
                updateSoldFields(predictedGun);
                setTextById(R.id.value, predictedGun.getValue());

                setTextById(R.id.gun_notes, predictedGun.getNotes());
                setTextById(R.id.gun_rounds_fired,String.valueOf(predictedGun.getRoundsFired()));
                setTextById(R.id.barrel_length, String.valueOf(predictedGun.getBarrelLength()));
                ((Spinner) findViewById(R.id.inches_cm_id)).setSelection(predictedGun.getMeasureUnit().ordinal());
                setTextById(R.id.finish, predictedGun.getFinish());
            }
        }
    }

    /**
     * Refills the model suggestions for the current manufacturer text after every change,
     * including when it is cleared.
     */
    public class ModelWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
                setArrayById(R.id.model, GunRepository.getInstance().getModels(s.toString()));
        }
    }

    /**
     * Warns when the serial number already belongs to another stored gun. Texts of four characters
     * or fewer are not checked: "AB12" is skipped and "AB123" is looked up. While a match exists,
     * each further edit shows a new dialog.
     */
    public class SerialNumberWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if(s.length() > 4) {
                List<Firearm> guns = GunRepository.getInstance().findBySerialNumber(s.toString());
                // Drops this gun's own record so that editing or loading a stored gun does not
                // match itself.
                guns.removeIf(gun -> gun.getId().equals(getItemId()));
                if(!guns.isEmpty()){
                    AlertDialog.Builder builder = new AlertDialog.Builder(NewEditGunActivity.this);

                    // Custom title for the duplicate warning
                    TextView titleBox = new TextView(NewEditGunActivity.this);
                    titleBox.setText("This serial number is already associated with a Gun.");
                    titleBox.setBackgroundColor(Color.DKGRAY);
                    titleBox.setPadding(10, 10, 10, 10);
                    titleBox.setGravity(Gravity.CENTER);
                    titleBox.setTextColor(Color.WHITE);
                    titleBox.setTextSize(20);
                    builder.setCustomTitle(titleBox);

                    // One display name per matching gun; tapping an entry does nothing extra.
                    CharSequence names[] = new CharSequence[guns.size()];
                    int i = 0;
                    for (Firearm d : guns){
                        names[i] = GunRepository.getDisplayName(d);
                        i++;
                    }

                    builder.setItems(names, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    // Clearing sets the text to "", which fires this watcher again with length 0,
                    // so no new lookup is made.
                    builder.setNeutralButton("Clear Serial Number", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            ((EditText) findViewById(R.id.serial_number)).setText("");
                        }
                    });

                    builder.setNegativeButton("Allow duplicate", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Keep the duplicate serial number
                        }
                    });

                    builder.setCancelable(true);

                    AlertDialog dlg = builder.create();
                    dlg.show();
                }
            }
        }
    }

    /**
     * Static wrapper around isNewGun, used from the inner watcher with the outer instance.
     */
    public static boolean isActivityNewGun(NewEditGunActivity a){
        return a.isNewGun();
    }


    /**
     * Builds a borderless button for a related accessory, showing its primary image above its
     * display name; tapping it opens a popup with an edit action.
     */
    public final Button createAccessoryButton(Accessory acc) {
        final Button button = new Button(this);

        int buttonWidth = 100;
        int buttonHeight = 100;

        String component = MediaManager.getInstance().getPrimaryImageName("accessories", acc.getId());
        // The image bytes are read before Glide runs; Glide then decodes them asynchronously to a
        // 100 by 100 bitmap.
        byte[] image = MediaManager.getInstance().readImage(component);

        CustomTarget<Bitmap> bt = new CustomTarget<Bitmap>(buttonWidth, buttonHeight){

            @Override
            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                BitmapDrawable imageDrawable = new BitmapDrawable(getResources(), resource);
                // setCompoundDrawables uses the drawable's own bounds, so they must be set here,
                // or the image would not appear at the intended size.
                imageDrawable.setBounds(0, 0, buttonWidth, buttonHeight);
                button.setCompoundDrawables(null,imageDrawable,null,null );
            }

            @Override
            public void onLoadCleared(Drawable drawable) {
                // Nothing to clear
            }
        };
        Glide.with(this).asBitmap().load(image)
                .into(bt);


        CharSequence name = AccessoryStore.displayName(acc);

        button.setText(name);
        // The size comes from a resolved dimension attribute, so it is applied in raw pixels.
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, SettingsStore.resolveDimension(this, R.attr.font_xsmall));

        // The accessory id is stored on the view so the click listener can read it back from the
        // clicked view.
        button.setTag(R.id.tag_accessory_id, acc.getId());
        button.setBackgroundDrawable(null);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                PopupMenu popup = new PopupMenu(NewEditGunActivity.this, view);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (R.id.related_accessory_edit == item.getItemId()) {
                            final Intent i = new Intent(NewEditGunActivity.this, NewEditAccessoryActivity.class);
                            // Opens the accessory editor with the same "ID" extra this screen
                            // reads in initGunId.
                            i.putExtra("ID", view.getTag(R.id.tag_accessory_id).toString());
                            startActivity(i);
                        }
                        // Returns false for every item, including edit.
                        return false;
                    }
                });

                popup.inflate(R.menu.related_accessory_popup);
                popup.show();
            }
        });

        return button;
    }

}
