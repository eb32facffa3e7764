package com.taltedor.firearmenator;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.taltedor.firearmenator.free.R;

import unnamed.AttachmentStore;
import unnamed.Firearm;
import unnamed.GunRepository;
import unnamed.PartyInfo;
import unnamed.SettingsStore;

/**
 * Form for recording the sale of one firearm: seller, buyer, price, date and notes. The parties
 * are saved through AttachmentStore. Their ids and the other fields go back to the caller as
 * extras on the launching intent.
 */
public class SellGunActivity extends AbstractFragmentActivity {

    @Override
    public String getCategory() {
        return "identification";
    }

    /**
     * Saves the form and finishes with RESULT_OK. The view argument is never read, so the menu
     * path passes null.
     */
    public void createBillOfSale(View view) {
        collectFormIntoResult();
        setResult(Activity.RESULT_OK, getIntent());
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Prevent access if the session has timed out.
        if ( ! isSessionValid()) {
            // Stops before the layout is set. Every later step looks up views that would not exist
            // yet.
            return;
        }

        // Apply the selected text size.
        getTheme().applyStyle( SettingsStore.getTextSize(this).getStyleId(), true );
        // The text-size style is applied to the theme first so that the views inflated here use
        // it.
        setContentView(R.layout.sell_gun_view);

        // Show the Up button in the action bar.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Each name and ID-kind field gets its list of choices before any text is placed in it.
        setArrayById(R.id.seller_name, AttachmentStore.getPartyNames());
        setArrayById(R.id.seller_id_kind, AttachmentStore.getIdKinds());
        setArrayById(R.id.buyer_name, AttachmentStore.getPartyNames());
        setArrayById(R.id.buyer_id_kind, AttachmentStore.getIdKinds());

        // Set the global variable.
        String gun_id = null;
        if (getIntent().getExtras() != null) {
            gun_id = getIntent().getExtras().getString("GUN_ID");
        }
        // The item id must be set before populateFields, which loads the firearm by this id. A
        // missing extra leaves it null.
        setItemId(gun_id);
        // Stored values are filled in before the watchers below are attached. Loading the form
        // therefore starts no party lookups and does not overwrite the loaded ID values.
        populateFields();

        // Add autocomplete on the names.
        EditText editText = findViewById(R.id.seller_name);
        editText.addTextChangedListener(new SellerNameWatcher());

        // Update the ID field when the kind changes.
        editText = findViewById(R.id.seller_id_kind);
        editText.addTextChangedListener(new SellerIdKindWatcher());

        // Add autocomplete on the names.
        editText = findViewById(R.id.buyer_name);
        editText.addTextChangedListener(new BuyerNameWatcher());

        // Update the ID field when the kind changes.
        editText = findViewById(R.id.buyer_id_kind);
        editText.addTextChangedListener(new BuyerIdKindWatcher());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.sell_gun, menu);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                // Up cancels without saving the form.
                setResult(Activity.RESULT_CANCELED);
                finish();
        }
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        if (id == R.id.action_print_bill_of_sale) {
            createBillOfSale(null);
            return true;
        }
        if (id == R.id.action_clear) {
            clearForm();
            return true;
        }
        if (id == R.id.action_done) {
            collectFormIntoResult();
            // Done saves the parties and writes the extras just as printing does, but it reports
            // RESULT_CANCELED. Only the result code tells the caller which action was taken.
            setResult(Activity.RESULT_CANCELED, getIntent());
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * When the typed name matches a stored seller, that party's name, ID kind and ID value are
     * copied into the fields.
     */
    public class SellerNameWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String partyName = s.toString();
            PartyInfo partyInfo = AttachmentStore.findParty(partyName, getItemId(), AttachmentStore.PartyRole.SELLER);
            if (partyInfo != null) {
                // Each field is set only when its text differs, because setting text on a watched
                // field runs that field's watcher again. Changing the kind here also runs
                // SellerIdKindWatcher.
                if ( !partyInfo.getName().equals(partyName)) {
                    setTextById(R.id.seller_name, partyInfo.getName() );
                }
                if ( !partyInfo.getIdKind().equals( getTextById(R.id.seller_id_kind) ) ) {
                    setTextById(R.id.seller_id_kind, partyInfo.getIdKind() );
                }
                if ( !partyInfo.getIdValue().equals( getTextById(R.id.seller_id_value) ) ) {
                    setTextById(R.id.seller_id_value, partyInfo.getIdValue() );
                }
            }
        }
    }

    /**
     * Fills the seller ID value for the chosen kind. Any change to the seller's kind also replaces
     * the choice list for the buyer's kind; BuyerIdKindWatcher does the reverse.
     */
    public class SellerIdKindWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String agencyName = s.toString();

            // If the name field for the seller is populated, then update the ID field.
            String partyName = getTextById(R.id.seller_name);
            // An empty seller name skips the lookup. A null result, or a value equal to the
            // current one, leaves the ID field unchanged.
            if ( ! partyName.isEmpty() ) {
                String partyId = AttachmentStore.findIdValue(partyName, agencyName, getItemId(), AttachmentStore.PartyRole.SELLER);
                if (partyId != null && ! partyId.equals( getTextById(R.id.seller_id_value) )) {
                    setTextById(R.id.seller_id_value, partyId);
                }
            }

            // Update the candidate choices for the buyer ID kind.
            setArrayById(R.id.buyer_id_kind, AttachmentStore.getIdKindChoices(agencyName));
        }
    }

    /**
     * Unlike the seller watcher, this one never sets the ID value directly. That value is filled
     * only through BuyerIdKindWatcher, and only when the kind text actually changes.
     */
    public class BuyerNameWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String partyName = s.toString();
            PartyInfo partyInfo = AttachmentStore.findParty(partyName, getItemId(), AttachmentStore.PartyRole.BUYER);
            if (partyInfo != null) {
                if ( !partyInfo.getName().equals(partyName)) {
                    setTextById(R.id.buyer_name, partyInfo.getName() );
                }
                // Compared first, for the same reason as in SellerNameWatcher: setting text
                // re-runs the kind watcher.
                if ( !partyInfo.getIdKind().equals( getTextById(R.id.buyer_id_kind) ) ) {
                    setTextById(R.id.buyer_id_kind, partyInfo.getIdKind() );
                }
            }
        }
    }

    public class BuyerIdKindWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String agencyName = s.toString();

            // If the name field for the buyer is populated, then update the ID field.
            String partyName = getTextById(R.id.buyer_name);
            if ( ! partyName.isEmpty() ) {
                String partyId = AttachmentStore.findIdValue(partyName, agencyName, getItemId(), AttachmentStore.PartyRole.BUYER);
                if (partyId != null && ! partyId.equals( getTextById(R.id.buyer_id_value) )) {
                    setTextById(R.id.buyer_id_value, partyId);
                }
            }

            // Update the candidate choices for the seller ID kind.
            setArrayById(R.id.seller_id_kind, AttachmentStore.getIdKindChoices(agencyName));
        }
    }

    // Clear the form and reset the default values.
    public final void clearForm() {
        setTextById(R.id.seller_name, "");
        setTextById(R.id.seller_id_kind, "");
        setTextById(R.id.seller_id_value, "");
        setTextById(R.id.buyer_name, "");
        setTextById(R.id.buyer_id_kind, "");
        setTextById(R.id.buyer_id_value, "");
        setTextById(R.id.sell_gun_notes, "");
        setTextById(R.id.sold_price, "");
        // The sale date is reset to the current time rather than emptied.
        setDateMillis(R.id.date_sold_id, System.currentTimeMillis());
    }

    // Load the data from the store into the form.
    public final void populateFields() {
        // Populate the screen.
        Firearm firearm = GunRepository.getInstance().findById(getItemId());

        // Party fields and notes are loaded only for a firearm already marked sold. Price and date
        // are filled either way.
        PartyInfo sellerInfo = null;
        PartyInfo buyerInfo = null;

        // First try the firearm itself.
        if (firearm.isSold()) {
            // If there is a legal seller record, then use that.
            if (firearm.getSellerId() != null) {
                sellerInfo = AttachmentStore.loadParty(firearm.getId(), AttachmentStore.PartyRole.SELLER);
            }

            // If there is a legal buyer record, then use that.
            if (firearm.getBuyerId() != null) {
                buyerInfo = AttachmentStore.loadParty(firearm.getId(), AttachmentStore.PartyRole.BUYER);
            }

            // If the work with the firearm failed, then fallback on the seller default.
            if (sellerInfo == null) {
                // Each role falls back on its own default, both when no stored record exists and
                // when loading one gives null.
                sellerInfo = AttachmentStore.getDefaultSeller();
            }

            // If the work with the firearm failed, then fallback on the buyer default.
            if (buyerInfo == null) {
                buyerInfo = AttachmentStore.getDefaultBuyer();
           }

            // Set the UI fields if possible.
            if (sellerInfo != null) {
                setTextById(R.id.seller_name, sellerInfo.getName() );
                setTextById(R.id.seller_id_kind, sellerInfo.getIdKind() );
                setTextById(R.id.seller_id_value, sellerInfo.getIdValue() );
            }

            // Set the UI fields if possible.
            if (buyerInfo != null) {
                setTextById(R.id.buyer_name, buyerInfo.getName() );
                setTextById(R.id.buyer_id_kind, buyerInfo.getIdKind() );
                setTextById(R.id.buyer_id_value, buyerInfo.getIdValue() );
            }

            if (firearm.getSaleNotes() != null) {
                setTextById(R.id.sell_gun_notes, firearm.getSaleNotes() );
            }
        }

        // Copy the sold price if available.
        String price = "";
        // The sold price wins, then the current value, then the purchase price. For example, with
        // no sold price, a current value of "450" is shown even when the purchase price is "400".
        if (firearm.getSoldPrice() != null && !firearm.getSoldPrice().isEmpty()) {
            price = firearm.getSoldPrice();
        } else if (!firearm.getValue().isEmpty()) {
            price = firearm.getValue();
        } else {
            price = firearm.getCost();
        }
        setTextById(R.id.sold_price, price );

        // Update the date to today if it has not been set yet.
        setDateMillis(R.id.date_sold_id, (firearm.getDateSold() != 0L) ? firearm.getDateSold() : System.currentTimeMillis());

        // Put the entry cursor into the name field.
        findViewById(R.id.seller_name).requestFocus();
    }

    // Gather the screen information and put it into the result intent.
    public final void collectFormIntoResult() {
        // Both parties are saved before the extras are written, since the extras carry the ids
        // returned by saveParty. saveParty is called for both roles whatever the fields hold.
        PartyInfo sellerInfo = new PartyInfo();
        sellerInfo.setName(getTextById(R.id.seller_name));
        sellerInfo.setIdKind(getTextById(R.id.seller_id_kind));
        sellerInfo.setIdValue(getTextById(R.id.seller_id_value));

        PartyInfo buyerInfo = new PartyInfo();
        buyerInfo.setName(getTextById(R.id.buyer_name));
        buyerInfo.setIdKind(getTextById(R.id.buyer_id_kind));
        buyerInfo.setIdValue(getTextById(R.id.buyer_id_value));

        String sellerId = AttachmentStore.saveParty(sellerInfo, getItemId(), AttachmentStore.PartyRole.SELLER);
        String buyerId = AttachmentStore.saveParty(buyerInfo, getItemId(), AttachmentStore.PartyRole.BUYER);

        // Update the external intent used to display the result.
        getIntent().putExtra("EXTRA_SELLER_ID", sellerId);
        getIntent().putExtra("EXTRA_BUYER_ID", buyerId);
        // The price goes out as the raw field text and the date as milliseconds.
        getIntent().putExtra("EXTRA_PRICE", getTextById(R.id.sold_price) );
        getIntent().putExtra("EXTRA_DATE", getDateMillis(R.id.date_sold_id) );
        getIntent().putExtra("EXTRA_NOTES", getTextById(R.id.sell_gun_notes) );
    }
}
