package com.taltedor.firearmenator;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Spinner;

import com.taltedor.firearmenator.data.MediaManager;
import com.taltedor.firearmenator.free.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import unnamed.AmmoItem;
import unnamed.AmmoStore;
import unnamed.GunRepository;
import unnamed.HelpDialogs;
import unnamed.RangeSessionRecord;
import unnamed.RangeSessionRepository;
import unnamed.SettingsStore;
import unnamed.ShotRecord;
import unnamed.TargetManager;

/**
 * Edits one target (ShotRecord) of a range session. Opened from the session's target list, from
 * "Skip Photo", or from the target analysis screen, whose extras prefill the rounds fired and give
 * the estimated analysis result. Its pictures are those stored under "target_table".
 */
public class NewEditTargetActivity extends AbstractFragmentActivity {

    /**
     * Ids behind the gun and ammunition spinners; position 0 is "None" with the id "".
     */
    public List<String> gunIds = new ArrayList<>();
    public List<String> ammoIds = new ArrayList<>();

    public String rangeId;

    @Override
    public SettingsStore.ContinueCategory getLockType() {
        return SettingsStore.ContinueCategory.RangeList;
    }

    @Override
    public String getCategory() {
        return "target_table";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stops before any layout is set when the session is not valid.
        if (!isSessionValid()) return;

        getTheme().applyStyle(SettingsStore.getTextSize(this).getStyleResId(), true);
        setContentView(R.layout.target_edit_view);

        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        initializeId(savedInstanceState);
        ShotRecord target = TargetManager.getInstance().loadTarget(getItemId());
        fillChoices(target);
        populateFields(target);
    }

    /**
     * A recreated screen keeps its id; otherwise the "ID" extra, or a fresh UUID for a new target.
     */
    public final void initializeId(Bundle savedInstanceState) {
        Bundle extras = getIntent().getExtras();
        if (savedInstanceState != null) {
            setItemId(savedInstanceState.getString("ID"));
        }
        if (getItemId() == null && extras != null) {
            setItemId((String) extras.get("ID"));
        }
        if (getItemId() == null) {
            setItemId(UUID.randomUUID().toString());
        }
        rangeId = extras != null ? (String) extras.get("RANGE_ID") : null;
    }

    /**
     * Gun choices are the unsold guns by name, plus the target's own gun; ammunition choices are
     * all ammunition by caliber.
     */
    public final void fillChoices(ShotRecord target) {
        List<String> gunNames = new ArrayList<>();
        gunIds.add("");
        gunNames.add("None");
        List<String> unsoldGuns = GunRepository.getInstance().getAllNames();
        if (target != null && target.getGun() != null && !target.getGun().isEmpty() && !unsoldGuns.contains(target.getGun())) {
            unsoldGuns.add(target.getGun());
        }
        for (String gunId : unsoldGuns) {
            gunIds.add(gunId);
            gunNames.add(GunRepository.getDisplayName(GunRepository.getInstance().findById(gunId)));
        }
        setListById(R.id.target_gun, gunNames);

        List<String> ammoNames = new ArrayList<>();
        ammoIds.add("");
        ammoNames.add("None");
        for (AmmoItem ammo : AmmoStore.getInstance().getAll()) {
            ammoIds.add(ammo.getId());
            ammoNames.add(AmmoStore.formatDescription(ammo));
        }
        setListById(R.id.target_ammo, ammoNames);

        setListById(R.id.target_hand, Arrays.asList(ShotRecord.Hand.values()));
        setListById(R.id.target_units, Arrays.asList(ShotRecord.Units.values()));
        setListById(R.id.target_analysis, Arrays.asList(ShotRecord.Analysis.values()));
    }

    public final void populateFields(ShotRecord target) {
        if (target != null) {
            setSelection(R.id.target_gun, Math.max(0, gunIds.indexOf(target.getGun())));
            setSelection(R.id.target_ammo, Math.max(0, ammoIds.indexOf(target.getAmmoUsedId())));
            setSelection(R.id.target_hand, target.getHand().ordinal());
            setDateMillis(R.id.target_date, target.getDate());
            setTextById(R.id.target_distance, String.valueOf(target.getDistance()));
            setSelection(R.id.target_units, target.getUnits().ordinal());
            setTextById(R.id.target_score, String.valueOf(target.getScore()));
            setTextById(R.id.target_max_score, String.valueOf(target.getMaxScore()));
            setSelection(R.id.target_analysis, target.getAnalysis().ordinal());
            setTextById(R.id.target_rounds_fired, String.valueOf(target.getRoundsFired()));
            setTextById(R.id.target_notes, target.getNotes());
        } else {
            // A new target is dated like its session, or today.
            RangeSessionRecord session = rangeId == null ? null : RangeSessionRepository.getInstance().getSession(rangeId);
            if (session != null && session.getDate() > Long.MIN_VALUE) {
                setDateMillis(R.id.target_date, session.getDate());
            } else {
                setDateText(R.id.target_date, null);
            }
            Bundle extras = getIntent().getExtras();
            if (extras != null && extras.containsKey("ROUNDS")) {
                setTextById(R.id.target_rounds_fired, String.valueOf(extras.getInt("ROUNDS")));
            }
            setSelection(R.id.target_analysis, estimateAnalysis(extras).ordinal());
        }
        refreshImages();
    }

