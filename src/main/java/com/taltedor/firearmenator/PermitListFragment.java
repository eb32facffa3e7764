/*
 * Lists permits from PermitRepository. getItemCount refreshes permitIds using the inherited
 * sortOrder and reversed fields. bindRow fills each row with a wrapping FlexboxLayout holding
 * description, state and expiration entries. setSort stores its choice under SORT_KEY and rebinds
 * the list. getItemIdAt, bindRow and deleteFiltered read permitIds, which is set only once
 * getItemCount has run.
 */
package com.taltedor.firearmenator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayout;
import com.taltedor.firearmenator.free.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import unnamed.PermitRecord;
import unnamed.PermitRepository;
import unnamed.SettingsStore;
import unnamed.SortableList;

public class PermitListFragment extends ItemListFragment<PermitRepository.SortOrder> implements SortableList {
  /**
   * Permit ids in display order, replaced on each getItemCount call.
   */
  private List<String> permitIds;
  private static final String SORT_KEY = "PermitSortKey";

  @Override
  public boolean isStoredSortReversed() {
    // Reads the reverse flag that setSort persists under SORT_KEY.
    return SettingsStore.isSortOrderReversed(getContext(), SORT_KEY);
  }

  @Override
  public String getItemIdAt(int index) {
    return permitIds.get(index);
  }

  @Override
  public String getTableName() {
    // Table name for permit records.
    return "permits";
  }

  @Override
  public ImageView findItemImage(View rowView) {
    return (ImageView) rowView.findViewById(R.id.rowlayout_permitlist_image);
  }

  @Override
  public int getListContainerId() {
    return R.id.listLayout;
  }

  @Override
  public int getRowLayoutId() {
    return R.layout.permit_view;
  }

  @Override
  public void onItemClicked(String id) {
    // Opens the permit editor for this id, with request code 0.
    Intent intent = new Intent(getActivity(), PermitEditActivity.class);
    intent.putExtra("ID", id);
    startActivityForResult(intent, 0);
  }

  @Override
  public void deleteItem(String id) {
    // Unlike the other lists, this deletion also passes the activity to the repository.
    PermitRepository.getInstance().deletePermit(getActivity(), id);
  }

  @Override
  public void deleteFiltered() {
    // The list has no filter: the ids of the last getItemCount are all the permits shown.
    for (String id : permitIds) {
      deleteItem(id);
    }
    // Refreshes once, after all deletions are done.
    notifyDataChanged();
  }

  @Override
  public void notifyDataChanged() {
    // Both checks allow a call before the view or adapter exists.
    if (recyclerView != null) {
      RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
      if (adapter != null) adapter.notifyDataSetChanged();
    }
  }

  @Override
  public PermitRepository.SortOrder getSortOrder() {
    // The stored value is an ordinal. values()[] throws if it is not below the number of SortOrder
    // constants.
    return PermitRepository.SortOrder.values()[SettingsStore.getSortOrder(getContext(), SORT_KEY)];
  }

  @Override
  public int getSortLabelRes(PermitRepository.SortOrder sortOrder) {
    // Maps each order to the label resource that showSortToast displays.
    switch (sortOrder) {
      case DB_ORDER:
        return R.string.order_by_db;
      case TYPE:
        return R.string.order_by_type;
      case DESCRIPTION:
        return R.string.order_by_description;
      case EXPIRATION:
        return R.string.order_by_expiration;
      case STATE:
        return R.string.order_by_state;
      case CREATE:
        return R.string.order_by_initial_create;
      case LAST_UPDATE:
        return R.string.order_by_last_update;
    }
    // Reached only for a SortOrder constant without a case above.
    throw new IllegalArgumentException("Unsupported sort order: " + sortOrder.name());
  }

  @Override
  public void setSort(PermitRepository.SortOrder order, boolean reverse) {
    // The inherited fields are set before the refresh because getItemCount reads them.
    sortOrder = order;
    reversed = reverse;
    // The order is stored as its ordinal, which getSortOrder reads back.
    SettingsStore.setSortOrder(getActivity(), SORT_KEY, sortOrder.ordinal());
    // The reverse flag is kept and persisted as the reversed setting.
    SettingsStore.setSortOrderReversed(getActivity(), SORT_KEY, reversed);
    notifyDataChanged();
    showSortToast();
  }

  public final void showSortToast() {
    Activity activity = getActivity();
    // Shows no toast once the fragment has no activity, and uses the application context.
    if (activity != null) {
      Toast.makeText(activity.getApplicationContext(), getSortLabelRes(sortOrder),
          Toast.LENGTH_SHORT)
          .show();
    }
  }

  @Override
  public List<PermitRepository.SortOrder> getSortOrders() {
    // Returns a mutable copy of the enum values.
    return new ArrayList<>(Arrays.asList(PermitRepository.SortOrder.values()));
  }

  @Override
  public void bindRow(ViewHolder holder, int position) {
    View rowView = holder.itemView;
    Context context = getContext();
    // Position indexes permitIds from the last getItemCount.
    PermitRecord permit = PermitRepository.getInstance().getPermit(permitIds.get(position));

    // The container must be a FlexboxLayout for this cast to succeed.
    ViewGroup insertPoint = (FlexboxLayout) rowView.findViewById(R.id.permit_details_view);
    // Removes details left from an earlier binding of this reused holder.
    insertPoint.removeAllViews();

    // requireNonNull throws if the fragment has no context at bind time.
    FlexboxLayout mainLayout = new FlexboxLayout(Objects.requireNonNull(getContext()));
    // Wrapping lets the detail entries continue on the next line when the row is too narrow.
    mainLayout.setFlexWrap(FlexWrap.WRAP);

    String permitDescription = permit.getDescription();
    // Only null is skipped, so an empty description still adds a row.
    if (permitDescription != null) {
      mainLayout.addView(createLabeledRow(context, "", permitDescription));
    }

    String permitState = permit.getState();
    if (permitState != null && !permitState.isEmpty()) {
      mainLayout.addView(createRowView(context, R.string.permit_state, permitState));
    }

    // Long.MIN_VALUE marks a permit without an expiration date
    long permitExpiration = permit.getExpiration();
    if (permitExpiration > (Long.MIN_VALUE)) {
      // Formats the timestamp in the device's medium date format.
      mainLayout.addView(createRowView(context, R.string.expires,
          DateFormat.getMediumDateFormat(getActivity())
              .format(new Date(permitExpiration))));
    }
    insertPoint.addView(mainLayout);
  }

  @Override
  public void copyItem(String id) {
    // Duplicates the permit in PermitRepository.
    PermitRepository.getInstance().duplicatePermit(id);
  }

  @Override
  public ViewHolder createViewHolder() {
    // Inflated with a null parent, then given 2 px top and 3 px bottom padding and the theme
    // colors.
    View view = LayoutInflater.from(getContext()).inflate(R.layout.rowlayout_permitlist, null);
    view.setPadding(0, 2, 0, 3);

    SettingsStore.applyThemeColors(view, getContext());
    return new ViewHolder(view);
  }

  @Override
  public SettingsStore.ContinueCategory getDisplayOptions() {
    return SettingsStore.ContinueCategory.PermitList;
  }

  @Override
  public int getItemCount() {
    // Reloads on each count so that a new sort or deletion takes effect.
    permitIds = PermitRepository.getInstance().getPermitIds(sortOrder, reversed);
    return permitIds.size();
  }
}
