package com.taltedor.firearmenator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taltedor.firearmenator.data.MediaManager;
import com.taltedor.firearmenator.free.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import unnamed.AppLockManager;
import unnamed.DividerDecoration;
import unnamed.GunColumn;
import unnamed.ImageLoader;
import unnamed.ListOptionsProvider;
import unnamed.OrderOption;
import unnamed.ReloadListener;
import unnamed.SettingsStore;

/**
 * Base for lists shown in a vertical RecyclerView. It checks the login on resume, runs an
 * inactivity logoff thread, saves and restores the scroll position, and offers copy or delete on a
 * long press. Subclasses supply the rows, ids and count.
 */
public abstract class ItemListFragment<T extends OrderOption> extends Fragment implements ListOptionsProvider<T>, ReloadListener {

    // *************************************   Provide abstract helper methods

    public abstract T getSortOrder();

    public String getItemIdForRow(int index){
        return getItemIdAt(index);
    }

    public abstract int getRowLayoutId();
    // *******************************************  End of abstract methods

    public T sortOrder;
    public List<GunColumn> filters;
    public List<Boolean> filterStates;
    public int extraSmallFontSize;
    public int smallFontSize;
    public int backgroundColor;
    public int textColor;
    public RecyclerView recyclerView;
    public boolean reversed;
    public Thread logoffThread;
    public boolean customSortEnabled;
    public boolean clickEnabled = true;

