/*
 * Provides the screen for creating or editing one accessory record. onCreate resolves the record
 * id from the launching intent (or makes a new UUID), fills suggestion lists and unit spinners,
 * then calls loadAccessory to populate the form. The accessory-type spinner drives which field
 * layouts are visible: common fields stay shown, and each type adds its own fields. Related guns
 * are kept as tagged buttons in one layout, and that layout is the only source of the gun list
 * written back on save. saveData writes to AccessoryStore only when isValidAccessory finds a
 * selected type and at least one filled field.
 */
package com.taltedor.firearmenator;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.taltedor.firearmenator.data.MediaManager;
import com.taltedor.firearmenator.free.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import unnamed.Accessory;
import unnamed.Accessory.AccessoryField;
import unnamed.Accessory.AccessoryType;
import unnamed.AccessoryStore;
import unnamed.AmmoStore;
import unnamed.AppLockManager;
import unnamed.GunRepository;
import unnamed.SettingsStore;

/**
 * Unchecked warnings are suppressed for the raw ArrayAdapter cast used in selectUnit.
 */
@SuppressWarnings("unchecked")
public class NewEditAccessoryActivity extends AbstractFragmentActivity {


    /**
     * Spinner adapter backed directly by AccessoryType.values(), so a spinner position equals the
     * type's ordinal; loadAccessory and AccessoryTypeSelectedListener both rely on that match.
     */
    public class AccessoryTypeAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return Accessory.AccessoryType.values().length;
        }

        @Override
        public Object getItem(int i) {
            return Accessory.AccessoryType.values()[i];
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            TextView textView;
            textView = new TextView(NewEditAccessoryActivity.this);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, SettingsStore.resolveDimension(NewEditAccessoryActivity.this, R.attr.font_large));
            textView.setPadding(10, 15, 5, 15);
            Object item = getItem(i);
            // Enum items show their label rather than their constant name.
            textView.setText(item instanceof Accessory.AccessoryType ? ((Accessory.AccessoryType) item).getLabel() : String.valueOf(item));

            return textView;
        }
    }

    /**
     * Reacts to type changes by hiding every type-specific field before showing the chosen type's
     * fields, so fields left over from the previous type disappear.
     */
    public class AccessoryTypeSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
            // Position is used as an ordinal index, which holds because the adapter lists values()
            // in order.
            Accessory.AccessoryType aType = Accessory.AccessoryType.values()[position];
            hideUnusedFields();
            showFieldsForType(aType);
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
            // With no selection only the common fields remain visible.
            hideUnusedFields();
        }
    }


    /**
     * Orders gun ids by their display names from GunRepository, using case-sensitive
     * String.compareTo; for example, ids whose names are "Rifle" and "pistol" sort with "Rifle"
     * first, because uppercase letters come before lowercase.
     */
    public static class GunNameComparator implements Comparator<String> {


        @Override
        public int compare(String left, String right) {

            String leftName = GunRepository.getDisplayName(GunRepository.getInstance().findById(left));
            String rightName = GunRepository.getDisplayName(GunRepository.getInstance().findById(right));

            return leftName.compareTo(rightName);

        }

    }

    @Override
    public SettingsStore.ContinueCategory getLockType() {
        // Tells the base activity which lock category this screen belongs to.
        return SettingsStore.ContinueCategory.AccessoryItem;

    }

    @Override
    public String getCategory() {
        // Category key this screen reports to the base activity.
        return "accessories";
    }

    /*
    Turns a Field identifier into the id of its layout in the View portion of the UI
     */
    public final int getFieldLayoutId(Accessory.AccessoryField field) {
        // Each field must have a case here: hideUnusedFields and showFieldsForType call this for
        // every field they touch, and an unlisted field such as _id reaches the default and
        // throws.
        switch (field) {


            case Name: {
                return R.id.accessory_name_Layout;
            }
            case Type: {
                return R.id.accessory_type_Layout;
            }
            case Manufacturer: {
                return R.id.accessory_manufacturer_Layout;
            }
            case Model: {
                return R.id.accessory_model_Layout;
            }
            case Serial_Number: {
                return R.id.accessory_serial_number_Layout;
            }
            case Date_Acquired: {
                return R.id.accessory_purchased_date_id_Layout;
            }
            case Notes: {
                return R.id.accessory_notes_Layout;
            }
            case Length: {
                return R.id.accessory_length_Layout;
            }
            case Weight: {
                return R.id.accessory_weight_Layout;
            }
            case Diameter: {
                return R.id.accessory_diameter_Layout;
            }
            case Purchase_Price: {
                return R.id.accessory_cost_Layout;
            }
            case Magnification: {
                return R.id.accessory_magnification_Layout;
            }
            case Color: {
                return R.id.accessory_color_Layout;
            }
            case Rounds: {
                return R.id.accessory_rounds_Layout;
            }
            case Capacity: {
                return R.id.accessory_capacity_Layout;
            }
            case Number: {
                return R.id.accessory_number_Layout;
            }
            case Finish: {
                return R.id.accessory_finish_Layout;
            }
            case Battery_Type: {
                return R.id.accessory_battery_type_Layout;
            }
            case Brightness: {
                return R.id.accessory_brightness_Layout;
            }
            case Decibel_Reduction: {
                return R.id.accessory_decibel_reduction_Layout;
            }
            case Caliber: {
                return R.id.accessory_caliber_Layout;
            }
            case Quantity: {
                return R.id.accessory_quantity_Layout;
            }
            case CarryPosition: {
                return R.id.accessory_carry_position_Layout;
            }
            case Material: {
                return R.id.accessory_material_Layout;
            }
            default:
                throw new IllegalArgumentException("No User Interface Component found for Field: " + field);
        }

    }


    /*
    Turns a Field identifier into its equivalent id in the View portion of the UI
     */
    public final int getFieldViewId(Accessory.AccessoryField field) {
        // Gives the input view itself, while getFieldLayoutId gives its surrounding container;
        // isValidAccessory, loadAccessory and saveAccessoryData use this one to read and write
        // values.
        switch (field) {

            case Name: {
                return R.id.accessory_name;
            }
            case Type: {
                return R.id.accessory_type;
            } //Spinner

            case Manufacturer: {
                return R.id.accessory_manufacturer;
            }
            case Model: {
                return R.id.accessory_model;
            }
            case Serial_Number: {
                return R.id.accessory_serial_number;
            }
            case Date_Acquired: {
                return R.id.accessory_purchased_date_id;
            }
            case Notes: {
                return R.id.accessory_notes;
            }
            case Length: {
                return R.id.accessory_length;
            }
            case Weight: {
                return R.id.accessory_weight;
            }
            case Diameter: {
                return R.id.accessory_diameter;
            }
            case Purchase_Price: {
                return R.id.accessory_cost;
            }
            case Magnification: {
                return R.id.accessory_magnification;
            }
            case Color: {
                return R.id.accessory_color;
            }
            case Rounds: {
                return R.id.accessory_rounds;
            }
            case Capacity: {
                return R.id.accessory_capacity;
            }
            case Number: {
                return R.id.accessory_number;
            }
            case Finish: {
                return R.id.accessory_finish;
            }
            case Battery_Type: {
                return R.id.accessory_battery_type;
            }
            case Brightness: {
                return R.id.accessory_brightness;
            }
            case Decibel_Reduction: {
                return R.id.accessory_decibel_reduction;
            }
            case Caliber: {
                return R.id.accessory_caliber;
            }
            case Quantity: {
                return R.id.accessory_quantity;
            }
            case CarryPosition: {
                return R.id.accessory_carry_position;
            }
            case Material: {
                return R.id.accessory_material;
            }
            default:
                throw new IllegalArgumentException("No User Interface Component found for Field: " + field);
        }

    }


    /*
    Retrieves the unit selected in the field's unit of measure spinner
     */
    public final String getSelectedUnit(Accessory.AccessoryField field) {
        // Returns an empty string when the field has no layout or its layout holds no view tagged
        // "UOM", so fields without units store "" as their unit.
        String result = "";

        ViewGroup fieldLayout = findViewById(getFieldLayoutId(field));
        if (fieldLayout != null) {
            Spinner unitSpinner = (Spinner) fieldLayout.findViewWithTag("UOM");

            if (unitSpinner != null) {
                result = unitSpinner.getSelectedItem().toString();
            }


        }


        return result;
    }


    public final void showRelatedGunMenu(View v) {
        // Popup offering edit and remove for the gun button v; the lambda keeps v so the chosen
        // action knows which button it applies to.
        PopupMenu menu = new PopupMenu(this, v);
        menu.setOnMenuItemClickListener(thisItem -> onRelatedGunMenuItemClick(v, thisItem));
        menu.inflate(R.menu.related_gun_popup);
        menu.show();

    }

    public final void hideUnusedFields() {

        // Only fields that are neither common nor hidden are collapsed; common fields are never
        // hidden here, and showFieldsForType is expected to run afterwards to reveal the current
        // type's fields.
        for (Accessory.AccessoryField field : Accessory.AccessoryField.values()) {
            if (!(field.isCommon() || field.hasType(Accessory.ColumnType.HIDDEN))) {
                findViewById(getFieldLayoutId(field)).setVisibility(View.GONE);
            }
        }

    }

    /*
    Verify that an accessory type is selected and at least one field has data
     */
    public final boolean isValidAccessory() {
        // Fields are OR-ed together, so a single non-empty value anywhere makes the accessory
        // valid; any exception while reading the views leaves it invalid.
        boolean valid = false;

        try {
            Spinner accessoryTypeSpinner = (Spinner) findViewById(R.id.accessory_type);
            long accessoryItemId = accessoryTypeSpinner.getSelectedItemId();


            // Long.MIN_VALUE is AdapterView's invalid row id, returned when the spinner has no
            // selection.
            if (Long.MIN_VALUE != accessoryItemId) {
                valid = false;
                Accessory.AccessoryField[] fields = Accessory.AccessoryField.values();

                for (Accessory.AccessoryField field : fields) {
                    // Every visible-capable field is checked, including fields hidden for the
                    // current type, so text left in another type's field still counts.
                    if (!field.hasType(Accessory.ColumnType.HIDDEN) && !Accessory.AccessoryField.Type.equals(field)) {
                        if (field.isText()) {
                            // Whitespace-only text counts as empty.
                            valid = valid || !getTextById(getFieldViewId(field)).trim().isEmpty();
                        } else if (field.hasType(Accessory.ColumnType.DATE)) {
                            // A date counts only when getDateMillis returns something other than
                            // the Long.MIN_VALUE sentinel.
                            valid = valid || getDateMillis(getFieldViewId(field)) != Long.MIN_VALUE;
                        } else if (field.hasType(Accessory.ColumnType.INTEGER)) {
                            // A null from the numeric readers is treated as no value.
                            valid = valid || getIntById(getFieldViewId(field)) != null;

                        } else if (field.hasType(Accessory.ColumnType.FLOAT)) {
                            valid = valid || getFloatById(getFieldViewId(field)) != null;
                        }

                    }
                }
            }

        } catch (Exception ex) {
            Log.e("GunSafe", "Error examining accessory data", ex);
            valid = false;
        }

        return valid;
    }


    public final void loadAccessory() {
        // The item id must already be set by loadIntentAccessoryId; an id with no stored record
        // takes the new-accessory branch.
        Accessory myAcc = AccessoryStore.getInstance().getAccessory(getItemId());
        // Everything type-specific is collapsed first so only the loaded type's fields reappear.
        hideUnusedFields();
        if (myAcc != null) {
            AccessoryType aType = AccessoryType.valueOf(myAcc.getValue(AccessoryField.Type).toString());
            showFieldsForType(aType);

            Collection<AccessoryField> fields = myAcc.getFields();
            for (AccessoryField field : fields) {
                String strValue;
                // The id and hidden columns have no input view, so they are skipped before
                // getFieldViewId could throw for them.
                if (!field.equals(Accessory.AccessoryField._id)) {
                    if (!field.hasType(Accessory.ColumnType.HIDDEN)) {
                        //test special Processing Fields
                        if (Accessory.AccessoryField.Type.equals(field)) {
                            strValue = myAcc.getValue(field).toString();
                            Spinner aTypeSpinner = (Spinner) findViewById(R.id.accessory_type);
                            // Selection by ordinal works because the adapter's positions follow
                            // AccessoryType.values().
                            aTypeSpinner.setSelection(Accessory.AccessoryType.valueOf(strValue).ordinal());
                            // The type spinner is not a text or numeric view, so the general
                            // handling below is skipped for it.
                            continue; //this is a special case; just handle it here
                        }

                        //handle generally managed fields
                        int id = getFieldViewId(field);
                        if (field.isText()) { // is a Text Field
                            strValue = myAcc.getValue(field).toString();
                            setTextById(id, strValue);
                        } else if (field.hasType(Accessory.ColumnType.DATE)) {
                            // Dates are held as a Number and read as epoch milliseconds.
                            setDateMillis(id, ((Number) myAcc.getValue(field)).longValue());
                        } else if (field.hasType(Accessory.ColumnType.INTEGER) || field.hasType(Accessory.ColumnType.FLOAT)) {
                            // Integers and floats are shown as their string form in ordinary text
                            // views.
                            strValue = String.valueOf(myAcc.getValue(field));
                            setTextById(id, strValue);
                        }

                        //If it has a unit of measure, select the saved unit
                        if (field.hasAnyType(Accessory.ColumnType.UNITS_LINEAR, Accessory.ColumnType.UNITS_MASS, Accessory.ColumnType.UNITS_VOLUME)) {
                            // Must run after onCreate has filled the unit spinners, because the
                            // saved unit is looked up in their adapters.
                            selectUnit(myAcc, field);
                        }
                    }
                }
            }

            // Each stored gun id becomes a button in the related-guns layout; the same buttons are
            // read back by saveAccessoryData.
            for (String id : myAcc.getRelatedGunIds()) {
                LinearLayout gunLayout = findViewById(R.id.related_guns_Layout);
                gunLayout.addView(createGunButton(id));
            }


        } else {
            // For a new record the type comes from the intent extra, falling back to the first
            // type.
            selectTypeFromIntent();
            //remove the focus from the first textbox
            findViewById(R.id.accessory_type).requestFocus();
        }
        // Images are refreshed for both new and existing records.
        refreshImages();

    }


    public final void saveAccessoryData() {
        // Reuses the stored record when one exists so only the fields written below are replaced.
        Accessory newAccessory = AccessoryStore.getInstance().getAccessory(getItemId());

        //no existing record
        if (newAccessory == null) {
            newAccessory = new Accessory();

        }

        Spinner accessoryTypeSpinner = (Spinner) findViewById(R.id.accessory_type);
        // The selected item is an AccessoryType because AccessoryTypeAdapter returns enum values.
        AccessoryType type = (AccessoryType) accessoryTypeSpinner.getSelectedItem();
        newAccessory.setValue(AccessoryField.Type, type.toString());
        // The id is written every time, so a new record takes the id produced by
        // loadIntentAccessoryId.
        newAccessory.setValue(AccessoryField._id, getItemId());


        for (AccessoryField field : Accessory.AccessoryField.values()) {
            //filter those things which don't get saved in the accessory record
            if (field.hasType(Accessory.ColumnType.HIDDEN) || Accessory.AccessoryField.Type.equals(field))
                continue;

            // Fields the selected type lacks are not written, so values typed into them are
            // dropped and whatever the record already holds for them is not touched here.
            if (!type.hasField(field))
                continue;


            if (field.isText()) {
                String fieldValue = getTextById(getFieldViewId(field));
                newAccessory.setValue(field, fieldValue);
            } else if (field.hasType(Accessory.ColumnType.DATE)) {
                long value = getDateMillis(getFieldViewId(field));
                newAccessory.setValue(field, value);
            } else if (field.hasType(Accessory.ColumnType.INTEGER)) {
                Integer value = (Integer) getIntById(getFieldViewId(field));
                newAccessory.setValue(field, value);
            } else if (field.hasType(Accessory.ColumnType.FLOAT)) {
                Float fieldValue = (Float) getFloatById(getFieldViewId(field));
                newAccessory.setValue(field, fieldValue);
            }
            //If it has a unit of measure, store the selected unit
            if (field.hasAnyType(Accessory.ColumnType.UNITS_LINEAR, Accessory.ColumnType.UNITS_MASS, Accessory.ColumnType.UNITS_VOLUME)) {
                // The unit is stored beside its value; getSelectedUnit yields "" when the field
                // has no unit spinner.
                newAccessory.setUnit(field, getSelectedUnit(field));
            }


        }

        //save a list of related guns
        final LinearLayout gunLayout = findViewById(R.id.related_guns_Layout);
        // The related list is cleared and rebuilt from the buttons, so a removed button drops its
        // gun and the stored order follows the layout's order.
        newAccessory.clearRelatedGuns();

        for (int index = 0; index < gunLayout.getChildCount(); index++) {
            View buttonView = gunLayout.getChildAt(index);
            // Only Button children carry a gun id tag; any other child view is skipped.
            if (buttonView instanceof Button) {
                newAccessory.addRelatedGun(((Button) buttonView).getTag(R.id.tag_gun_id).toString());
            }
        }


        // Persisting is left entirely to AccessoryStore.
        AccessoryStore.getInstance().saveAccessory(newAccessory);

    }

    public final void loadIntentAccessoryId() {
        // The "ID" extra selects an existing accessory.
        if (getIntent().getExtras() != null) {
            setItemId((String) getIntent().getExtras().get("ID"));
        }

        if (getItemId() == null) {
            // With no id supplied a random UUID is assigned, so getItemId is never null afterwards
            // and loadAccessory treats the screen as a new record.
            setItemId(UUID.randomUUID().toString());
        }

    }

    public final void selectUnit(Accessory myAcc, AccessoryField field) {
        int layoutId = getFieldLayoutId(field);

        ViewGroup layoutView = findViewById(layoutId);

        Spinner unitSpinner = (Spinner) layoutView.findViewWithTag("UOM");
        if (unitSpinner != null) {
            ArrayAdapter adapter = (ArrayAdapter) unitSpinner.getAdapter();
            // The stored unit string is matched against the spinner adapter's entries to find its
            // position.
            int position = adapter.getPosition(myAcc.getUnit(field));
            unitSpinner.setSelection(position);
        }
    }

    private boolean onRelatedGunLongClick(View v) {
        showRelatedGunMenu(v);
        // Returning true consumes the long click after opening the gun menu.
        return true;
    }

    private boolean onRelatedGunMenuItemClick(View v, MenuItem thisItem) {
        if (R.id.related_gun_edit == thisItem.getItemId()) {

            Intent newIntent = new Intent(this, NewEditGunActivity.class);
            // Passes the gun id under the same "ID" extra key this activity reads for its own
            // record.
            newIntent.putExtra("ID", v.getTag(R.id.tag_gun_id).toString());
            startActivity(newIntent);
        } else if (R.id.related_gun_remove == thisItem.getItemId()) {
            LinearLayout thisLayout = (LinearLayout) v.getParent();
            // Removing the button is what unlinks the gun; nothing is persisted until the next
            // save.
            thisLayout.removeView(v);
        }
        return false;
    }


    public final Button createGunButton(String id) {
        // The gun id tag set below is the only link between a button and its gun; chooseRelatedGun
        // and saveAccessoryData both read it.
        final Button button = new Button(this);
        button.setLongClickable(true);
        button.setBackground(null);
        button.setOnClickListener(v -> showRelatedGunMenu(v));
        // Both a tap and a long press open the same edit/remove popup.
        button.setOnLongClickListener(v -> onRelatedGunLongClick(v));
        String imageId = MediaManager.getInstance().getFirstImageId("guns", id);
        byte[] bytes = MediaManager.getInstance().getMediaBytes(imageId);
        // The gun's first image loads asynchronously into a 100 by 100 target, so the button can
        // appear before its picture does.
        Glide.
                with(NewEditAccessoryActivity.this).
                asBitmap().load(bytes).
                into(new CustomTarget<Bitmap>(100, 100) {
                    @Override
                    public void onResourceReady(Bitmap b, Transition<? super Bitmap> transition) {
                        BitmapDrawable dr = new BitmapDrawable(getResources(), b);
                        // setCompoundDrawables uses the drawable's own bounds, so they are set
                        // explicitly to the 100 by 100 target size.
                        dr.setBounds(0, 0, 100, 100);
                        // The image is placed above the button text.
                        button.setCompoundDrawables(null, dr, null, null);

                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {

                    }
                });
        button.setText(GunRepository.getDisplayName(GunRepository.getInstance().findById(id)));

        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, SettingsStore.resolveDimension(this, R.attr.font_xsmall));
        button.setTag(R.id.tag_gun_id, id);
        return button;
    }

    public final void showFieldsForType(AccessoryType aType) {
        // Only reveals fields; it hides nothing, so callers run hideUnusedFields first.
        for (Accessory.AccessoryField field : aType.getFields()) {
            findViewById(getFieldLayoutId(field)).setVisibility(View.VISIBLE);
        }
    }

    public void selectTypeFromIntent() {
        try {

            int targetIndex = 0;

            Spinner myType = (Spinner) findViewById(R.id.accessory_type);
            // The adapter is replaced, but the item listener set in onCreate stays attached to the
            // spinner.
            myType.setAdapter(new AccessoryTypeAdapter());


            String desType = null;

            Bundle inBundle = getIntent().getExtras();
            if (inBundle != null) {
                desType = inBundle.getString("ACCESSORY_TYPE");
            }

            // Without a usable "ACCESSORY_TYPE" extra the first type, index 0, is selected.
            if ((desType != null) && (!desType.isEmpty())) {
                targetIndex = -1;
                //find the selected position in the spinner
                existingRadios:
                for (int i = 0; i < myType.getCount(); i++) {
                    Object item = myType.getItemAtPosition(i);

                    // Each spinner item's toString is compared with the extra for an exact match.
                    if ((item != null) && (item.toString().equals(desType))) {
                        targetIndex = i;
                        break existingRadios;
                    }
                }

                //keep the current selection when the requested type is not found
                if (targetIndex < 0) {
                    // An unmatched type leaves the spinner's selection unchanged rather than
                    // forcing index 0.
                    return;
                }
            }

            myType.setSelection(targetIndex);

        } catch (Exception ex) {
            // Any failure is only logged, leaving the spinner as it was.
            Log.e("GunSafe", ex.getMessage(), ex);
        }
    }

    @Override
    public void saveData() {

        // Invalid input is silently not saved; the done action is where the user is warned.
        if (isValidAccessory()) {
            saveAccessoryData();
        }

    }

    public void addRelatedGun(View view) {
        // The list from getAllNames is passed on and treated as gun ids by chooseRelatedGun.
        chooseRelatedGun(GunRepository.getInstance().getAllNames());

    }

    /**
     * selectedIndex indexes the same filtered and sorted list the dialog was built from, so
     * positions line up; the dialog argument is not used.
     */
    private void addChosenRelatedGun(List<String> gunIDs, DialogInterface dialog, int selectedIndex) {
        LinearLayout gunLayout = (LinearLayout) findViewById(R.id.related_guns_Layout);
        String id = gunIDs.get(selectedIndex);
        gunLayout.addView(createGunButton(id));

    }

    public final void chooseRelatedGun(List<String> gunIDs) {
        final LinearLayout gunLayout = findViewById(R.id.related_guns_Layout);


        // Ids already shown as buttons are gathered so the same gun cannot be linked twice.
        List<String> existing = new ArrayList<>();


        //collect the guns already assigned to this accessory
        for (int index = 0; index < gunLayout.getChildCount(); index++) {
            View buttonView = gunLayout.getChildAt(index);
            if (buttonView instanceof Button) {
                existing.add(((Button) buttonView).getTag(R.id.tag_gun_id).toString());
            }
        }


        //remove those already linked
        gunIDs.removeAll(existing);
        // Ids are sorted by display name so the dialog shows guns alphabetically and gunNames[i]
        // matches gunIDs.get(i); for example, ids named "Rifle" and "Carbine" end up as [Carbine,
        // Rifle].
        Collections.sort(gunIDs, new GunNameComparator());

        //attach the gunNames
        CharSequence[] gunNames = new CharSequence[gunIDs.size()];
        for (int index = 0; index < gunIDs.size(); index++) {
            gunNames[index] = GunRepository.getDisplayName(GunRepository.getInstance().findById(gunIDs.get(index)));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Choose a Gun");
        // When every gun is already linked the dialog opens with no items.
        builder.setItems(gunNames, (dialog, which) -> addChosenRelatedGun(gunIDs, dialog, which));

        //show the selection
        builder.create().show();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An invalid session stops setup before any layout is set.
        if (!isSessionValid()) return;
        // The text-size style is applied before inflating so the font attributes used by the
        // adapters and buttons resolve to the chosen size.
        getTheme().applyStyle(SettingsStore.getTextSize(this).getStyleResId(), true);
        setContentView(R.layout.accessory_edit_view);
        Spinner accessoryTypeSpinner = (Spinner) findViewById(R.id.accessory_type);
        accessoryTypeSpinner.setAdapter(new AccessoryTypeAdapter());
        accessoryTypeSpinner.setOnItemSelectedListener(new AccessoryTypeSelectedListener());

        if (getActionBar() != null) getActionBar().setDisplayHomeAsUpEnabled(true);

        // Existing values from the stores are given to these fields as suggestion lists.
        setArrayById(R.id.accessory_manufacturer, AccessoryStore.getInstance().getManufacturers());
        setArrayById(R.id.accessory_model, AccessoryStore.getInstance().getModels());
        setArrayById(R.id.accessory_magnification, AccessoryStore.getInstance().getMagnifications());
        setArrayById(R.id.accessory_finish, AccessoryStore.getInstance().getFinishes());
        setArrayById(R.id.accessory_capacity, AccessoryStore.getInstance().getCapacities());
        setArrayById(R.id.accessory_caliber, AmmoStore.getInstance().getCalibersInUse());
        setArrayById(R.id.accessory_color, AccessoryStore.getInstance().getColors());
        setArrayById(R.id.accessory_battery_type, AccessoryStore.getInstance().getBatteryTypes());
        setArrayById(R.id.accessory_material, AccessoryStore.getInstance().getMaterials());
        setArrayById(R.id.accessory_carry_position, AccessoryStore.getInstance().getCarryPositions());


        // Every view with the shared unit id receives the same unit list, and this must finish
        // before loadAccessory so selectUnit can find saved units.
        for (View theView : findViewsById(R.id.units_linear)) {
            setAdapterFromArray(theView, AccessoryStore.getInstance().getLinearUnits());
        }

        for (View theView : findViewsById(R.id.units_mass)) {
            setAdapterFromArray(theView, AccessoryStore.getInstance().getMassUnits());
        }

        for (View theView : findViewsById(R.id.units_volume)) {
            setAdapterFromArray(theView, AccessoryStore.getInstance().getVolumeUnits());
        }


        // The record id has to be known before loadAccessory looks it up.
        loadIntentAccessoryId();

        loadAccessory();


    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.accessory, menu);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Home finishes the screen, and the item is still passed on to the base handler.
            this.finish();
        }

        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean added = true;
        if (id == R.id.action_add_picture) {
            // Picture selection is delegated to the base activity's choosePhotoSource.
            return choosePhotoSource();
        }


        if (id == R.id.action_done) {
            if (isValidAccessory()) {
                // Done only validates and closes with RESULT_OK and the original intent; the save
                // itself is not performed in this method.
                this.setResult(RESULT_OK, getIntent());
                finish();
            } else {
                // Invalid data keeps the screen open with a warning.
                Toast alertMessage = Toast.makeText(getApplicationContext(), R.string.warning_invalid_accessory_data, Toast.LENGTH_LONG);
                alertMessage.show();
            }

            added = true;
        } else {
            added = super.onOptionsItemSelected(item);
        }


        return added;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Images are refreshed on return only while the app lock session is still live.
        if (!AppLockManager.getInstance().isSessionExpired()) {
            refreshImages();
        }
    }

}
