/*
 * Lists range sessions from RangeSessionRepository. This list keeps its sort in its own
 * rangeSortOrder and sortDescending fields instead of the inherited ones, and overrides
 * getCurrentSortOrder, getCurrentOrder and isReversed to report them. getSortOrder reloads both
 * fields from SettingsStore, setSort writes and persists them, and getItemCount reads them to
 * build rangeIds. The row image id comes from TargetManager instead of the session id itself.
 */
package com.taltedor.firearmenator;

import android.app.Activity;
import android.content.Intent;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.taltedor.firearmenator.free.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import unnamed.OrderOption;
import unnamed.RangeSessionRecord;
import unnamed.RangeSessionRepository;
import unnamed.SettingsStore;
import unnamed.SortableList;
import unnamed.TargetManager;

public class RangeSessionListFragment extends ItemListFragment<RangeSessionRepository.SortOrder> implements SortableList {

    /**
     * Session ids in display order, replaced on each getItemCount call.
     */
    private List<String> rangeIds;
    private static final String SORT_KEY = "RangeSortKey";

    /**
     * Defaults to DB_ORDER, unreversed, until getSortOrder or setSort assigns these fields.
     */
    private RangeSessionRepository.SortOrder rangeSortOrder = RangeSessionRepository.SortOrder.DB_ORDER;
    private boolean sortDescending = false;

  @Override
  public boolean isStoredSortReversed() {
    // Reads the persisted flag directly. sortDescending holds the in-memory copy.
    return SettingsStore.isSortOrderReversed(getActivity(), SORT_KEY);
  }

  @Override
  public String getItemIdAt(int index) {
    return rangeIds.get(index);
  }

  @Override
  public String getTableName() {
    // Table name used for this list's records.
    return "target_table";
  }

  @Override
  public ImageView findItemImage(View rowView) {
    return (ImageView) rowView.findViewById(R.id.rowlayout_rangelist_image);
  }

  @Override
  public String getItemIdForRow(int position) {
    // Maps the row's session to a target id from TargetManager, so the row can use an id other
    // than the one in rangeIds.
    return TargetManager.getInstance().findBestTargetId(rangeIds.get(position), true);
  }

  @Override
  public int getListContainerId() {
    return R.id.listLayout;
  }

  @Override
  public int getRowLayoutId() {
    return R.layout.range_session_view;
  }

  @Override
  public void onItemClicked(String id) {
    // Opens the session editor for this id, with request code 0.
    Intent intent = new Intent(getActivity(), NewEditRangeSessionActivity.class);
    intent.putExtra("ID", id);
    startActivityForResult(intent, 0);
  }

  @Override
  public void deleteItem(String id) {
    // Deletes the session from RangeSessionRepository.
    RangeSessionRepository.getInstance().deleteSession(id);
  }

  @Override
  public void notifyDataChanged() {
    RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
    if (adapter != null) {
        adapter.notifyDataSetChanged();
    }
  }

  @Override
  public RangeSessionRepository.SortOrder getCurrentSortOrder() {
    // Returns the class's own field, which keeps the inherited sortOrder out of use here.
    return rangeSortOrder;
  }

  /**
   * The sort dialog shows the order and reverse flag in use, which setSort keeps here rather than
   * in the inherited fields.
   */
  @Override
  public OrderOption getCurrentOrder() {
    return rangeSortOrder;
  }

  @Override
  public boolean isReversed() {
    // Reports the reverse flag kept by setSort and getSortOrder.
    return sortDescending;
  }

  @Override
  public RangeSessionRepository.SortOrder getSortOrder() {
    // Reads the persisted ordinal and reverse flag and, as a side effect, caches them in
    // rangeSortOrder and sortDescending.
    sortDescending = SettingsStore.isSortOrderReversed(getActivity(), SORT_KEY);
    // The assignment also yields the value returned. values()[] throws if the stored ordinal is
    // not below the number of SortOrder constants.
    return rangeSortOrder = RangeSessionRepository.SortOrder.values()[SettingsStore.getSortOrder(getActivity(), SORT_KEY)];
  }

