/*
 * Shows stored ammunition as rows, with a caliber filter spinner, a totals bar for round count and
 * value, and either a fixed sort order or a custom sort by chosen columns. getItemCount calls
 * AmmoStore.getSortedIds while customSortEnabled is set and getIds with the stored sort otherwise.
 * bindRow, deleteAll and getItemIdAt then index into the resulting ammoIds. notifyDataChanged
 * reloads the list and also recomputes the totals for the current caliberFilter. Sort choices, the
 * custom column list and the caliber filter are saved through SettingsStore. onCreateView reloads
 * the custom sort state, onPause saves the filter, and onResume rebuilds the spinner and reselects
 * the saved caliber.
 */
package com.taltedor.firearmenator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.taltedor.firearmenator.free.R;
import com.taltedor.firearmenator.util.FlowLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.AmmoItem;
import unnamed.AmmoStore;
import unnamed.GunColumn;
import unnamed.SettingsStore;
import unnamed.SortListener;

public class AmmoListFragment extends ItemListFragment<AmmoStore.Sort> implements SortListener {

	/**
	 * This is replaced on every getItemCount call. getItemIdAt, deleteAll and bindRow index into
	 * the latest list.
	 */
	public List<String> ammoIds;

	/**
	 * A null value means all calibers; both getItemCount and refreshTotals pass it on to
	 * AmmoStore.
	 */
	public String caliberFilter = null;



	@Override
	public boolean isStoredSortReversed()
	{
		return SettingsStore.isSortOrderReversed(getActivity(),
				"AmmoSortKey");
	}


	@Override
	public String getItemIdAt(final int position)
	{
		return this.ammoIds.get(position);
	}


	@Override
	public String getTableName()
	{
		return "ammo_count";
	}


	@Override
	public ImageView findItemImage(final View view)
	{
		return view.findViewById(R.id.rowlayout_ammolist_image);
	}


	@Override
	public int getListContainerId()
	{
		return R.id.listLayout;
	}



	@Override
	public int getRowLayoutId() {
		return R.layout.ammo_view;
	}



	@Override
	public void onItemClicked(final String itemId)
	{
		final Intent intent = new Intent(getActivity(),
				NewEditAmmoActivity.class);
		intent.putExtra("ID", itemId);
		startActivityForResult(intent, 0);
	}


	@Override
	public void deleteItem(final String itemId)
	{
		AmmoStore.getInstance().delete(itemId);
	}


	@Override
	public void notifyDataChanged()
	{
		// The adapter may not be attached yet; the totals bar is refreshed either way.
		final RecyclerView.Adapter<?> adapter = this.recyclerView.getAdapter();

		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		refreshTotals();
	}



	@Override
	public AmmoStore.Sort getCurrentSortOrder()
	{
		// Reads the persisted ordinal rather than the sortOrder field, so getItemCount follows
		// whatever setSort last saved.
		final int ordinal = SettingsStore.getSortOrder(getActivity(),
				"AmmoSortKey");
		return AmmoStore.Sort.values()[ordinal];
	}


	@Override
	public AmmoStore.Sort getSortOrder()
	{
		final int ordinal = SettingsStore.getSortOrder(getActivity(),
				"AmmoSortKey");
		return AmmoStore.Sort.values()[ordinal];
	}


	@Override
	public int getSortLabelRes(AmmoStore.Sort sort)
	{
		int result = 0;

		// Each Sort constant maps to the label shown in showSortToast; a constant not listed here
		// throws from the default case.
		switch (sort) {

			case CALIBER: {
				result = R.string.order_by_caliber;
				break;
			}
			case DB_ORDER: {
				result = R.string.order_by_db;
				break;
			}
			case MANUFACTURER: {
				result = R.string.order_by_manufacturer;
				break;
			}
			case COUNT: {
				result = R.string.order_by_count;
				break;
			}
			case COUNT_REVERSE: {
				result = R.string.order_by_count_reverse;
				break;
			}
			case BULLET_TYPE: {
				result = R.string.order_by_bullet_type;
				break;
			}
			case LAST_UPDATE: {
				result = R.string.order_by_last_update;
				break;
			}
			case CREATED: {
				result = R.string.order_by_initial_create;
				break;
			}
			default: {
				throw new IllegalArgumentException("Unsupported sort order: "
						+ sort.name());
			}
		}
		return result;
	}


	public final void saveShowAmmoFilter(final boolean checkedIn)
	{
		SettingsStore.setShowAmmoFilter(getActivity(), checkedIn);
	}