    // ************************* These methods are needed in both list and grid.

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout from getRowLayoutId becomes the fragment's whole view. It must contain the
        // LinearLayout named by getListContainerId.
        return inflater.inflate(getRowLayoutId(), container, false);
    }

    public void showCopyOrDeleteDialog(final String itemId) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle(R.string.copy_or_delete);
        alertDialog.setMessage(R.string.sure_you_want_to_copy_or_delete);

        // Setup the delete button.
        alertDialog.setNegativeButton(R.string.delete,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deleting goes through a second confirmation dialog.
                        showDeleteDialog(itemId);
                    }
                });

        // Setup the Copy button.
        alertDialog.setPositiveButton(R.string.copy,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // In test mode a copy is refused once the list already holds five or more
                        // items.
                        if (AppLockManager.isTestMode() && getItemCount() >= 5) {
                            // Ask the user to start the full version.
                            Toast.makeText(getContext(),
                                    "To add more items please upgrade to the Full Version of Gun Safe",
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                        copyItem(itemId);
                        notifyDataChanged();
                    }
                });

        // Display the dialog.
        alertDialog.show();
    }

    @Override
    public void onResume() {
        // recyclerView is created in onViewCreated, which runs before onResume, so the
        // expired-session branch can replace its adapter.
        super.onResume();

        // Prevent access if the session has timed out.
        if ( !AppLockManager.getInstance().checkLogin(getActivity()) ) {
            // update the list.
            recyclerView.setAdapter( new EmptyAdapter() );
            // Do not start if expired.
            return;
        }

        // A row tap disables clicks until the next resume, so repeated taps open only one screen.
        // An expired session returns above without re-enabling them or starting the logoff thread.
        clickEnabled = true;

        // Apply the selected text size.
        if (getActivity() != null) {
            getActivity().getTheme().applyStyle( SettingsStore.getTextSize(getActivity()).getStyleResId(), true );
        }

        // Update the background with the latest settings.
        applyBackground();

        // Load the table content.
        notifyDataChanged();

        // Restore the vertical scroll position.
        restoreScrollState();

        // Cache this for speed.
        extraSmallFontSize = SettingsStore.resolveDimension(getActivity(), R.attr.font_xsmall);
        // createLabelView and createEllipsizedView read these cached values, which stay zero until
        // the first resume.
        smallFontSize = SettingsStore.resolveDimension(getActivity(), R.attr.font_small);
        textColor = SettingsStore.getForeColor(getActivity());
        backgroundColor = SettingsStore.getBackColor(getActivity());

        // Set up a thread to log off if inactivity persists.
        if (logoffThread != null) {
            // Any earlier thread is stopped first, so at most one logoff thread runs at a time.
            logoffThread.interrupt();
            logoffThread = null;
        }
        if ( SettingsStore.isInactivityLock(getActivity()) ) {
            logoffThread = new Thread(logoffTask);
            logoffThread.setName("Future Logoff");
            logoffThread.start();
        }
    }

    public abstract void notifyDataChanged();

    /**
     * Returns null when there is no recyclerView yet or its layout manager is not linear, so
     * callers must check.
     */
    public final LinearLayoutManager getLinearLayoutManager() {
        if (recyclerView != null && recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            return (LinearLayoutManager)recyclerView.getLayoutManager();
        }
        return null;
    }

    public final void applyBackground() {

        // Get the background and foreground colors.
        int backColor = SettingsStore.getBackColor(getActivity());
        int foreColor = SettingsStore.getForeColor(getActivity());

        // Change the background color of the view.
        final View anchorView = (getActivity() != null)
                ? getActivity().findViewById(R.id.content_frame)
                : null;
        // The anchor is null when the fragment is detached or content_frame is absent; only a
        // warning is logged then.
        if (anchorView != null) {
            anchorView.setBackgroundColor(backColor);
            SettingsStore.applyColorsRecursively( anchorView, backColor, foreColor);
        } else {
            Log.w("GunSafe", "Unable to change background.");
        }
    }

    public final void saveScrollState(boolean doSave) {
        SettingsStore.ContinueCategory category = getDisplayOptions();
        // The display category is saved on every call, while the scroll index is saved only when
        // doSave is set.
        if (category != null) {
            SettingsStore.saveContinueCategory(getActivity(), category);
        }
        if (doSave) {
            LinearLayoutManager layoutManager = getLinearLayoutManager();
            if (layoutManager != null) {
                int index = layoutManager.findFirstVisibleItemPosition();
                SettingsStore.setContinueIndex(getActivity(), index);
            }
        }
    }

    public abstract SettingsStore.ContinueCategory getDisplayOptions();

    public void restoreScrollState() {
        LinearLayoutManager layoutManager = getLinearLayoutManager();
        if (layoutManager != null) {
            int index = SettingsStore.getContinueIndex(getActivity());
            // A negative stored index is skipped.
            if (index > -1) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Cached here, so getSelectedSortOrder returns null and isReversed returns false until
        // the view exists.
        sortOrder = getSortOrder();
        reversed = isStoredSortReversed();

        // Initialize the database library.
        if (getContext() != null) {
            // The database library is loaded before any row binding queries the store.
            SQLiteDatabase.loadLibs(getContext().getApplicationContext());
        } else {
            Log.e("GunSafe", "Cannot load database libs.");
        }

        // Add the RecyclerView to the screen.
        LinearLayout listLayout = view.findViewById(getListContainerId());
        // The list is built in code here. notifyDataChanged and the scroll handling depend on this
        // field being set.
        recyclerView = new RecyclerView(getContext());
        listLayout.addView(recyclerView);

        // Set an adapter so that the recyclerView will function.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        ItemAdapter adapter = new ItemAdapter();
        recyclerView.setAdapter(adapter);

        // Put a divider between the rows.
        DividerDecoration decoration =
                new DividerDecoration(recyclerView.getContext());
        recyclerView.addItemDecoration(decoration);
    }

    public abstract boolean isStoredSortReversed();

    public abstract int getListContainerId();

    @Override
    public void onPause() {
        // Save the vertical scroll position.
        super.onPause();
        // The scroll position is saved on every pause so that onResume can restore it.
        saveScrollState(true);
        AppLockManager.markActive();

        // Stop the thread to monitor inactivity logoff.
        if (logoffThread != null) {
            // Interrupting ends the thread, either through InterruptedException from sleep or
            // through the interrupted check after the loop.
            logoffThread.interrupt();
            logoffThread = null;
        }
    }

    // Configure logoff if there is an interval of inactivity.
    public final Runnable logoffTask = new Runnable() {
        @Override
        public void run() {
            try {
                // Keep waiting as long as there was activity during the last interval.
                do {
                    Thread.sleep(AppLockManager.getTimeoutMillis());
                } while (AppLockManager.hasRecentActivity());

                // Stop the thread if the condition was interrupted.
                if (Thread.interrupted() || !SettingsStore.isInactivityLock(getActivity())) {
                    // Thread.interrupted also clears the flag. The setting is checked again
                    // because it may have been switched off during the wait.
                    return;
                }

                // Log out the user.
                AppLockManager.getInstance().forceLogout();

                // Return to the home screen.
                final Activity activity = getActivity();
                // This runs on a background thread, so finishing is posted to the UI thread. A
                // detached fragment, with a null activity, skips it.
                if (activity != null) {
                    activity.runOnUiThread( this::finishActivity );
                }
            }
            catch (InterruptedException e){
                // do nothing.
            }
        }

        private void finishActivity(){
            // getActivity may be null by the time this runs; any exception here is ignored.
            try{
                getActivity().finish();
                Log.i("GunSafe", "Locked and Finished");
            }
            catch(Exception ignored){}
        }
    };

    // Allow the user to cancel the delete action.
    public final void showDeleteDialog(final String itemId) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle(R.string.confirm_delete);
        alertDialog.setMessage(R.string.sure_you_want_to_delete);

        // Setup the delete button.
        alertDialog.setPositiveButton(R.string.delete,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The list is refreshed right after the delete.
                        ItemListFragment.this.deleteItem(itemId);
                        notifyDataChanged();
                    }
                });

        // Setup the cancel button.
        alertDialog.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing.
                    }
                });

        // Display the dialog.
        alertDialog.show();
    }

    public abstract void deleteItem(String itemId);

    public abstract void copyItem(String itemId);

    public class ItemAdapter extends RecyclerView.Adapter<ViewHolder> {

        @Override
        public int getItemCount() {
            // Return zero if the session has expired.
            if (AppLockManager.getInstance().isSessionExpired()) {
                // No rows while the session is expired, so no item is bound or shown.
                return 0;
            }

            // Retrieve the item count from the derived class.
            return ItemListFragment.this.getItemCount();
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            // Save the reference to enable rescale the ImageView.
            final ImageView itemImageView = findItemImage(holder.itemView);

            // Reset the image if the image view is available.
            if (itemImageView != null) {
                // Rows are recycled, so the previous image is cleared before the new one loads.
                itemImageView.setImageBitmap(null);
            }

            // Save the id for the detail intent
            final String itemId = getItemIdAt(position);

            // Add an image to the list, thumbnail size.
            loadImage(itemImageView,
                    MediaManager.getInstance().getFirstImageId(getTableName(), getItemIdForRow(position)));

            // The image is looked up by getItemIdForRow, while clicks use getItemIdAt. The two
            // agree unless getItemIdForRow is overridden.
            ItemListFragment.this.bindRow(holder, position);

            // Manage UI
            View itemView = holder.itemView;

            // When tapped, display the item.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (clickEnabled) {
                        // The first tap disables further clicks until the next onResume.
                        clickEnabled = false;
                        onItemClicked(itemId);
                    }
                }
            });

            // On a long click, copy or delete the item.
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    showCopyOrDeleteDialog(itemId);
                    // Returning true consumes the long press, so no click follows it.
                    return true;
                }
            });
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            return ItemListFragment.this.createViewHolder();
        }
    }

    public abstract void bindRow(ViewHolder holder, int position);

    public abstract int getItemCount();

    /**
     * An empty adapter that is used if the login is not active.
     */
    public class EmptyAdapter extends RecyclerView.Adapter<ViewHolder> {

        @Override
        public int getItemCount() {
            // Reports no rows, so nothing is bound while locked out.
            return 0;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Do nothing for now.  The holder is not used.
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return ItemListFragment.this.createViewHolder();
        }
    }

    public abstract ImageView findItemImage(View itemView);

    public abstract String getTableName();

    public abstract String getItemIdAt(int index);

    /**
     * Load the image view with the specified image id.
     *
     * @param imageView the view to receive the image.
     * @param imageId   the image id to load.
     */
    public void loadImage(ImageView imageView, String imageId) {
        // Display the gun image.
        ImageLoader.load(imageView, imageId, getActivity());
    }

    public abstract void onItemClicked(String itemId);

    /**
     * Generate a text view for the specified label.
     *
     * @param context the activity context needed to create views.
     * @param label   the label to display.
     * @return the new view with the label set.
     */
    public View createLabelView(Context context, String label) {
        // Create a label view.
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.BOTTOM);
        textView.setText(label);
        textView.setPadding(0, 0, 5, 0);
        // Sizes are in pixels because the cached dimension values are used as they are.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, extraSmallFontSize);
        textView.setTextColor(textColor);
        textView.setBackgroundColor(backgroundColor);
        return textView;
    }

    /**
     * Generate a single line text view for the specified value.
     *
     * @param context the activity context needed to create views.
     * @param value   the value to display.
     * @return the new view with the value set.
     */
    public View createEllipsizedView(Context context, String value) {
        // Create a value view.
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.BOTTOM);
        textView.setText(value);
        // Wider right padding than the label. The text stays on one line and is cut with an
        // ellipsis at the end.
        textView.setPadding(0, 0, 25, 0);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallFontSize);
        textView.setTextColor(textColor);
        textView.setBackgroundColor(backgroundColor);
        textView.setSingleLine(true);
        textView.setHorizontallyScrolling(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        return textView;
    }

    public View createRowView(Context context, int labelId, String value) {
        // Resolve the label text.
        String label = context.getString(labelId);
        return createLabeledRow(context, label, value);
    }

    public View createLabeledRow(Context context, String label, String value) {
        // Allocate the linear layout.
        LinearLayout layout = new LinearLayout(context);
        // Add the components.
        layout.addView(createLabelView(context, label));
        // The LinearLayout keeps its default horizontal orientation, so the label sits to the left
        // of the value.
        layout.addView(createEllipsizedView(context, value));
        return layout;
    }

    public abstract ViewHolder createViewHolder();

    @Override
    public String getFilterSummary() {
        return "NOT_IMPLEMENTED";
    }

    @Override
    public void onColumnsChanged(List<GunColumn> columns, List<Boolean> selections) {}

    @Override
    public boolean hasColumnOptions() {
        return false;
    }

    @Override
    public T getSelectedSortOrder() {
        return sortOrder;
    }

    @Override
    public List<GunColumn> getColumnOptions() {
        return Collections.emptyList();
    }

    @Override
    public boolean isReversed() {
        return reversed;
    }

    @Override
    public void reloadForm() {
        notifyDataChanged();
    }

    public T getCurrentSortOrder() {
        return getSelectedSortOrder();
    }

    // ***************** Sorting as the main screen asks for it (SortableList), over the list's own
    // sort methods. The custom (multi column) sort is off unless a list overrides these.

    /**
     * Tag under which the custom sort settings of this list are stored.
     */
    public String getCustomSortKey() {
        return getClass().getSimpleName();
    }

    public boolean supportsReordering() {
        return false;
    }

    public boolean isSortable() {
        return supportsReordering();
    }

    public List<GunColumn> getCustomSortItems() {
        return getColumnOptions();
    }

    public void setCustomSort(List<GunColumn> columns, List<Boolean> reversed) {
        onColumnsChanged(columns, reversed);
    }

    public List<OrderOption> getOrderOptions() {
        return new ArrayList<OrderOption>(getSortOrders());
    }

    @SuppressWarnings("unchecked")
    public int getOrderLabel(OrderOption option) {
        return getSortLabelRes((T) option);
    }

    public OrderOption getCurrentOrder() {
        return getSelectedSortOrder();
    }

    @SuppressWarnings("unchecked")
    public void applyOrder(OrderOption option, boolean reversed) {
        setSort((T) option, reversed);
    }

    public String getSortKey() {
        return getCustomSortKey();
    }

    public String getListKey() {
        return getCustomSortKey();
    }

    public boolean supportsCustomSort() {
        return isSortable();
    }

    public List<GunColumn> getColumns() {
        return getCustomSortItems();
    }

    public void applyCustomSort(List<GunColumn> columns, List<Boolean> reversed) {
        setCustomSort(columns, reversed);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public View itemView;

        public ViewHolder(View rowLayout) {
            super(rowLayout);
            // Keeps its own reference to the row layout for binding code.
            itemView = rowLayout;
        }
    }
}
