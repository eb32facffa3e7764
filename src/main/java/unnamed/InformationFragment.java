/*
 * Builds the "Information" page in code: a scroll view of label and value rows above an empty
 * layout kept for a banner. On each resume it checks the login and then rebuilds every row from
 * the repositories and stores, so the page always shows the current figures. showStatistics relies
 * on rows, which is set in onCreateView, so it can only run once the view exists. parseAmount
 * turns the entered text of costs, values and prices into numbers for the totals, and addRow
 * appends one label and value pair for each figure.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.taltedor.firearmenator.free.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The "Information" page of the main screen: totals over everything in the safe. The figures are
 * read again on every resume.
 */
public class InformationFragment extends Fragment {

    /** How many of the next expiring permits are listed. */
    private static final int EXPIRING_PERMITS_SHOWN = 3;

    /**
     * The container of the label and value pairs; onCreateView creates it, and showStatistics and
     * addRow fill it.
     */
    private LinearLayout rows;

    public InformationFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout page = new LinearLayout(context);
        page.setOrientation(LinearLayout.VERTICAL);

        ScrollView scrollView = new ScrollView(context);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        // 12 dp converted to pixels for the screen's density; at a density of 2.0 this gives 24
        // px.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, context.getResources().getDisplayMetrics());
        rows.setPadding(padding, padding, padding, padding);
        scrollView.addView(rows);
        // A height of 0 with a weight of 1 gives the scroll view all the height left over once the
        // wrap-content ad layout below it is measured.
        page.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // The free main screen puts its banner into this layout.
        LinearLayout adLayout = new LinearLayout(context);
        // The id is what lets the banner code find this layout as R.id.adLayout.
        adLayout.setId(R.id.adLayout);
        adLayout.setOrientation(LinearLayout.VERTICAL);
        page.addView(adLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return page;
    }

    @Override
    public void onResume() {
        super.onResume();
        // No figures without an open safe.
        if (!AppLockManager.getInstance().checkLogin(getActivity())) {
            // Clears the rows so figures from an earlier open session do not stay on screen while
            // the safe is locked.
            rows.removeAllViews();
            return;
        }
        showStatistics();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Records the info page as the place to continue from every time the page leaves the
        // foreground.
        SettingsStore.saveContinueCategory(getActivity(), SettingsStore.ContinueCategory.InfoPage);
    }

    public void showStatistics() {
        Context context = getActivity();
        // Clearing first keeps repeated resumes from stacking a second copy of every row.
        rows.removeAllViews();
        try {
            List<Firearm> guns = GunRepository.getInstance().getAll();
            int soldGuns = 0;
            float cost = 0f, value = 0f, soldCost = 0f, soldValue = 0f;
            long roundsFired = 0L;
            // Sold guns feed only the sold totals and unsold guns only the main totals, while
            // rounds fired adds up across every gun, sold or not.
            for (Firearm gun : guns) {
                if (gun.isSold()) {
                    soldGuns++;
                    soldCost += parseAmount(gun.getCost());
                    soldValue += parseAmount(gun.getValue());
                } else {
                    cost += parseAmount(gun.getCost());
                    value += parseAmount(gun.getValue());
                }
                roundsFired += gun.getRoundsFired();
            }
            AmmoStore ammoStore = AmmoStore.getInstance();

            // Only unsold guns are counted; with 5 guns of which 2 are sold, this row shows 3.
            addRow(context, "Total Guns", String.valueOf(guns.size() - soldGuns));
            addRow(context, "Total Gun Cost", ammoStore.formatPrice(cost, context));
            addRow(context, "Total Gun Value", ammoStore.formatPrice(value, context));
            addRow(context, "Total Sold Guns", String.valueOf(soldGuns));
            addRow(context, "Total Sold Gun Cost", ammoStore.formatPrice(soldCost, context));
            addRow(context, "Total Sold Gun Value", ammoStore.formatPrice(soldValue, context));
            addRow(context, "Dirtiest Gun", gunName(GunRepository.getInstance().getNextToClean()));
            addRow(context, "Newest Gun", gunName(GunRepository.getInstance().getLatestPurchased()));
            addRow(context, "Total Rounds Fired", String.valueOf(roundsFired));
            addRow(context, "Total Rounds", String.valueOf(ammoStore.getTotalCount(null)));
            addRow(context, "Total Ammunition Cost", ammoStore.formatPrice(ammoStore.getTotalValue(null), context));
            addRow(context, "Total Accessories", String.valueOf(AccessoryStore.getInstance().getAllAccessories().size()));
            addRow(context, "Total Range Sessions", String.valueOf(RangeSessionRepository.getInstance().getAll().size()));
            addRow(context, "Total Permits", String.valueOf(PermitRepository.getInstance().getCount()));
            addRow(context, "Next Expiring Permits", nextExpiringPermits());
            // The targets of the range sessions hold the rounds fired and the gun used.
            Calendar yearAgo = Calendar.getInstance();
            yearAgo.add(Calendar.YEAR, -1);
            // yearAgo is the current moment moved back one calendar year, so the count covers the
            // last twelve months up to now.
            addRow(context, "Rounds Fired Past Year", String.valueOf(TargetManager.getInstance().getRoundsSince(yearAgo.getTimeInMillis())));
            String favoriteId = TargetManager.getInstance().findMostUsedGun();
            // A null or empty id shows "None" without any lookup.
            addRow(context, "Favorite Gun", gunName(favoriteId == null || favoriteId.isEmpty() ? null : GunRepository.getInstance().findById(favoriteId)));
            float accessoryCost = 0f;
            for (Accessory accessory : AccessoryStore.getInstance().getAllAccessories()) {
                Object price = accessory.getValue(Accessory.AccessoryField.Purchase_Price);
                // An accessory with no purchase price adds 0.
                accessoryCost += price == null ? 0f : parseAmount(price.toString());
            }
            addRow(context, "Total Accessory Cost", ammoStore.formatPrice(accessoryCost, context));
        } catch (Exception ex) {
            Log.e("GunSafe", "Unable to compute the statistics.", ex);
        }
        // Runs whether or not the figures were computed.
        SettingsStore.applyThemeColors(getView(), context);
    }

