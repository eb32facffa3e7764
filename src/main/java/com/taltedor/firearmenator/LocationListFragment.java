/*
 * Lists storage locations from LocationDatabase. getItemCount reloads locationIds in the current
 * sortOrder and reversed order, and bindRow fills each row with a FlowLayout of detail rows: name,
 * parent, description and item counts. setSort stores the order under SORT_KEY and refreshes the
 * adapter. getItemIdAt, bindRow and deleteFiltered all read locationIds, which exists only after
 * getItemCount has run.
 */
package com.taltedor.firearmenator;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.taltedor.firearmenator.free.R;
import com.taltedor.firearmenator.util.FlowLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.LocationDatabase;
import unnamed.LocationItem;
import unnamed.SettingsStore;
import unnamed.SortableList;

public class LocationListFragment extends ItemListFragment<LocationDatabase.SortOrder> implements SortableList {

	/**
	 * Location ids in display order, replaced on each getItemCount call.
	 */
	private List<String> locationIds;
	private static final String SORT_KEY = "LocationSortKey";
	
	@Override
	public boolean isStoredSortReversed() {
		// Reads the reverse flag that setSort persists under SORT_KEY.
		return SettingsStore.isSortOrderReversed(getContext(), SORT_KEY);
	}

    @Override
    public String getItemIdAt(int index) {
    	return locationIds.get(index);
    }

	@Override
	public String getTableName() {
		// Table name for location records.
		return "locations";
	}
	
	@Override
	public ImageView findItemImage(View rowView) {
		return (ImageView)rowView.findViewById(R.id.rowlayout_locationlist_image);
	}

	@Override
	public int getListContainerId() {
		return R.id.listLayout;
	}

	@Override
	public int getRowLayoutId() {
		return R.layout.location_view;
	}

	@Override
	public void onItemClicked(String id) {
		// Opens the location editor for this id, with request code 0.
		Intent intent = new Intent(getActivity(), LocationEditActivity.class);
		intent.putExtra("ID", id);
		startActivityForResult(intent, 0);
	}

	@Override
	public void deleteItem(String id) {
		// Deletes the location from LocationDatabase.
		LocationDatabase.getInstance().deleteLocation(id);
	}

	@Override
	public void notifyDataChanged() {
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        if ( adapter != null ) {
        	adapter.notifyDataSetChanged();
        }
	}

	@Override
	public LocationDatabase.SortOrder getSortOrder() {
		// The stored value is an ordinal. values()[] throws if it is not below the number of
		// SortOrder constants.
		return LocationDatabase.SortOrder.values()[SettingsStore.getSortOrder(getContext(), SORT_KEY)];
	}

	@Override
	public int getSortLabelRes(LocationDatabase.SortOrder sortOrder) {
        // Maps each order to the label resource that showSortToast displays.
        switch ( sortOrder ) {
        case DB_ORDER:
            return R.string.order_by_db;
        case NAME:
            return R.string.order_by_name;
        case CREATED:
            return R.string.order_by_initial_create;
        case LAST_UPDATE:
            return R.string.order_by_last_update;
        }
        // Reached only for a SortOrder constant without a case above.
        throw new IllegalArgumentException("Unsupported sort order: "+sortOrder.name());
	}

	@Override
	public void setSort(LocationDatabase.SortOrder order, boolean reverse) {
	    // The inherited fields are set first because getItemCount reads them on the refresh below.
	    sortOrder = order;
	    reversed = reverse;
		SettingsStore.setSortOrder(getActivity(), SORT_KEY, sortOrder.ordinal());
		SettingsStore.setSortOrderReversed(getActivity(), SORT_KEY, reversed);
		notifyDataChanged();
        showSortToast();
	}

    public final void showSortToast() {
        // The toast is skipped when the fragment has no activity.
        if ( getActivity() != null && getActivity().getApplicationContext() != null) {
            Toast.makeText(getActivity().getApplicationContext(), getSortLabelRes(sortOrder), Toast.LENGTH_SHORT).show();
        }
    }

	@Override
	public void deleteFiltered() {
        // No filter applies here, so this deletes every location listed by the last getItemCount.
        for ( String id : locationIds ) {
        	deleteItem(id);
        }
        notifyDataChanged();
	}
	
	@Override
	public List<LocationDatabase.SortOrder> getSortOrders() {
		// Wraps the enum array in a new ArrayList so callers can modify the result.
		return new ArrayList<LocationDatabase.SortOrder>(Arrays.asList(LocationDatabase.SortOrder.values()));
	}
	
	@Override
	public void bindRow(ViewHolder holder, int position) {
		View rowView = holder.itemView;
		Context context = getContext();
		// Position indexes locationIds from the last getItemCount.
		LocationItem location = LocationDatabase.getInstance().getLocation(locationIds.get(position));
        
		LinearLayout insertPoint = (LinearLayout)rowView.findViewById(R.id.location_details_view);
		// Clears detail views left from an earlier binding of this reused holder.
		insertPoint.removeAllViews();

		ViewGroup mainLayout = new FlowLayout(context);
        
        String name = location.getName();
        if ( name != null ) {
            // The name appears with an empty label.
            mainLayout.addView(createLabeledRow(context, "", name));
        }
        
		String parentId = location.getParentId();
        if ( parentId != null && !parentId.isEmpty() ) {
            LocationItem parent = LocationDatabase.getInstance().getLocation(parentId);
            // A parent deleted by an older version may be missing.
            String parentName = parent == null ? null : parent.getName();
            if ( parentName != null ) {
    	        mainLayout.addView(createLabeledRow(context, "Contained in", parentName));
    	    }
        }

		String description = location.getDescription();
        if ( description != null && !description.isEmpty()) {
        	mainLayout.addView(createRowView(context, R.string.location_description, description));
        }

        // The false flag counts items stored directly at this location.
        long localItems = LocationDatabase.getInstance().getAllLookups(location.getId(), false).size();
        if ( localItems > 0 ) {
        	mainLayout.addView(createRowView(context, R.string.items_at_local_location, String.valueOf(localItems)));
        }
        
        // Items here including those in contained locations
        long totalItems = LocationDatabase.getInstance().getAllLookups(location.getId(), true).size();
        // The total row appears only when contained locations add items. For local 2 and total 5
        // both rows show; for 2 and 2 only the local row shows; for 0 and 3 only the total shows;
        // for 0 and 0 the no-items row shows.
        if (totalItems > localItems ) {
        	mainLayout.addView(createRowView(context, R.string.items_at_location, String.valueOf(totalItems)));
        } else if ( totalItems == 0 ) {
        	mainLayout.addView(createRowView(context, R.string.no_items_at_location, ""));
        }
        insertPoint.addView(mainLayout);
	}

	@Override
	public void copyItem(String id) {
		// Duplicates the location in LocationDatabase.
		LocationDatabase.getInstance().duplicateLocation(id);
	}

	@Override
	public ViewHolder createViewHolder() {
        // Inflated with a null parent, then given 2 px top and 3 px bottom padding and the theme
        // colors.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.rowlayout_locationlist, null);
        view.setPadding(0, 2, 0, 3);

        SettingsStore.applyThemeColors(view, getContext());
        return new ViewHolder(view);
	}
	
	@Override
	public SettingsStore.ContinueCategory getDisplayOptions() {
		return SettingsStore.ContinueCategory.LocationList;
	}

	@Override
	public int getItemCount() {
		// Reloads on each count, so any change made since the last refresh appears.
		locationIds = LocationDatabase.getInstance().getLocationIds(sortOrder, reversed);
		return locationIds.size();
	}

}