	public final void restoreCaliberFilter()
	{
		// The saved caliber is read first, and nothing happens until the fragment has a view that
		// contains the spinner.
		final String stored = SettingsStore
				.getAmmoFilterCaliber(getActivity());
		Spinner spinner = null;
		if (getView() != null) {
			spinner = (Spinner) getView().findViewById(
					R.id.filter_caliber);
		}
		if (spinner == null) {
			return;
		}
		int position = 0;
		if (stored != null && !stored.isEmpty()) {
			// There is no break, so if the same caliber appears more than once, the last matching
			// position stays selected. If no entry matches, the spinner is left as it is.
			// caliberFilter itself changes only through the selection listener.
			for (int i = 0; i < spinner.getCount(); i++) {
				final Object obj = spinner.getItemAtPosition(i);
				if (obj instanceof String && obj.equals(stored)) {
					spinner.setSelection(i);
				}
			}
		} else {
			// With no saved caliber, selects "Show All" and clears the filter directly.
			spinner.setSelection(position);
			this.caliberFilter = null;
		}
	}




	public void applySummaryVisibility(final boolean checkedIn)
	{
		saveShowAmmoFilter(checkedIn);

		if (getView() == null) {
			return;
		}
		View v = getView().findViewById(R.id.filter_summary);
		if (v != null) {
			v.setVisibility(checkedIn ?  View.VISIBLE : View.GONE);
			// Recolours the bar after it is shown or hidden, using the current theme colours.
			styleSummaryBar();
			// Hiding the summary clears the saved caliber filter, resets the spinner to "Show All"
			// and reloads the list. Showing it applies the text-size style to the activity theme.
			if (!checkedIn) {
				// Clearing the saved caliber first makes restoreCaliberFilter take its "Show All"
				// branch.
				SettingsStore.setAmmoFilterCaliber(getActivity(), null);
				restoreCaliberFilter();
				notifyDataChanged();
			} else {
				if(getActivity() != null) {
					// Passing true lets the text-size style override attributes the theme already
					// sets.
					getActivity().getTheme().applyStyle(SettingsStore.getTextSize(getActivity()).getStyleRes(), true);
				}
			}
		}
	}


	@Override
	public void setSort(AmmoStore.Sort ammoSort, boolean reversed)
	{
		// Choosing a fixed sort turns the custom sort off, both in memory and in settings, so
		// getItemCount switches back to getIds.
		this.customSortEnabled = false;
		this.sortOrder = ammoSort;
		this.reversed = reversed;
		SettingsStore.setCustomEnabled(getActivity(), getCustomSortKey(), this.customSortEnabled);
		// The saved ordinal is what getCurrentSortOrder reads back on the next getItemCount call.
		SettingsStore.setSortOrder(getActivity(), "AmmoSortKey", this.sortOrder.ordinal());
		// getItemCount passes reversed on to getIds.
		SettingsStore.setSortReversed(getActivity(), "AmmoSortKey", this.reversed);
		notifyDataChanged();
		showSortToast();
	}


	public final void showSortToast()
	{
		final Activity act = getActivity();

		if (act != null) {
			// While customSortEnabled is true, the toast shows the generic custom label instead of
			// a sort-order label.
			Toast.makeText(act.getApplicationContext(), this.customSortEnabled ? R.string.custom
					: getSortLabelRes(sortOrder), Toast.LENGTH_SHORT).show();
		}
	}


	@Override
	public String getCustomSortKey() {
		return "AMMO_CUSTOM_SORT";
	}



	public final void styleSummaryBar()
	{
		// Looks the bar up through the activity, so it works whether or not the fragment view has
		// been set.
		final Activity a = getActivity();

		if (a != null) {
			final View v = a.findViewById(R.id.filter_summary);

			if (v != null) {
				v.setBackgroundColor(SettingsStore.getBackColor(getActivity()));
				SettingsStore.applyColorsRecursively(v, SettingsStore.getBackColor(getActivity()),
						SettingsStore.getForeColor(getActivity()));
			} else {
				Log.i("GunSafe", "Unable to change background.");
			}
		}
	}



	@Override
	public void applyCustomSort(List<GunColumn> filters, List<Boolean> filterStates) {
		// While customSortEnabled is true, getItemCount orders rows by these columns and states
		// through getSortedIds.
		this.customSortEnabled = true;
		this.filters = filters;
		this.filterStates = filterStates;
		SettingsStore.setCustomEnabled(getActivity(), getCustomSortKey(), this.customSortEnabled);
		// The columns and their reverse flags are saved under the same custom key that
		// onCreateView reads back.
		SettingsStore.setCustomSortOrder(getActivity(), getCustomSortKey(), filters);
		SettingsStore.setSortReversedList(getActivity(), getCustomSortKey(), filterStates);
		// Only the adapter is notified; sorting does not change the counts or value in the totals
		// bar.
		RecyclerView.Adapter<?> adapter = this.recyclerView.getAdapter();
		if(adapter != null) {
			adapter.notifyDataSetChanged();
		}
		showSortToast();
	}