  @Override
  public int getSortLabelRes(RangeSessionRepository.SortOrder sortOrder) {
    // Maps each order to the label resource that showSortToast displays.
    switch (sortOrder) {
      case DB_ORDER:
        return R.string.order_by_db;
      case NAME:
        return R.string.order_by_name;
      case OLDEST:
        return R.string.order_by_oldest_to_newest;
      case DATE:
        return R.string.order_by_date;
    }
    // Reached only for a SortOrder constant without a case above.
    throw new IllegalArgumentException("Unsupported sort order: " + sortOrder.name());
  }

  @Override
  public void setSort(RangeSessionRepository.SortOrder order, boolean descending) {
    // These fields must be updated before the refresh below, because getItemCount reads them.
    rangeSortOrder = order;
    sortDescending = descending;
    SettingsStore.setSortOrder(getActivity(), SORT_KEY, rangeSortOrder.ordinal());
    // Persisted under SORT_KEY so that getSortOrder and isStoredSortReversed read it back.
    SettingsStore.setSortOrderReversed(getActivity(), SORT_KEY, descending);
    notifyDataChanged();
    showSortToast();
  }

  public final void showSortToast() {
    Activity activity = getActivity();
    if (activity != null) {
      // Labels the toast from rangeSortOrder, the order this list actually sorts by.
      Toast.makeText(activity.getApplicationContext(), getSortLabelRes(rangeSortOrder),
          Toast.LENGTH_SHORT)
          .show();
    }
  }

  @Override
  public void deleteFiltered() {
    // No filter applies, so every session from the last getItemCount is deleted.
    for (String id : rangeIds) {
      deleteItem(id);
    }
    notifyDataChanged();
  }

  @Override
  public List<RangeSessionRepository.SortOrder> getSortOrders() {
    // Returns a mutable copy of the enum values.
    return new ArrayList<>(Arrays.asList(RangeSessionRepository.SortOrder.values()));
  }

  @Override
  public void bindRow(ViewHolder holder, int position) {
    View rowView = holder.itemView;
    // Position indexes rangeIds from the last getItemCount.
    RangeSessionRecord rangeSession = RangeSessionRepository.getInstance()
        .getSession(rangeIds.get(position));

    TextView dateView = (TextView) rowView.findViewById(R.id.date);
    long date = rangeSession.getDate();
    // The empty default clears a date left on a reused row when this session has none.
    String fDate = "";
    // Long.MIN_VALUE marks a session without a date
    if (date > (Long.MIN_VALUE)) {
      // Formats the timestamp in the device's medium date format.
      fDate = DateFormat.getMediumDateFormat(getActivity()).format(
          new Date(date));
    }
    dateView.setText(fDate);

    ((TextView) rowView.findViewById(R.id.range_name)).setText(
        rangeSession.getRangeName());
  }

  @Override
  public void copyItem(String id) {
    // Duplicates the session in RangeSessionRepository.
    RangeSessionRepository.getInstance().duplicateSession(id);
  }

  @Override
  public ViewHolder createViewHolder() {
    // Inflated with a null parent, then given 2 px top and 3 px bottom padding and the theme
    // colors.
    View view = LayoutInflater.from(getContext()).inflate(R.layout.rowlayout_rangelist, null);
    view.setPadding(0, 2, 0, 3);

    SettingsStore.applyThemeColors(view, getContext());
    return new ViewHolder(view);
  }

  @Override
  public SettingsStore.ContinueCategory getDisplayOptions() {
    return SettingsStore.ContinueCategory.RangeList;
  }

  @Override
  public int getItemCount() {
    // Uses this class's sort fields rather than the inherited sortOrder and reversed.
    rangeIds = RangeSessionRepository.getInstance().getSessionIds(rangeSortOrder, sortDescending);
    return rangeIds.size();
  }
}
