/*
 * Shows the gun collection as a RecyclerView list, with the scaffolding (recyclerView, sortOrder,
 * reversed, filters, filterStates, customSortEnabled) inherited from ItemListFragment.
 * getItemCount rebuilds gunIds from GunRepository and then drops guns outside filterLocation.
 * bindRow and getItemIdAt read rows by position from that list, so they depend on getItemCount
 * having run first. setSort, setCustomSort, the hide-sold toggle and the location spinner all
 * change state and then end in refreshAdapter, which rebinds every row. Sort choices are written
 * to SettingsStore under SORT_KEY and the custom sort key, and onCreateView reads the custom sort
 * back so it survives a restart.
 */
package com.taltedor.firearmenator;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.taltedor.firearmenator.free.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import unnamed.Firearm;
import unnamed.GunColumn;
import unnamed.GunRepository;
import unnamed.LocationDatabase;
import unnamed.LocationItem;
import unnamed.SettingsStore;
import unnamed.SortableList;

/**
 * List of guns. Sorting is either one of the fixed SortOrder values or, when customSortEnabled is
 * true, a custom multi-column order held in filters and filterStates. An optional location filter
 * narrows the result.
 */
public class GunListFragment extends ItemListFragment<GunRepository.SortOrder> implements SortableList {

	/**
	 * Gun ids in display order. getItemCount replaces this list on each call, and positions given
	 * to getItemIdAt and bindRow index into it. It is null until getItemCount first runs.
	 */
	private List<String> gunIds;
    /**
     * Null means every gun is shown. The spinner listener sets this field and turns the
     * ALL_LOCATIONS entry into null.
     */
    private LocationItem filterLocation = null;
 	
	@Override
	public boolean isStoredSortReversed() {
		// Reads the persisted reverse flag stored under SORT_KEY, the same key setSort writes.
		return SettingsStore.isSortOrderReversed(getActivity(), SORT_KEY);
	}

	@Override
	public String getItemIdAt(int index) {
		// The index must lie within the count that getItemCount last returned, because the list is
		// rebuilt there.
		return gunIds.get(index);
	}

	@Override
	public String getTableName() {
		// Matches the foreign table name "guns" that this class passes to LocationDatabase
		// lookups.
		return "guns";
	}

	@Override
	public ImageView findItemImage(View rowView) {
		return (ImageView)rowView.findViewById(R.id.rowlayout_gunlist_image);
	}

	@Override
	public int getListContainerId() {
		return R.id.listLayout;
	}

	@Override
	public int getRowLayoutId() {
		return R.layout.gun_view;
	}

	@Override
	public void onItemClicked(String id) {
		// Opens the gun editor for this id, passing request code 0.
		Intent intent = new Intent(getActivity(), NewEditGunActivity.class);
		intent.putExtra("ID", id);
		startActivityForResult(intent, 0);
	}

	@Override
	public void deleteItem(String id) {
		GunRepository.getInstance().deleteById(id);
	}

	@Override
	public void notifyDataChanged() {
		refreshAdapter();
	}

	@Override
	public GunRepository.SortOrder getSortOrder() {
		// The setting holds an enum ordinal, which setSort writes. values()[] throws if the stored
		// number is not below the number of SortOrder constants.
		return GunRepository.SortOrder.values()[SettingsStore.getSortOrder(getActivity(), SORT_KEY)];
	}
	
	@Override
	public int getSortLabelRes(GunRepository.SortOrder sortOrder) {
        // Maps each fixed order to its label resource. showSortToast uses this label.
        switch ( sortOrder ) {
        case DB_ORDER:
            return R.string.order_by_db;
        case NAME:
            return R.string.order_by_name;
        case COUNTRY:
            return R.string.order_by_country;
        case PURCHASED:
            return R.string.order_by_date_purchased;
        case CREATED:
            return R.string.order_by_initial_create;
        case LAST_UPDATE:
            return R.string.order_by_last_update;
        case SOLD:
            return R.string.order_by_sold;
        case TYPE:
            return R.string.order_by_type;
        case MODEL:
            return R.string.order_by_model;
        case YEAR:
            return R.string.order_by_year;
        case MANUFACTURER:
            return R.string.order_by_manufacturer;
        case CALIBER:
            return R.string.order_by_caliber;
        }
        // Reached only if a SortOrder constant has no case above.
        throw new IllegalArgumentException("Unsupported sort order: "+sortOrder.name());
	}
	