	public final void restoreCaliberAdapter()
	{
		try {
			Spinner spinner = null;
			if ( getView() != null) {
				spinner = (Spinner) getView().findViewById(
						R.id.filter_caliber);
			}
			if (spinner != null) {
				// A new adapter reloads the caliber list from AmmoStore, so calibers added or
				// removed since the last load show up.
				spinner.setAdapter(new AmmoCaliberAdapter());
			}
		} catch (final Exception e) {
			Log.e("GunSafe", e.getMessage(), e);
		}
	}



	@Override
	public boolean isSortable() {
		return true;
	}



	public final void refreshTotals()
	{
		final View view = getView();

		if (view == null) {
			return;
		}

		final EditText total = view.findViewById(R.id.total_rounds);
		// Round count and value are totalled only over the current caliber, or over everything
		// when caliberFilter is null.
		total.setText(String.valueOf(AmmoStore.getInstance().getTotalCount(
				this.caliberFilter)));
		// The cost field and its label are shown only when the user is prompted for ammo prices;
		// the value is filled in either way.
		final boolean showCost = SettingsStore.isPromptForAmmoPrice(getActivity());
		final EditText costText = view.findViewById(R.id.total_cost);
		final float cost = AmmoStore.getInstance().getTotalValue(
				this.caliberFilter);
		costText.setText(AmmoStore.getInstance().formatPrice(cost, getContext()));
		costText.setVisibility(showCost ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.total_cost_label).setVisibility(
				showCost ? View.VISIBLE : View.GONE);
	}


	@Override
	public void deleteAll()
	{
		// The loop keeps the list it started with, so a getItemCount call during the deletes does
		// not change which ids are removed.
		for (final String id : this.ammoIds) {
			deleteItem(id);
		}
		notifyDataChanged();
	}


	@Override
	public List<GunColumn> getCustomSortItems() {
		// The custom sort dialog offers the editable ammo fields as columns.
		return AmmoStore.AmmoField.editableFields();
	}