    public final String nextExpiringPermits() {
        long now = System.currentTimeMillis();
        List<PermitRecord> permits = new ArrayList<>();
        for (PermitRecord permit : PermitRepository.getInstance().getAll()) {
            // Permits that expire at or before the current moment are left out.
            if (permit.getExpiration() > now) {
                permits.add(permit);
            }
        }
        // Sorted by expiration, ascending, so the soonest expiry comes first.
        Collections.sort(permits, (a, b) -> Long.compare(a.getExpiration(), b.getExpiration()));
        StringBuilder text = new StringBuilder();
        DateFormat format = DateFormat.getDateInstance();
        // At most three lines; with 5 future permits only the first 3 appear, each as "name -
        // date", joined by newlines.
        for (int i = 0; i < permits.size() && i < EXPIRING_PERMITS_SHOWN; i++) {
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(permits.get(i).getName()).append(" - ").append(format.format(new Date(permits.get(i).getExpiration())));
        }
        // "None" when no permit expires in the future.
        return text.length() == 0 ? "None" : text.toString();
    }

    public static String gunName(Firearm gun) {
        return gun == null ? "None" : gun.getName();
    }

    /**
     * Costs and values are stored as entered; text that is not a number counts as 0.
     */
    public static float parseAmount(String amount) {
        if (amount == null) {
            return 0f;
        }
        try {
            // Everything except digits, dots and minus signs is stripped first: "$1,200.50"
            // becomes "1200.50", which gives 1200.5. Text with no digits leaves "" and text such
            // as "1.2.3" still cannot be parsed; both throw and so count as 0.
            return Float.parseFloat(amount.replaceAll("[^0-9.\\-]", ""));
        } catch (NumberFormatException ex) {
            return 0f;
        }
    }

    public final void addRow(Context context, String label, String value) {
        TextView labelView = new TextView(context);
        labelView.setText(label);
        // The size from SettingsStore.resolveDimension is applied as raw pixels.
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, SettingsStore.resolveDimension(context, R.attr.font_small));
        TextView valueView = new TextView(context);
        valueView.setText(value);
        valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, SettingsStore.resolveDimension(context, R.attr.font_large));
        // 16 px of bottom padding on the value separates each pair from the next label.
        valueView.setPadding(0, 0, 0, 16);
        rows.addView(labelView);
        rows.addView(valueView);
    }
}