	/**
	 * Stores the flag as the hide-sold setting, which getItemCount and deleteFiltered read. It
	 * then refreshes so sold guns leave or rejoin the list.
	 */
	public void setGraySoldItems(boolean checked) {
		SettingsStore.setHideSoldGuns(getActivity(), checked);
		notifyDataChanged();
	}

	/**
	 * Both checks let this run before the view or its adapter exists. notifyDataSetChanged rebinds
	 * every row, and the next count rebuilds gunIds with the current sort and filter.
	 */
	public final void refreshAdapter() {
        if ( recyclerView != null) {
            RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
            if ( adapter != null ) {
            	adapter.notifyDataSetChanged();
            }
        }
	}
	
	/**
	 * Same effect as notifyDataChanged.
	 */
	public void reload() {
		notifyDataChanged();
	}

	@Override
	public void setSort(GunRepository.SortOrder order, boolean reverse) {
		// Clearing the flag sends getItemCount back to the fixed-order path. Persisting it keeps
		// onCreateView from restoring the old custom sort.
		customSortEnabled = false;
		sortOrder = order;
		reversed = reverse;
		SettingsStore.setCustomSortEnabled(getActivity(), getCustomSortKey(), customSortEnabled);
		// The order is saved as its ordinal, and getSortOrder indexes values() with it.
		SettingsStore.setSortOrder(getActivity(), SORT_KEY, sortOrder.ordinal());
		SettingsStore.setSortOrderReversed(getActivity(), SORT_KEY, reverse);
	    refreshAdapter();
        showSortToast();
	}

    public final void showSortToast() {
        Activity activity = getActivity();
        if ( activity != null ) {
            // Uses the application context because getActivity is null once detached. While
            // customSortEnabled is set the label is "custom" rather than a fixed order.
            Toast.makeText(activity.getApplicationContext(), customSortEnabled ? R.string.custom : getSortLabelRes(sortOrder), Toast.LENGTH_SHORT).show();
        }
    }

	@Override
	public String getCustomSortKey() {
		return "GUN_CUSTOM_SORT";
	}

	@Override
	public void setCustomSort(List<GunColumn> order, List<Boolean> flags) {
		// Custom sort takes precedence over sortOrder in getItemCount for as long as customSortEnabled
		// stays true.
		customSortEnabled = true;
		// Both lists are kept exactly as given and are passed unchanged to getIdsOrdered in
		// getItemCount.
		filters = order;
		filterStates = flags;
		SettingsStore.setCustomSortEnabled(getActivity(), getCustomSortKey(), customSortEnabled);
		// The columns and directions are persisted so that onCreateView can restore them after a
		// restart.
		SettingsStore.setCustomSortColumns(getActivity(), getCustomSortKey(), filters);
		SettingsStore.setCustomSortDirections(getActivity(), getCustomSortKey(), filterStates);
        refreshAdapter();
        showSortToast();
	}

	@Override
	public boolean supportsReordering() {
	    return true;
	}
	
	@Override
	public List<GunColumn> getCustomSortItems() {
		// The custom sort columns offered are the labeled gun fields.
		return GunRepository.GunField.getLabeledFields();
	}

    @Override
    public void deleteFiltered() {
        // Passed as the third argument to getIds. getItemCount passes the reverse flag in that
        // position, so ids here come in unreversed sortOrder. Order does not matter for deleting.
        boolean globalItem = false;
        boolean hide_sold_global = SettingsStore.isHideSoldGuns(getActivity());
        // Sold guns that the hide-sold setting hides are not listed here, so they are kept.
        for ( String id : GunRepository.getInstance().getIds(sortOrder, hide_sold_global, globalItem ) ) {
            // Only the guns the location filter shows are deleted.
            if ( filterLocation == null || filterLocation.equals(LocationDatabase.getInstance().getLocationForForeign(id, "guns")) ) {
        	    deleteItem(id);
            }
        }
        // Refreshes once, after every deletion is done.
        notifyDataChanged();
    }
    