	@Override
	public List<AmmoStore.Sort> getSortOrders() {
		return new ArrayList<>(Arrays.asList(AmmoStore.Sort.values()));
	}


	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState)
	{
		final View view = super.onCreateView(inflater, container,
				savedInstanceState);

		// Unlike the accessory list, a missing root view here stops the fragment with a
		// RuntimeException.
		if (view == null) {
			Log.i("GunSafe", "Cannot dereference null rootView.");
			throw new RuntimeException("Found it AmmoFragment");
		}
		// A custom column sort saved by applyCustomSort stays in force after a restart.
		this.customSortEnabled = SettingsStore.isCustomEnabled(getActivity(), getCustomSortKey());
		// Columns and reverse flags saved by applyCustomSort, needed before getSortedIds can run.
		this.filters = SettingsStore.getCustomSortOrder(getActivity(), getCustomSortKey());
		this.filterStates = SettingsStore.getSortReversedList(getActivity(), getCustomSortKey());

		final Spinner spinner = view
				.findViewById(R.id.filter_caliber);
		spinner.setAdapter(new AmmoCaliberAdapter());

		spinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(final AdapterView<?> arg0,
											   final View arg1, final int arg2, final long arg3)
					{
						// The cast holds because every AmmoCaliberAdapter entry is a String; "Show
						// All" is mapped to null so all calibers are listed.
						AmmoListFragment.this.caliberFilter = (String) arg0
								.getSelectedItem();
						if ("Show All"
								.equals(AmmoListFragment.this.caliberFilter)) {
							AmmoListFragment.this.caliberFilter = null;
						}
						notifyDataChanged();
					}

					@Override
					public void onNothingSelected(final AdapterView<?> arg0)
					{
						AmmoListFragment.this.caliberFilter = null;
					}
				});

		return view;
	}



	@Override
	public void onPause()
	{
		// Saved before super.onPause so onResume can reselect the caliber; a null filter saved
		// here means "Show All".
		SettingsStore.setAmmoFilterCaliber(getActivity(), this.caliberFilter);
		super.onPause();
	}


	@Override
	public void onResume()
	{
		super.onResume();
		// The adapter is rebuilt before the saved caliber is restored, so the search runs over the
		// current caliber list.
		restoreCaliberAdapter();
		try {
			restoreCaliberFilter();
		} catch (Exception ex) {
			Log.e("GunSafe", ex.getMessage(), ex);
		}
	}



	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
	}



	@Override
	public void copyItem(String itemId) {
		// Copying an entry goes through AmmoStore.regenerateId for that id.
		AmmoStore.getInstance().regenerateId(itemId);
	}





	@Override
	public ViewHolder createViewHolder()
	{
		final LayoutInflater inflater = LayoutInflater.from(getContext());
		final View view = inflater.inflate(R.layout.rowlayout_ammolist, null);
		view.setPadding(0, 2, 0, 3);
		SettingsStore.applyThemeColors(view, getContext());
		return new ViewHolder(view);
	}


	@Override
	public SettingsStore.ContinueCategory getDisplayOptions()
	{
		return SettingsStore.ContinueCategory.AmmoList;
	}


	@Override
	public int getItemCount()
	{
		// customSortEnabled selects the custom column sort over the fixed sort order.
		if(this.customSortEnabled) {
			// Custom order uses the saved column list and reverse flags together with the caliber
			// filter.
			this.ammoIds = AmmoStore.getInstance().getSortedIds(this.filters, this.filterStates, this.caliberFilter);
		} else {
			// Fixed order uses the persisted sort and the inherited reversed flag set by setSort.
			this.ammoIds = AmmoStore.getInstance().getIds(getCurrentSortOrder(), this.caliberFilter, this.reversed);
		}

		return this.ammoIds.size();
	}



	@Override
	public void bindRow(ViewHolder holder, int index)
	{
		final View view = holder.itemView;
		final AmmoItem ammo = AmmoStore.getInstance().findById(this.ammoIds.get(index));

		final LinearLayout detailsLayout = view.findViewById(R.id.ammo_details_view);
		detailsLayout.removeAllViews();

		final Context context = getContext();
		// A FlowLayout holds the label/value pairs, and caliber and round count are always added
		// first.
		final FlowLayout lv = new FlowLayout(context);
		lv.addView(createRowView(context, R.string.caliber_label, ammo.getCaliber()));
		lv.addView(createRowView(context, R.string.rounds_label, String.valueOf(ammo.getCount())));
		// Cost per round is shown only when it is above zero; a free or unpriced entry leaves it
		// out.
		if (ammo.getCostPerRound() > 0f) {
			lv.addView(createRowView(context, R.string.cost_per_round_label, AmmoStore.getInstance().formatPrice(ammo.getCostPerRound(), getContext())));
		}
		String txt = ammo.getManufacturer();
		if (txt != null && !txt.isEmpty()) {
			lv.addView(createRowView(context, R.string.manufacturer_label, txt));
		}
		txt = ammo.getModel();
		if (txt != null && !txt.isEmpty()) {
			lv.addView(createRowView(context, R.string.model_label, txt));
		}
		txt = String.valueOf(ammo.getWeight());
		// Weight is shown only when its string form parses as an integer above zero.
		if (!txt.isEmpty() && Integer.parseInt(txt) > 0) {
			lv.addView(createRowView(context, R.string.weight_label, txt));
		}
		txt = ammo.getBulletType();
		if (txt != null && !txt.isEmpty()) {
			lv.addView(createRowView(context, R.string.bullet_type_label, txt));
		}
		detailsLayout.addView(lv);
	}



	/**
	 * This Adapter lists the known calibers, after a "Show All" entry, for users to select from.
	 */
	public class AmmoCaliberAdapter extends BaseAdapter {

		/**
		 * Index 0 holds "Show All", and the calibers from AmmoStore follow in the order
		 * getCalibers returns them.
		 */
		public List<String> calibers;


		public AmmoCaliberAdapter()
		{
			this.calibers = new ArrayList<>();
			this.calibers.addAll(Arrays.asList(AmmoStore.getInstance().getCalibers()));
			// Inserting at 0 shifts every caliber one place, so spinner position 0 always clears
			// the filter.
			this.calibers.add(0, "Show All");
		}


		@Override
		public int getCount()
		{
			return this.calibers.size();
		}


		@Override
		public Object getItem(final int position)
		{
			return this.calibers.get(position);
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
			// A new TextView is built on every call, styled from the current theme settings when
			// the fragment is attached.
			final TextView text = new TextView(getActivity());
			if (getActivity() != null) {
				text.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						SettingsStore.resolveDimension(getActivity(), R.attr.font_large));
				text.setTextColor(SettingsStore.getForeColor(getActivity()));
				text.setBackgroundColor(SettingsStore.getBackColor(getActivity()));
			}

			text.setPadding(10, 15, 5, 15);

			text.setText((String) getItem(position));

			return text;
		}

	}

}
