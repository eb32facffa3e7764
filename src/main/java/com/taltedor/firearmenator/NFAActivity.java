/*
 * Edits the NFA data attached to another item. onCreate looks up the record by the ITEM_ID and
 * TABLE_NAME extras, and populateFields and ensureItemId prepare the form. saveData reads the
 * stamp id and acquisition date back into an NfaRecord and saves it under the same two extras.
 * Done returns RESULT_OK; the home button returns RESULT_CANCELED.
 */
package com.taltedor.firearmenator;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.taltedor.firearmenator.free.R;

import java.util.UUID;

import unnamed.NfaRecord;
import unnamed.NfaRepository;
import unnamed.SettingsStore;

public class NFAActivity extends AbstractFragmentActivity
{
    @Override
    public String getCategory()
    {
        return "nfa_data";
    }

    @Override
    public void saveData()
    {
        NfaRecord nfaData = new NfaRecord();
        nfaData.setItemId(getItemId());
        nfaData.setDateAcquired(getDateMillis(R.id.date_acquired));
        nfaData.setStampId(getTextById(R.id.stamp_id));

        // The record is saved under the launching item, not under its own id from getItemId.
        String itemId = (String) getIntent().getExtras().get("ITEM_ID");
        String tableName = (String) getIntent().getExtras().get("TABLE_NAME");

        NfaRepository.getInstance().save(tableName, itemId, nfaData);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // When isSessionValid returns false, setup stops here and no layout or data is loaded.
        if(!isSessionValid()) return;
        this.getTheme().applyStyle(SettingsStore.getTextSize(this).getStyleId(), true);
        setContentView(R.layout.nfa_view);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        String itemId = (String) getIntent().getExtras().get("ITEM_ID");
        String tableName = (String) getIntent().getExtras().get("TABLE_NAME");
        NfaRecord nfaData = NfaRepository.getInstance().find(tableName, itemId);
        // A missing record passes null, which makes ensureItemId create a new random id.
        ensureItemId(nfaData == null ? null : nfaData.getItemId());
        populateFields(nfaData);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.nfa, menu);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Home finishes with RESULT_CANCELED but still passes the event on to super.
        if(item.getItemId()==android.R.id.home) {
            this.setResult(Activity.RESULT_CANCELED);
            finish();
        }

        return super.onMenuItemSelected(featureId, item);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_add_picture:
                return choosePhotoSource();
            case R.id.action_done:
                // The original intent is returned, so the caller gets ITEM_ID and TABLE_NAME back.
                this.setResult(Activity.RESULT_OK, this.getIntent());
                finish();
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    public final void populateFields(NfaRecord nfaData)
    {
        // With no record, the stamp id is blanked and the date field is left as it is.
        if (nfaData != null)
        {
            setTextById(R.id.stamp_id, nfaData.getStampId());
            setDateMillis(R.id.date_acquired, nfaData.getDateAcquired());
        }
        else
        {
            setTextById(R.id.stamp_id, "");
        }

        refreshImages();
    }

    public final void ensureItemId(String givenId)
    {
        setItemId(givenId);
        if (getItemId() == null)
        {
            setItemId(UUID.randomUUID().toString());
        }
    }
}