    /**
     * Estimates the result from the analysis screen's points (view pixels): the larger of the
     * distance between the aimed-at center and the group's center, and the group's spread, as a
     * share of the screen's shorter side. Without those points the target is not analysed.
     */
    public final ShotRecord.Analysis estimateAnalysis(Bundle extras) {
        if (extras == null || !extras.containsKey("CENTERX") || !extras.containsKey("GROUPINGCENTERX")
                || !extras.containsKey("STDX")) {
            return ShotRecord.Analysis.NOT_ANALYZED;
        }
        double offset = Math.hypot(extras.getInt("GROUPINGCENTERX") - extras.getInt("CENTERX"),
                extras.getInt("GROUPINGCENTERY") - extras.getInt("CENTERY"));
        double spread = Math.max(extras.getInt("STDX"), extras.getInt("STDY"));
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        double share = Math.max(offset, spread) / Math.max(1, Math.min(metrics.widthPixels, metrics.heightPixels));
        if (share < 0.03) {
            return ShotRecord.Analysis.PERFECT;
        } else if (share < 0.07) {
            return ShotRecord.Analysis.PRETTY_GOOD;
        } else if (share < 0.15) {
            return ShotRecord.Analysis.FAIR;
        }
        return ShotRecord.Analysis.NEEDS_WORK;
    }

    /**
     * A new target without any entry or picture is not stored. Saving charges the rounds to the
     * ammunition and the gun as the preferences say.
     */
    @Override
    public void saveData() {
        // Nothing to save when onCreate stopped before setting the layout.
        if (findViewById(R.id.target_gun) == null) {
            return;
        }
        ShotRecord target = TargetManager.getInstance().loadTarget(getItemId());
        boolean isNew = target == null;
        if (isNew) {
            target = new ShotRecord();
            target.setId(getItemId());
            target.setRangeId(rangeId);
        }
        target.setGun(gunIds.get(getSelection(R.id.target_gun)));
        target.setAmmoUsedId(ammoIds.get(getSelection(R.id.target_ammo)));
        target.setHand(ShotRecord.Hand.values()[getSelection(R.id.target_hand)]);
        target.setDate(getDateMillis(R.id.target_date));
        target.setDistance(getIntOrZero(R.id.target_distance));
        target.setUnits(ShotRecord.Units.values()[getSelection(R.id.target_units)]);
        target.setScore(getIntOrZero(R.id.target_score));
        target.setMaxScore(getIntOrZero(R.id.target_max_score));
        target.setAnalysis(ShotRecord.Analysis.values()[getSelection(R.id.target_analysis)]);
        target.setRoundsFired(getIntOrZero(R.id.target_rounds_fired));
        target.setNotes(getTextById(R.id.target_notes));

        if (isNew && target.getGun().isEmpty() && target.getAmmoUsedId().isEmpty() && target.getScore() == 0
                && target.getRoundsFired() == 0 && target.getNotes().isEmpty()
                && !MediaManager.getInstance().hasImage(getCategory(), getItemId())) {
            return;
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Both settings default to true when they have never been stored.
        boolean decrementAmmoOnFire = preferences.getBoolean("ammo_decremenent_preference", true);
        boolean incrementRoundsFired = preferences.getBoolean("gun_increment_rounds_fired_preference", true);
        TargetManager.getInstance().save(target, decrementAmmoOnFire, incrementRoundsFired);
    }

    public final int getIntOrZero(int id) {
        Number value = getIntById(id);
        return value == null ? 0 : value.intValue();
    }

    public final int getSelection(int id) {
        return Math.max(0, ((Spinner) findViewById(id)).getSelectedItemPosition());
    }

    public final void setSelection(int id, int position) {
        ((Spinner) findViewById(id)).setSelection(position);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.target, menu);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_done) {
            setResult(RESULT_OK, getIntent());
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        HelpDialogs.maybeShowEditHelp(this);
    }
}
