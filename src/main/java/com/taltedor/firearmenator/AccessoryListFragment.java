/*
 * Shows the stored accessories as a list of rows, with a spinner that filters by accessory type
 * and a sort order the user can pick. getItemCount asks AccessoryStore for the ids that match the
 * current sort, reversal flag and type filter. bindRow, getItemIdAt and deleteAll then index into
 * that list. A spinner selection sets typeFilter and reloads the list; onPause saves the filter,
 * and onResume rebuilds the spinner and reselects the saved type. setSort stores the chosen order
 * and reversal under "AccessorySortKey", and onCreateView reads them back before the first load.
 */
package com.taltedor.firearmenator;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayout;
import com.taltedor.firearmenator.free.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.TreeSet;

import unnamed.Accessory;
import unnamed.AccessoryStore;
import unnamed.SettingsStore;
import unnamed.SortListener;

/**
 * Pairs the generic list fragment with AccessoryStore.SortOrder, so the inherited sortOrder field
 * and the sort dialog work in terms of these constants.
 */
public class AccessoryListFragment extends ItemListFragment<AccessoryStore.SortOrder> implements SortListener {

	// filter/sort controls
	public AccessoryStore.SortOrder accessorySort = AccessoryStore.SortOrder.DB_ORDER;
	/**
	 * Passed to AccessoryStore.getAccessoryIds on every getItemCount call, so changing it takes
	 * effect on the next reload.
	 */
	public boolean sortReversed = false;
	/**
	 * A null value means no filter; the spinner's "Show All" entry is mapped to null rather than
	 * kept as text.
	 */
	public String typeFilter = null;
	/**
	 * Read once in onCreateView to show or hide the filter_summary bar; changing it later has no
	 * effect on a view that already exists.
	 */
	public boolean showSummary = true;


	/**
	 * This is replaced on every getItemCount call. getItemIdAt, deleteAll and bindRow index into
	 * whatever list that last call produced.
	 */
	public List<String> accessoryIds;


	@Override
	public boolean isStoredSortReversed()
	{
		// Uses the same settings key that setSort writes, so the stored flag matches the last
		// choice the user made.
		return SettingsStore.isSortOrderReversed(getContext(),
				"AccessorySortKey");
	}


	@Override
	public String getItemIdAt(final int position)
	{
		return this.accessoryIds.get(position);
	}


	@Override
	public String getTableName()
	{
		return "accessories";
	}


	@Override
	public ImageView findItemImage(final View view)
	{
		return view.findViewById(R.id.rowlayout_accessorylist_image);
	}


	@Override
	public int getListContainerId()
	{
		return R.id.listLayout;
	}

	@Override
	public int getRowLayoutId()
	{
		return R.layout.accessory_view;
	}


	@Override
	public void onItemClicked(final String itemId)
	{
		final Intent intent = new Intent(getActivity(),
				NewEditAccessoryActivity.class);
		intent.putExtra("ID", itemId);
		startActivityForResult(intent, 0);
	}


	@Override
	public void deleteItem(final String itemId)
	{
		AccessoryStore.getInstance().deleteAccessory(itemId);
		restoreTypeFilterSelection();
	}


	@Override
	public void notifyDataChanged()
	{
		if (this.recyclerView.getAdapter() != null) {
			this.recyclerView.getAdapter().notifyDataSetChanged();
		}
	}


	@Override
	public AccessoryStore.SortOrder getCurrentSortOrder()
	{
		// Returns the in-memory field, while getSortOrder reads the persisted ordinal; the two
		// agree once setSort or onCreateView has run.
		return this.accessorySort;
	}


	@Override
	public AccessoryStore.SortOrder getSortOrder()
	{

		final int ordinal = SettingsStore.getSortOrder(getContext(),
				"AccessorySortKey");

		// The stored ordinal indexes values() in declaration order, so reordering the enum
		// constants changes which order a saved value means, and an ordinal past the end throws
		// ArrayIndexOutOfBoundsException.
		return AccessoryStore.SortOrder.values()[ordinal];
	}


	public final String fieldLabel(final Accessory.AccessoryField field)
	{
		// Turns a constant name into a label by replacing every underscore with a space; a name
		// without underscores, such as Model, is returned unchanged.
		return String.valueOf(field.name()).replaceAll("_", " ");
	}


