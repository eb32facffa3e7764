/*
 * Shows the targets of one range as rows in a list, supplying the hooks that ItemListFragment
 * calls to count, bind, open, copy and delete rows. Call setRangeId before the list is laid out,
 * because the range id picks which targets TargetManager returns. getItemCount reloads targetIds
 * from TargetManager and returns its size. getItemIdAt and bindRow then read that list by
 * position, so a count must come before any bind. The sort hooks offer every
 * TargetManager.SortOrder value, but getSortOrder always returns DB_ORDER, and a change only
 * refreshes the list.
 */
package com.taltedor.firearmenator;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.taltedor.firearmenator.free.R;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import unnamed.SettingsStore;
import unnamed.ShotRecord;
import unnamed.TargetManager;

public class TargetAnalysisFragment extends ItemListFragment<TargetManager.SortOrder> {

    /**
     * Filled only by getItemCount and replaced on every count; it stays null until the first
     * count.
     */
    public List<String> targetIds;
    /**
     * Set through setRangeId; it is sent to TargetManager to pick the targets and to the edit
     * screen as RANGE_ID.
     */
    public String rangeId;

    @Override
    public boolean isStoredSortReversed() {return false;}

    @Override
    public String getItemIdAt(int index){
        return targetIds.get(index);
    }

    @Override
    public String getTableName(){
        return "target_table";
    }

    @Override
    public ImageView findItemImage(View itemView){
        return itemView.findViewById(R.id.rowlayout_targetlist_image);
    }

    @Override
    public int getListContainerId() {
        return R.id.listLayout;
    }

    @Override
    public int getRowLayoutId(){
        return R.layout.target_analysis_view;
    }

    @Override
    public void onItemClicked(String targetId){
        // Opens the editor for this target within the current range, using request code 0.
        Intent intent = new Intent(getActivity(), NewEditTargetActivity.class);
        intent.putExtra("RANGE_ID", getRangeId());
        intent.putExtra("ID", targetId);
        startActivityForResult(intent, 0);
    }

    @Override
    public void deleteItem(String targetId){
        TargetManager.getInstance().deleteTarget(targetId);
    }

    @Override
    public void notifyDataChanged(){
        // Update the targets list and notify the listeners.
        if (recyclerView != null) {
            RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
            if (adapter != null) {
                // The adapter then asks for getItemCount again, which reloads targetIds, so
                // deletes and copies show up in the list.
                adapter.notifyDataSetChanged();
            }
        }
    }

    public final String getRangeId() {
        return rangeId;
    }

    // ************************************* Sort order handling

    @Override
    public TargetManager.SortOrder getSortOrder() {
        return TargetManager.SortOrder.DB_ORDER;
    }

    @Override
    public int getSortOptionLabel(TargetManager.SortOrder option) { return R.string.order_by_db;}

    @Override
    public void onSortOrderChanged(TargetManager.SortOrder option, boolean ascending) {
        notifyDataChanged();
    }

    // List the options to use for sorting.
    @Override
    public List<TargetManager.SortOrder> getSortOptions() {
        return Arrays.asList(TargetManager.SortOrder.values());
    }

    // ***************************************** End of sort order handling

    public void setRangeId(String rangeId) {
        this.rangeId = rangeId;
    }

    @Override
    public void bindRow(ViewHolder viewHolder, int index) {
        View targetView = viewHolder.itemView;

        // Load the target data object from the database.
        ShotRecord targetData = TargetManager.getInstance().loadTarget(targetIds.get(index));

        TextView dateView = targetView.findViewById(R.id.date);
        long dateTime = targetData.getDate();
        String date = "";
        // A stored date of Long.MIN_VALUE leaves the date blank; any other value is shown as a
        // medium date in the device's format.
        if (dateTime > Long.MIN_VALUE) {
            java.text.DateFormat dateFormat = DateFormat.getMediumDateFormat(getActivity());
            date = dateFormat.format( new Date(dateTime) );
        }
        dateView.setText(date);

        // Add the score.
        TextView scoreView = targetView.findViewById(R.id.score);
        // For example, a score of 47 with a maximum of 50 shows as "47/50".
        scoreView.setText( targetData.getScore() + "/" + targetData.getMaxScore() );
    }

    @Override
    public void copyItem(String itemId) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Both flags default to true when the preference has never been saved, and they are passed
        // to TargetManager when it saves the copy.
        boolean decrementAmmoOnFire = preferences.getBoolean("ammo_decremenent_preference",true);
        boolean incrementRoundsFired = preferences.getBoolean("gun_increment_rounds_fired_preference",true);

        TargetManager.getInstance().saveAsNew(itemId, decrementAmmoOnFire, incrementRoundsFired);
    }

    @Override
    public ViewHolder createViewHolder() {
        // The row is inflated without a parent, so layout params are not taken from the
        // RecyclerView.
        View rowLayout = LayoutInflater.from(getContext()).inflate(R.layout.rowlayout_targetlist, null);
        return new ViewHolder(rowLayout);
    }

    @Override
    public SettingsStore.ContinueCategory getDisplayOptions() {
        // This feature is not supported for now.
        return null;
    }

    @Override
    public int getItemCount() {
        targetIds = TargetManager.getInstance().getTargetIds(getRangeId());
        return targetIds.size();
    }
}