	@Override
	public List<GunRepository.SortOrder> getSortOrders() {
		// Wraps the enum array in a new ArrayList so callers can modify the result.
		return new ArrayList<GunRepository.SortOrder>(Arrays.asList(GunRepository.SortOrder.values()));
	}
	
	private static final String SORT_KEY = "GunSortKey";

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class inflates the layout. The spinner and filter_summary used below are looked
        // up in it.
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        if ( rootView == null ) {
            Log.i("GunSafe", "Cannot dereference null rootView.");
            throw new RuntimeException( "Found it GunFragment");
        }
        // A custom column sort saved by applyCustomSort stays in force after a restart.
        customSortEnabled = SettingsStore.isCustomEnabled(getActivity(), getCustomSortKey());
        filters = SettingsStore.getCustomSortOrder(getActivity(), getCustomSortKey());
        filterStates = SettingsStore.getSortReversedList(getActivity(), getCustomSortKey());

        // With no locations at all, the spinner gets no adapter and the summary is hidden.
        if ( !LocationDatabase.getInstance().getAllLocations().isEmpty()) {
            Spinner filterSpinner = (Spinner) rootView.findViewById(R.id.filter_location);

            // The adapter reads locations once, when the view is created. Locations or gun
            // assignments added later appear only after the view is rebuilt.
            filterSpinner.setAdapter(new LocationFilterAdapter());
            filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    // getSelectedItem returns the LocationItem at the chosen position of
                    // LocationFilterAdapter.
                    filterLocation = (LocationItem)parent.getSelectedItem();
                    // The "all locations" entry means no filter
                    if ( LocationItem.ALL_LOCATIONS.equals(GunListFragment.this.filterLocation)) {
                        GunListFragment.this.filterLocation = null;
                    }
                    // The refresh reruns getItemCount, which applies the new filter.
                    notifyDataChanged();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // Clears the filter but does not refresh the list.
                    GunListFragment.this.filterLocation = null;
                }
            });
            // The count includes the ALL_LOCATIONS entry. A count of 1 means no location holds a
            // gun, so the summary is hidden; 3 means "all" plus two locations, so it is shown.
            rootView.findViewById(R.id.filter_summary).setVisibility(filterSpinner.getCount() > 1 ? View.VISIBLE : View.GONE);
        } else {
            rootView.findViewById(R.id.filter_summary).setVisibility(View.GONE);
        }
		return rootView;
	}

    /**
     * Spinner adapter with ALL_LOCATIONS at position 0, followed by the locations that hold guns,
     * sorted by name.
     */
    public class LocationFilterAdapter extends BaseAdapter {

        private List<LocationItem> locations = new ArrayList<LocationItem>();

        public LocationFilterAdapter() {
            // Only offer locations that hold at least one gun
            for ( LocationItem location : LocationDatabase.getInstance().getAllLocations() ) {
                // Uses the false flag that LocationListFragment uses for its local item count. The
                // break below adds each location at most once, even if it holds several guns.
                for ( LocationDatabase.ForeignRef fr : LocationDatabase.getInstance().getAllLookups(location.getId(), false) ) {
                    if ( "guns".equals(fr.foreignTable)) {
                        locations.add(location);
                        break;
                    }
                }
            }
            // Case-insensitive, so for example "attic" sorts before "Basement".
            Collections.sort(locations, new Comparator<LocationItem>() {
                @Override
                public int compare(LocationItem lhs, LocationItem rhs) {
                    return String.CASE_INSENSITIVE_ORDER.compare(lhs.getName(), rhs.getName());
                }
            });
            // Inserted after sorting so that it always stays at position 0.
            locations.add(0, LocationItem.ALL_LOCATIONS);
        }

        @Override
        public int getCount() {
            return locations.size();
        }

        @Override
        public Object getItem(int position) {
            return locations.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids because the list does not change after construction.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new TextView is made on every call and convertView is not reused.
            TextView text = new TextView(getActivity());
            // Theme values are applied only while the fragment has an activity.
            if ( getActivity() != null ) {
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX, SettingsStore.resolveDimension(getActivity(), R.attr.font_large));
                text.setTextColor(SettingsStore.getForeColor(getActivity()));
                text.setBackgroundColor(SettingsStore.getBackColor(getActivity()));
            }
            text.setPadding(10, 15, 5, 15);
            LocationItem item = (LocationItem) getItem(position);
            // The ALL_LOCATIONS entry shows a fixed label instead of its own name.
            text.setText(LocationItem.ALL_LOCATIONS.equals(item) ? "All Locations" : item.getName());

            return text;
        }
    }

    @Override
    public void onStop() {
        // Adds nothing to the base behavior.
        super.onStop();
    }

    @Override
	public void bindRow(ItemListFragment.ViewHolder holder, int position) {
		View rowView = holder.itemView;
		// Position indexes gunIds as built by the last getItemCount.
		Firearm gun = GunRepository.getInstance().findById( gunIds.get(position));
		
		ImageView image = (ImageView)rowView.findViewById(R.id.rowlayout_gunlist_image);
		TextView manuView = (TextView) rowView.findViewById(R.id.manufacturer);
		TextView modelView = (TextView) rowView.findViewById(R.id.model);

        String manuText = gun.getManufacturer();
		String modelText;
		// With a manufacturer, the rows read "manufacturer" and "model name". Without one they
		// read "name" and "model". For example, manufacturer "X", model "M", name "N" gives "X"
		// over "M N".
		if ( manuText != null && !manuText.isEmpty() ) {
            manuView.setText(manuText);
			modelText = gun.getModel()+" "+gun.getName();            
		} else {
            manuView.setText(gun.getName());
			modelText = gun.getModel();
		}
        modelView.setText(modelText);

        boolean soldEnabled = gun.isSold();
        // The gray_sold_items preference defaults to true when unset. It is separate from the
        // hide-sold setting in SettingsStore.
        boolean graySold = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("gray_sold_items",true);

        int baseColor = SettingsStore.getForeColor(getContext());
        // Saturation 0 turns the image gray. Alpha 119 of 255, about 47%, fades the theme
        // foreground color while keeping its RGB.
        if ( soldEnabled && graySold) {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            image.setColorFilter(new ColorMatrixColorFilter(matrix));
            int color = Color.argb( 119, Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor));
            manuView.setTextColor(color);
            modelView.setTextColor(color);
        } else {
            // The filter and colors are reset explicitly because holders are reused, and a row
            // that once showed a sold gun would otherwise stay gray.
            image.setColorFilter(null);
            manuView.setTextColor(baseColor);
            modelView.setTextColor(baseColor);
        }
	}
	
	@Override
	public void copyItem(String id) {
		// Duplicates the gun in GunRepository.
		GunRepository.getInstance().duplicate(id);
	}
	
	@Override
	public ViewHolder createViewHolder() {
        // Inflated with a null parent, then given 2 px top and 3 px bottom padding.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.rowlayout_gunlist, null);
        view.setPadding(0, 2, 0, 3);

        // Applies the theme colors from SettingsStore to the new row view.
        SettingsStore.applyThemeColors(view, getContext());
        return new ViewHolder(view);
	}
	
	@Override
	public SettingsStore.ContinueCategory getDisplayOptions() {
		return SettingsStore.ContinueCategory.GunList;
	}

	@Override
	public int getItemCount() {
		// Read on every count, so a change made by setGraySoldItems takes effect on the next
		// refresh.
		boolean hide_sold = SettingsStore.isHideSoldGuns(getActivity());
		// Custom sort ignores sortOrder and reversed. The fixed path passes reversed as the
		// third argument.
		gunIds = (customSortEnabled
				?  GunRepository.getInstance().getIdsOrdered(filters, filterStates, hide_sold)
				:  GunRepository.getInstance().getIds(getCurrentSortOrder(), hide_sold, reversed));

        // Drop guns that are not stored at the selected location
        if ( filterLocation != null ) {
            // Walks backwards so that remove(i) never shifts an index not yet visited. For ids [a,
            // b, c] where only b matches, index 2 and then index 0 are removed, leaving [b].
            for ( int i = gunIds.size()-1; i >= 0; i-- ) {
                LocationItem actualLoc = LocationDatabase.getInstance().getLocationForForeign(gunIds.get(i), "guns");
                if ( !filterLocation.equals(actualLoc)) {
                    gunIds.remove(i);
                }
            }
        }
		// This is the filtered size, which matches what getItemIdAt and bindRow index.
		return gunIds.size();
	}

}