	public String getTypeFilter()
	{
		// Callers always get a non-null string; "" stands for no filter.
		if (this.typeFilter == null) {
			return "";
		} else {
			return this.typeFilter;
		}
	}


	/**
	 * The type a new accessory starts with: the filtered type, or "" for the first type.
	 */
	public String getAccessoryType()
	{
		return getTypeFilter();
	}


	@Override
	public int getSortLabelRes(final AccessoryStore.SortOrder sort)
	{
		int result = 0;

		// Each SortOrder constant maps to its label resource, and the result is used for the toast
		// in showToast; a constant not listed here reaches the default case and throws.
		switch (sort) {
			case DB_ORDER: {
				result = R.string.order_by_db;
				break;
			}
			case TYPE: {
				result = R.string.order_by_type;
				break;
			}
			case MANUFACTURER: {
				result = R.string.order_by_manufacturer;
				break;
			}
			case DATE: {
				result = R.string.order_by_date;
				break;
			}
			case NAME: {
				result = R.string.order_by_name;
				break;
			}
			case CREATE: {
				result = R.string.order_by_initial_create;
				break;
			}
			case LAST_UPDATE: {
				result = R.string.order_by_last_update;
				break;
			}
			default: {
				throw new IllegalArgumentException("Unsupported sort order: "
						+ sort.name());
			}
		}

		return result;
	}


	@Override
	public void setSort(final AccessoryStore.SortOrder accessorySort, boolean reversed)
	{
		this.accessorySort = accessorySort;
		this.sortReversed = reversed;
		// The sort dialog shows sortOrder and reversed as the current choice.
		this.sortOrder = accessorySort;
		this.reversed = reversed;
		// Persisted as an ordinal, which onCreateView and getSortOrder turn back into a constant
		// via values().
		SettingsStore.setSortOrder(getActivity(), "AccessorySortKey", this.accessorySort.ordinal());
		SettingsStore.setSortReversed(getActivity(), "AccessorySortKey", reversed);
		// Makes the adapter call getItemCount again, which fetches ids in the new order before the
		// toast is shown.
		notifyDataChanged();
		showToast();
	}


	public final void showToast()
	{
		// The fragment may be detached when this runs, and then no toast is made.
		if (getActivity() != null && getActivity().getApplicationContext()!= null) {
			Toast.makeText(getActivity().getApplicationContext() ,
					getSortLabelRes(this.accessorySort),
					Toast.LENGTH_SHORT).show();
		}
	}

	public final void restoreTypeFilterSelection()
	{
		try {
			if (getView() != null) {
				final Spinner spinner = (Spinner) getView().findViewById(
						R.id.filter_accessory);
				// A fresh adapter rebuilds the type list from the accessories now stored, so a
				// type whose last accessory was deleted drops out of the spinner.
				spinner.setAdapter(new AccessoryTypeAdapter());
				final String savedFilter = SettingsStore
						.getAccessoryFilter(getActivity());
				// Position 0 is the "Show All" entry, selected when no filter has been saved.
				int selection = 0;

				if (savedFilter != null && !savedFilter.isEmpty()) {
					// Linear search from position 0 that stops at the first item whose text equals
					// the saved filter.
					for (;; selection++) {
						if (selection >= spinner.getCount()) {
							// saved type is no longer listed; leave the spinner as it is
							return;
						}
						final Object obj = spinner.getItemAtPosition(selection);

						// The saved filter came from typeFilter, which was taken from
						// getSelectedItem().toString(), so the same toString form is compared
						// here.
						if (obj != null && obj.toString().equals(savedFilter)) {
							break;
						}
					}

				}
				spinner.setSelection(selection);
			}
		} catch (final Exception e) {
			// Any failure while restoring the spinner is logged, and the list stays as it was.
			Log.e("GunSafe", e.getMessage(), e);
		}
	}


	@Override
	public void deleteAll() {
		// The for-each loop keeps the list it started with, so getItemCount replacing accessoryIds
		// during the deletes does not change which ids are removed. Each deleteItem call also
		// rebuilds the type spinner.
		for (final String accessoryId : this.accessoryIds) {
			deleteItem(accessoryId);
		}
		notifyDataChanged();
	}



	@Override
	public List<AccessoryStore.SortOrder> getSortOrders() {
		// Returns a mutable copy of every constant in declaration order.
		return new ArrayList<>(Arrays.asList(AccessoryStore.SortOrder.values()));
	}


	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState)
	{
		final View view = super.onCreateView(inflater, container,
				savedInstanceState);
		// Without a root view from the base class, none of the spinner or summary setup can run.
		if (view == null) {
			return null;
		}
		final int load = SettingsStore.getSortOrder(getActivity(), "AccessorySortKey");
		this.accessorySort = AccessoryStore.SortOrder.values()[load];
		// Loads the persisted sort and reversal before the adapter first calls getItemCount.
		this.sortReversed = SettingsStore.isSortOrderReversed(getActivity(), "AccessorySortKey");

		view.findViewById(R.id.filter_summary).setVisibility(
				this.showSummary ? View.VISIBLE : View.GONE);

		final Spinner typeSpinner = (Spinner) view
				.findViewById(R.id.filter_accessory);

		typeSpinner.setAdapter(new AccessoryTypeAdapter());
		typeSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(final AdapterView<?> arg0,
							final View arg1, final int arg2, final long arg3)
					{
						// Stores the selected entry's text as the filter; choosing "Show All"
						// resets it to null so the store returns every accessory.
						AccessoryListFragment.this.typeFilter = arg0
								.getSelectedItem().toString();
						if ("Show All"
								.equals(AccessoryListFragment.this.typeFilter)) {
							AccessoryListFragment.this.typeFilter = null;
						}
						notifyDataChanged();
					}

					@Override
					public void onNothingSelected(final AdapterView<?> arg0)
					{
						AccessoryListFragment.this.typeFilter = null;
					}
				});

		return view;
	}



	@Override
	public void onPause()
	{
		// Saved before the view goes away; a null filter is saved as-is, and
		// restoreTypeFilterSelection then treats it as "Show All".
		SettingsStore.setAccessoryFilter(getActivity(), this.typeFilter);
		super.onPause();
	}


	@Override
	public void onResume()
	{
		super.onResume();
		// Runs after super.onResume so the spinner exists and can be rebuilt with the current
		// types.
		restoreTypeFilterSelection();
	}



	/**
	 * This Adapter lists the accessory types in use, after a "Show All" entry, for users to select from.
	 */
	public class AccessoryTypeAdapter extends BaseAdapter {

		/**
		 * Index 0 holds the "Show All" string, and the sorted AccessoryType constants follow it.
		 */
		public List<Object> types;


		public AccessoryTypeAdapter()
		{
			this.types = new ArrayList<>();

			// Ordering by the string form sorts the types alphabetically and keeps each one once,
			// however many accessories share it.
			final TreeSet<Object> sorted = new TreeSet<>( (o1, o2) -> String.valueOf(o1).compareTo(String.valueOf(o2)));
			for (final Accessory accessory : AccessoryStore.getInstance().getAllAccessories()) {
				// Enum.valueOf throws IllegalArgumentException when a stored Type value names no
				// AccessoryType constant.
				sorted.add(Accessory.AccessoryType.valueOf(String.valueOf(accessory.getValue(Accessory.AccessoryField.Type))));
			}
			this.types.addAll(sorted);

			// Inserting at 0 shifts every type one position up, so spinner position n shows types
			// entry n.
			this.types.add(0, "Show All");
		}
		@Override
		public int getCount()
		{
			return this.types.size();
		}


		@Override
		public Object getItem(final int position)
		{
			return this.types.get(position);
		}


		@Override
		public long getItemId(final int position)
		{
			return position;
		}


		@Override
		public View getView(final int position, final View convertView,
				final ViewGroup parent)
		{
			final TextView text = new TextView(getActivity());
			if (getActivity() != null) {
				text.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						SettingsStore.resolveDimension(getActivity(),R.attr.font_large));
			}

			text.setTextColor(SettingsStore.getForeColor(getActivity()));
			text.setBackgroundColor(SettingsStore.getBackColor(getActivity()));

			text.setPadding(10, 15, 5, 15);

			Object typeString = getItem(position);
			// Types are shown by their display name, while "Show All" is shown as plain text.
			if(typeString instanceof Accessory.AccessoryType) {
				typeString = ((Accessory.AccessoryType)typeString).getDisplayName();
			}
			text.setText(String.valueOf(typeString));

			return text;
		}

	}



	@Override
	public void copyItem(String itemId) {
		AccessoryStore.getInstance().copyAccessory(itemId);
	}


	@Override
	public ViewHolder createViewHolder()
	{
		final LayoutInflater inflater = LayoutInflater.from(getContext());
		final View view = inflater.inflate(R.layout.rowlayout_accessorylist, null);
		// Padding and theme colours are set here once, when the holder is created, not on each
		// bind.
		view.setPadding(0, 2, 0, 3);
		SettingsStore.applyThemeColors(view, getContext());
		return new ViewHolder(view);
	}


	@Override
	public SettingsStore.ContinueCategory getDisplayOptions()
	{
		return SettingsStore.ContinueCategory.AccessoryList;
	}


	@Override
	public int getItemCount()
	{
		// Fetches ids again on every call, so the list always reflects the current sort, reversal
		// and type filter.
		this.accessoryIds = AccessoryStore.getInstance().getAccessoryIds(
				this.accessorySort, this.typeFilter, this.sortReversed);

		return this.accessoryIds.size();
	}





	@Override
	public void bindRow(ViewHolder holder, int index)
	{
		final View view = holder.itemView;
		final Accessory accessory = AccessoryStore.getInstance().getAccessory(this.accessoryIds.get(index));

		TextView tv = view.findViewById(
				R.id.accessory_type);
		// The stored Type value is converted back to its enum constant so its label can be shown.
		tv.setText(Accessory.AccessoryType.valueOf(String.valueOf(accessory.getValue(Accessory.AccessoryField.Type))).getLabel());

		final FlexboxLayout fiView = view
				.findViewById(R.id.accessory_row_magazine);

		// Row views are reused by the RecyclerView, so the previous accessory's fields must be
		// removed before new ones are added.
		fiView.removeAllViews();
		fiView.setFlexWrap(FlexWrap.WRAP);
		FlexboxLayout linear = new FlexboxLayout(Objects.requireNonNull(getContext()));
		linear.setFlexWrap(FlexWrap.WRAP);
		String text = String.valueOf(accessory.getValue(Accessory.AccessoryField.Name));

		// Name, Manufacturer and Model are shown first, and only when they are not blank.
		if (!text.trim().isEmpty()) {
			linear.addView(createLabeledRow(getContext(), fieldLabel(Accessory.AccessoryField.Name), text));
		}

		text = String.valueOf(accessory.getValue(Accessory.AccessoryField.Manufacturer));
		if (!text.trim().isEmpty()) {
			linear.addView(createLabeledRow(getContext(), fieldLabel(Accessory.AccessoryField.Manufacturer), text));
		}

		text = String.valueOf(accessory.getValue(Accessory.AccessoryField.Model));
		if (!text.trim().isEmpty()) {
			linear.addView(createLabeledRow(getContext(), fieldLabel(Accessory.AccessoryField.Model), text));
		}


		// Adds every remaining field that is neither COMMON nor HIDDEN and has a non-blank value,
		// each as its own label/value row.
		for(Accessory.AccessoryField field : accessory.getFields()) {

			if(!field.hasType(Accessory.ColumnType.COMMON) && !field.hasType(Accessory.ColumnType.HIDDEN)) {

				Object value = accessory.getValue(field);
				if(value != null) {

					text = String.valueOf(value);
					if(!text.trim().isEmpty()) {

						LinearLayout labelRow = new LinearLayout(getContext());


						labelRow.addView(createLabelView(getContext(), fieldLabel(field)));
						// Measured fields get their unit appended; for example, a value of 12
						// becomes "12 " followed by whatever getUnits returns for that field.
						if(field.hasAnyType(Accessory.ColumnType.UNITS_LINEAR, Accessory.ColumnType.UNITS_MASS, Accessory.ColumnType.UNITS_VOLUME)) {
							text = text + " " + accessory.getUnits(field);
						}

						labelRow.addView(createEllipsizedView(getContext(), text));

						linear.addView(labelRow);

					}
				}
			}
		}

		fiView.addView(linear);
	}

}
