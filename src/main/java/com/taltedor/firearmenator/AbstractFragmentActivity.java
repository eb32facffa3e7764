/*
 * Supplies a shared base for item-editing screens that read and write form fields by view id, show
 * dates through a container that holds a date_acquired text field, and manage a horizontal strip
 * of photos attached to the item named by getCategory() and itemId. Photos come in through
 * onActivityResult, which passes each picked or captured URI to handleImageUri, stores it through
 * MediaManager and rebuilds the strip with refreshImages. Long-pressing a photo starts a drag
 * whose local state is the photo view; the reorder, share, delete and control drag listeners read
 * that view and use the isReordering and isDeleting flags so makeVisible does not re-show a photo
 * while a background step is still running. onResume starts a daemon auto-log-off thread and
 * onPause interrupts it, so at most one such thread belongs to a resumed screen.
 */
package com.taltedor.firearmenator;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.DragEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taltedor.firearmenator.data.MediaManager;
import com.taltedor.firearmenator.free.R;
import com.taltedor.firearmenator.image.FullScreenViewActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import unnamed.AppLockManager;
import unnamed.FileUtils;
import unnamed.SettingsStore;
import unnamed.HelpDialogs;
import unnamed.ImageLoader;
import unnamed.ExportHelper;
import unnamed.LibraryInitializer;

/**
 * Subclasses must name their media category through getCategory(); saveData and getLockType are
 * hooks they may override, and the remaining members rely on the layout having the view ids used
 * here.
 */
public abstract class AbstractFragmentActivity extends FragmentActivity {
    /**
     * Identifies the item whose photos and lock settings this screen handles; onSaveInstanceState
     * stores it under "ID" and onRestoreInstanceState reads it back.
     */
    public String itemId;
    /**
     * Holds the running auto-log-off thread, or null; onResume and onPause interrupt and clear it
     * before any new one is started.
     */
    public Thread autoLogOffThread;
    /**
     * True from a reorder drop until the moved item has been re-shown on the UI thread; while set,
     * makeVisible does nothing.
     */
    public boolean isReordering;
    /**
     * True from a delete drop until the background delete has finished and the adapter was
     * notified; while set, makeVisible does nothing so the deleted photo stays hidden.
     */
    public boolean isDeleting;
    /**
     * Kept so chooseDate can tell whether a picker is already on screen and skip opening a second
     * one.
     */
    public DatePickerDialog dateDialog;
    /**
     * Body of the thread that onResume starts when auto log-off is enabled.
     */
    public Runnable autoLogOffTask = () -> waitAndLock();

    // Sleeps until the inactivity delay has passed, then locks and closes this screen.
    private void waitAndLock() {
        try {
            // Sleeps at least one full delay, then keeps sleeping in whole delays for as long as
            // recent activity is reported, so the lock only fires after a quiet period.
            do {
                Thread.sleep(AppLockManager.getAutoLogOffDelay());
            } while (AppLockManager.hasRecentActivity());
            // Thread.interrupted() also clears the flag; an interrupt from onPause or onResume
            // that arrives after the last sleep still stops the lock here, and one that arrives
            // during a sleep ends the method through the catch below.
            if (!Thread.interrupted() && SettingsStore.isAutoLogOffEnabled(this)) {
                AppLockManager.getInstance().forceLogout();
                // finish() has to run on the UI thread, while this method runs on the background
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            finish();
                            Log.i("GunSafe", "Locked and Finished - afa");
                        } catch (Exception e) {
                        }
                    }
                });
            }
        } catch (InterruptedException e) {
        }
    }

    /**
     * Returns None by default; applyDefaults stores whatever this returns unless it is null, so a
     * subclass that returns null leaves the stored lock settings untouched.
     */
    public SettingsStore.LockType getLockType()
    {
       return SettingsStore.LockType.None;
    }

    public String getItemId()
    {
        return itemId;
    }


    /**
     * Copies each adapter entry's toString() into an array of the same length, so an adapter with
     * three entries yields three strings in adapter order; after an empty-string filter this is
     * the full list shown by showAutoCompleteChoices.
     */
    public final CharSequence[] getAdapterItems(AutoCompleteTextView view)
    {
        CharSequence[] items = new CharSequence[view.getAdapter().getCount()];

        for (int i = 0; i < view.getAdapter().getCount(); i++)
            items[i] = view.getAdapter().getItem(i).toString();

        return items;
    }

    /**
     * Used as the upper limit of the date picker, so no future day can be chosen.
     */
    public long now() {
        return System.currentTimeMillis();
    }

    public abstract String getCategory();

    public boolean shouldCompressPhoto() {
        return false;
    }

    /**
     * The id must name a CheckBox present in the current layout.
     */
    public boolean isCheckedById(final int id) {
        final CheckBox checkBox = findViewById(id);
        return checkBox.isChecked();
    }

    /**
     * Reads the date_acquired field inside the container with the given id, parses it with the
     * device's medium date format and returns it as day/month/year with a 1-based month and no
     * zero padding; Calendar.MONTH 2 becomes 3, so day 5 of that month reads "5/3/" followed by
     * the year. An empty or unparsable field yields "".
     */
    public String getDateText(final int id) {
        final View parent = this.findViewById(id);
        final TextView text = parent.findViewById(R.id.date_acquired);
        final java.text.DateFormat dateFormat = DateFormat.getMediumDateFormat(this);
        Date d;
        try {
            d = null;
            final String csDate = text.getText().toString();
            if(!csDate.isEmpty()) {
                // The whole text must match the locale's medium format; any other text throws
                // ParseException, which is logged below and treated as no date.
                d = dateFormat.parse(text.getText().toString());
            }
        } catch (final ParseException e) {
            Log.e("GunSafe", e.getMessage(), e);
            d = null;
        }
        final Calendar cal = Calendar.getInstance();
        String strDate = "";
        if (d != null) {
            cal.setTime(d);
            // Adds 1 to Calendar.MONTH because Calendar counts months from 0; chooseDate and
            // setDateText subtract it again when they split this string.
            strDate = String.valueOf( cal.get( Calendar.DAY_OF_MONTH ) ) + "/" +String.valueOf( cal.get( Calendar.MONTH ) +1 ) + "/" + String.valueOf( cal.get( Calendar.YEAR ) );
        }
        return strDate;
    }

    /**
     * Returns the parsed date in epoch milliseconds, or Long.MIN_VALUE when the container is
     * missing, the field is empty or the text does not parse; setDateMillis turns that same
     * sentinel back into an empty field.
     */
    public long getDateMillis(final int id) {
        final View view = this.findViewById(id);

        long date = Long.MIN_VALUE;

        if(view == null) {
            return Long.MIN_VALUE;
        }

        final TextView text = view.findViewById(R.id.date_acquired);

        Date d;
        final String csDate = text.getText().toString();

        if(!csDate.isEmpty()) {
            try {
                d = DateFormat.getMediumDateFormat(this).parse(text.getText().toString());
            } catch (final ParseException e) {
                Log.e("GunSafe", e.getMessage(), e);
                d = null;
            }
        } else {
            d = null;
        }

        if (d != null) {
            date = d.getTime();
        }
        return date;
    }

    /**
     * Returns null for empty text so callers can tell an unset field from zero; non-numeric text
     * makes Float.valueOf throw NumberFormatException.
     */
    public Number getFloatById(final int id) {
        final String temp = getTextById(id);
        Float retVal = null;
        if (temp != null && temp.length() != 0) {
            retVal = Float.valueOf(temp);
        }
        return retVal;
    }

    /**
     * Same contract as getFloatById but parsed as a whole number, so text such as "1.5" throws
     * NumberFormatException instead of being rounded.
     */
    public Number getIntById(final int id) {
        final String temp = getTextById(id);
        Integer retVal = null;
        if (temp != null && temp.length() != 0) {
            retVal = Integer.valueOf(temp);
        }
        return retVal;
    }

    /**
     * Throws instead of returning null when the id is not in the layout, so the number getters
     * never see a missing view as empty input.
     */
    public String getTextById(final int id) {
        final TextView textView = findViewById(id);
        if(textView == null) {
            throw new IllegalStateException("Null View Found");
        }
        return String.valueOf(textView.getText());
    }

    /**
     * Searches below the first child of the content frame, which is the root view set with
     * setContentView; matches come back in reverse child order because collectViewsById walks
     * children from last to first.
     */
    public List<View> findViewsById(final int id) {
        final List<View> list = new ArrayList<>();
        // Throws ClassCastException if the root layout is not a ViewGroup.
        collectViewsById((ViewGroup) ((ViewGroup)findViewById(android.R.id.content)).getChildAt(0), list, id);
        return list;
    }

    /**
     * Copies a photo-provider image into MediaManager, applying the orientation the provider
     * reports; returns false when the stream cannot be opened or any step of decoding or storing
     * throws, and handleImageUri then falls back to its generic import path.
     */
    public final boolean copyGooglePhoto(final String remoteCategory, final String remoteId, final String uriString) {
        // Stays -1 when the query returns no row, and the rotation below is only applied for
        // values above 0, so a missing orientation leaves the bitmap as decoded.
        int rotate = -1;
        Matrix matrix = null;
        try {
            final String[] orientationColumn = {MediaStore.Images.Media.ORIENTATION};
            final Cursor cur = getContentResolver().query(Uri.parse(uriString), orientationColumn, null, null, null);
            if(cur != null && cur.moveToFirst()) {
                // The orientation column holds the rotation in degrees; a value of 90 makes the
                // matrix below turn the bitmap by 90 degrees.
                rotate = cur.getInt(cur.getColumnIndex(orientationColumn[0]));
            }
            if(cur != null) {
                cur.close();
            }
            matrix = new Matrix();
            matrix.postRotate(rotate);
        }
        catch (final Exception e)
        {
            // A failed orientation query is only logged; the image is still copied below without
            // rotation because matrix stays null or rotate stays at or below 0.
            Log.e("GunSafe", "Issue processing Google Photo",e );
        }

        try {
            final InputStream is = getContentResolver().openInputStream(Uri.parse(uriString));
            try {
                Bitmap bm = BitmapFactory.decodeStream(is);

                if(matrix != null && rotate > 0) {
                    // Creates a new rotated bitmap with filtering; width and height swap for 90 or
                    // 270 degrees because the matrix is applied to the whole source rectangle.
                    bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
                }

                MediaManager.getInstance().addImage(remoteCategory, remoteId, bm);
            } finally {
                if (is != null) {
                    is.close();
                }
            }
        } catch (final Exception e) {
          return false;
        }
        return true;
    }

    /**
     * Reveals a view by growing it vertically from 0 to full height with its pivot at its bottom
     * edge and fading it in over 500 ms, while the scroll view's bottom padding grows from 0 to
     * the view's measured height over 300 ms so the revealed area stays scrolled into sight.
     */
    public final void expandView(final View view) {

        view.setVisibility(View.VISIBLE);

        final ScaleAnimation scaleAnimation = new ScaleAnimation(
                1.0f, 1.0f, //Start and end values for the X axis scaling
                0f, 1f, //Start and end values for the Y axis scaling
                Animation.ABSOLUTE, 0f, //Pivot point of X scaling
                Animation.ABSOLUTE, view.getMeasuredHeight()); //Pivot point of Y scaling
        scaleAnimation.setDuration(300);
        // Keeps the final scale after the animation ends instead of snapping back to the start
        // state.
        scaleAnimation.setFillAfter(true);
        final Animation animation = new AlphaAnimation(0, 1);
        animation.setDuration(500);
        // true makes both animations share one interpolator; the set then runs the 300 ms scale
        // and the 500 ms fade together.
        final AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(scaleAnimation);
        animationSet.addAnimation(animation);
        view.startAnimation(animationSet);
        final ScrollView scroll = (ScrollView) findViewById(R.id.layoutScrollView);
        // Uses the measured height from the last layout pass, so the padding grows by exactly the
        // height the view occupies.
        final ValueAnimator padAnimator = ValueAnimator.ofInt(0, view.getMeasuredHeight());
        padAnimator.setDuration(300);
        padAnimator.addUpdateListener(
                animator -> applyScrollPadding(scroll, animator)
        );
        padAnimator.start();
    }

    /**
     * Called on every animator frame: sets the bottom padding to the current animated int and
     * scrolls to the bottom so the growing or shrinking area stays visible.
     */
    public static void applyScrollPadding(ScrollView scroll, ValueAnimator animator){
        scroll.setPadding(0, 0, 0, (Integer) animator.getAnimatedValue());
        scroll.fullScroll(ScrollView.FOCUS_DOWN);
    }

    /**
     * Recurses into every child ViewGroup except Spinner and adds non-group children whose id
     * matches; a ViewGroup whose own id matches is not added, because groups always take the
     * recursive branch.
     */
    public final void collectViewsById(final ViewGroup v, final List<View> list, final int id) {
        for (int i = v.getChildCount()-1; i >= 0; i--) {
            final View child = v.getChildAt(i);
            if (!(child instanceof Spinner) && child instanceof ViewGroup) {
                collectViewsById((ViewGroup) child, list, id);
            } else if (child != null && child.getId() == id) {
                list.add(child);
            }
        }
    }

    /**
     * Hook called from onPause when a session key is present; subclasses that override it may
     * throw IllegalStateException, which onPause logs and ignores.
     */
    public void saveData(){
        /// nothing at all.
    }

    /**
     * Imports one picked image URI: photo-provider URIs are first copied directly with
     * copyGooglePhoto, and anything not yet imported goes through a content query that decides
     * between a background copy, a direct stream copy into the cache, or a remote URL download.
     */
    public void handleImageUri(final Uri imageUri) {

        boolean importSuccess = false;
        if(imageUri != null) {
            // Only URIs on the photo provider authority take the direct bitmap route; every other
            // URI leaves importSuccess false.
            if (imageUri.toString().startsWith("content://com.google.android.apps.photos.content")) {
                importSuccess = copyGooglePhoto(getCategory(), getItemId(), imageUri.toString());
            }
        }

        if(!importSuccess) {
            final String[] columns = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME};
            // Queries the data and display-name columns; a null cursor here means the resolver
            // gave no result for this URI, which sends the import down the remote-URL branch
            // below.
            final Cursor cur = getContentResolver().query(imageUri, columns, null, null, null);
            Uri fileData = imageUri;

            // Rewrites the gallery provider authority so the request is served by the other
            // gallery provider, as the comment says; the rewritten URI is used for the branch test
            // and the copy below.
            if (imageUri != null && imageUri.toString().startsWith("content://com.android.gallery3d.provider")) {
                // use the com.google provider, not the com.android provider.
                fileData = Uri.parse(imageUri.toString().replace("com.android.gallery3d", "com.google.android.gallery3d"));
            }

            if (cur != null) {
                cur.moveToFirst();
                // Moves to the first row before any column is read; the column index result itself
                // is not kept.
                cur.getColumnIndex(MediaStore.Images.ImageColumns.DATA);

                // Rewritten gallery URIs are copied on a background thread by discardUriImage,
                // which then registers and deletes the cached copy on the UI thread; the early
                // return skips the synchronous copy below.
                if (fileData != null && fileData.toString().startsWith("content://com.google.android.gallery3d")) {
                    // When the cursor has no display-name column the image is not imported and
                    // nothing is shown to the user.
                    if (cur.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME) == -1) {
                        cur.close();
                        return;
                    }
                    cur.close();
                    final Uri tuni = fileData;
                    final Thread imgDiscardImportThread = new Thread(() -> {
                        discardUriImage(tuni);
                    });
                    imgDiscardImportThread.start();
                    return;
                }

                cur.close();

                try {
                    // Copies the stream into a cache file named "import_image" and hands its path
                    // to MediaManager; any failure here, including a stream that cannot be opened,
                    // shows the toast below instead of crashing.
                    final InputStream inputStream = getContentResolver().openInputStream(fileData);
                    final File cachedFile = FileUtils.copyToCacheFile(this, inputStream, "import_image");
                    MediaManager.getInstance().addImageFile(getCategory(), this.getItemId(), cachedFile.getAbsolutePath());
                } catch (final Exception e) {
                    Log.e("GunSafe", e.getMessage(), e);
                    Toast.makeText(this, "Unable to load image. Images must be local.", Toast.LENGTH_LONG).show();
                }
            } else if (fileData != null && fileData.toString().length() > 0) {
                final Uri tuni = fileData;
                // Without a cursor the URI is treated as a remote address and downloaded on a
                // background thread, since copyUriToFile falls back to opening a URL stream and
                // network reads cannot run on the UI thread.
                final Thread imgImportThread = new Thread(() -> {
                    importRemoteImageAndRefresh(tuni);
                });
                imgImportThread.start();
            } else {
                Toast.makeText(this, "Sorry, that photo source is not supported yet.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Looks the selector up by id and fills it through setAdapterFromList; a view that is neither
     * an AutoCompleteTextView nor a Spinner is left unchanged.
     */
    public void setListById(final int id, final List<?> options) {
        final View comboBox = findViewById(id);
        this.setAdapterFromList(comboBox, options);
        return;
    }
    /**
     * Array counterpart of setListById, using setAdapterFromArray.
     */
    public void setArrayById(final int id, final String[] options) {
        final View comboBox = findViewById(id);
        this.setAdapterFromArray(comboBox, options);
        return;
    }

    /**
     * Chooses the dropdown row layout by widget type: the one-line dropdown layout for
     * auto-complete fields and the spinner dropdown layout for spinners; each entry is displayed
     * through its toString().
     */
    public  void setAdapterFromList(View selector, final List<?> options)
    {
        if(selector instanceof AutoCompleteTextView) {
            ArrayAdapter<?> adapter = new ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, options);
            final AutoCompleteTextView comboBox2 = (AutoCompleteTextView) selector;
            comboBox2.setAdapter(adapter);

        }
        else if(selector instanceof Spinner) {
            ArrayAdapter<?> adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, options);
            final Spinner comboBox2 = (Spinner) selector;
            comboBox2.setAdapter(adapter);
        }
    }

    /**
     * Same selection as setAdapterFromList, but backed by a String array, so the adapter works
     * over a list view of that array.
     */
    public  void setAdapterFromArray(View selector, final String[] options)
    {
        if(selector instanceof AutoCompleteTextView) {
            ArrayAdapter<?> adapter = new ArrayAdapter<Object>(this, android.R.layout.simple_dropdown_item_1line, options);
            final AutoCompleteTextView comboBox2 = (AutoCompleteTextView) selector;
            comboBox2.setAdapter(adapter);

        }
        else if(selector instanceof Spinner) {
            ArrayAdapter<?> adapter = new ArrayAdapter<Object>(this, android.R.layout.simple_spinner_dropdown_item, options);
            final Spinner comboBox2 = (Spinner) selector;
            comboBox2.setAdapter(adapter);
        }
    }

    /**
     * Opens a date picker for the date container that is the parent of the tapped view, seeded
     * from that container's current date or from today, and writes the picked date back through
     * formatDate and setDateText.
     */
    public void chooseDate(View view) {
        if (dateDialog != null && dateDialog.isShowing()) {
            return; // Prevent duplicate date pickers on the screen
        }
        final String acquired = getDateText(((View)view.getParent()).getId());
        // getDateText yields "d/m/yyyy" or ""; splitting "" yields one element, so an empty field
        // falls through to today's date.
        final String[] data = acquired.split("/");
        int year, month, day;
        if(data.length == 3) {
            year = Integer.valueOf(data[2]);
            // For the text "5/3/" plus a year this yields month 2, which is the value
            // DatePickerDialog expects for the third month.
            month = Integer.valueOf(data[1]) -1; //The CALENDAR is 0 based.
            day = Integer.valueOf(data[0]);
        } else {
            final Calendar cal = Calendar.getInstance();
            year = cal.get(Calendar.YEAR);
            month = cal.get(Calendar.MONTH);
            day = cal.get(Calendar.DAY_OF_MONTH);
        }
        dateDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker datePicker, int year,
                                  int month, int day) {
                // The listener's month is 0-based; formatDate adds 1 and setDateText subtracts it
                // again before formatting the date in the locale's medium format.
                setDateText(((View) view.getParent()).getId(), formatDate(day, month, year));
            }
        }, year, month, day);
        // Limits the picker to today so a future date cannot be chosen.
        dateDialog.getDatePicker().setMaxDate(now());
        dateDialog.show();
    }

    /**
     * Clearing the text makes getDateMillis return Long.MIN_VALUE and getDateText return "" for
     * that container.
     */
    public void clearDate(View view) {
        final View dateView = findViewById(((View) view.getParent()).getId());
        if (dateView != null) {
            ((TextView) dateView.findViewById(R.id.date_acquired)).setText("");
        }
    }

    public void setItemId(final String id) {
        itemId = id;
    }

    /**
     * Rebuilds the photo strip from scratch: it clears the holder, reads the current media ids for
     * this category and item, and adds a new horizontal RecyclerView whose adapter queries
     * MediaManager again on every bind and count, so later notify calls reflect deletes and
     * reorders.
     */
    public void refreshImages() {
        final LinearLayout layout = findViewById(R.id.imageViewLayout);
        if (layout == null) {
            return;
        }
        layout.removeAllViews();
        final String[] imageIds = MediaManager.getInstance().getMediaIds(getCategory(), this.getItemId());
        // Leaves the holder empty when there is no id array, it is empty, or its first entry is
        // null.
        if (imageIds == null || imageIds.length == 0 || imageIds[0] == null) {
            return;
        }

        if(imageIds.length == 1) {
            // With one photo there is nothing to reorder against, so the holder itself gets
            // ControlDragListener to re-show the dragged photo when it is dropped or the drag ends
            // there.
            layout.setOnDragListener(new ControlDragListener());
        }

        RecyclerView imageRecycler = new RecyclerView(this);
        imageRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        RecyclerView.Adapter<PhotoViewHolder> adapter =
                new RecyclerView.Adapter<PhotoViewHolder>() {

                    @Override
                    public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int i) {
                        // create a new view
                        ImageView iv = new ImageView(parent.getContext());
                        // Leaves a 5-pixel margin inside the border drawable set below.
                        iv.setPadding(5, 5, 5, 5);

                        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);


                        iv.setLayoutParams(lp);

                        // Throws ClassCastException if the border drawable resource is not defined
                        // as a shape.
                        GradientDrawable drawable = (GradientDrawable) getResources().getDrawable(R.drawable.image_view_border);
                        iv.setBackground(drawable);

                        // Hides the soft keyboard on touch; the listener returns false, so the
                        // click and long-click handlers below still receive the gesture.
                        iv.setOnTouchListener(new KeyboardDismissListener());
                        // Every photo is also a drop target, so dropping one photo onto another
                        // reorders them.
                        iv.setOnDragListener(new ReorderDragListener());

                        iv.setOnClickListener(new View.OnClickListener(){
                            public void onClick(View v) {
                                // Perform action on click
                                Intent intent = new Intent(AbstractFragmentActivity.this, FullScreenViewActivity.class);

                                // Passes the tapped photo's media id plus the full current id list
                                // so the full-screen viewer can open at the tapped photo within
                                // the list.
                                intent.putExtra("ID", v.getTag(R.id.tag_media_id).toString());
                                intent.putExtra("IDS", MediaManager.getInstance().getMediaIds(getCategory(), AbstractFragmentActivity.this.getItemId()));
                                startActivity(intent);
                            }
                        });

                        iv.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                // The clip carries no data; the dragged view itself travels as the
                                // drag's local state, which every drag listener here reads back.
                                ClipData data = ClipData.newPlainText("", "");
                                View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(v) {
                                    @Override
                                    public void onProvideShadowMetrics(Point shadowSize, Point shadowTouchPoint) {
                                        super.onProvideShadowMetrics(shadowSize, shadowTouchPoint);
                                    }
                                };

                                // Passing v as local state is what lets the reorder, share, delete
                                // and control listeners find the dragged photo and its media id
                                // tag.
                                v.startDrag(data, shadowBuilder, v, 0);
                                // Hides the photo so its slot looks empty during the drag;
                                // makeVisible shows it again on drop or drag end unless a delete
                                // or reorder is in progress.
                                v.setVisibility(View.INVISIBLE);

                                final View controlViews = findViewById(R.id.imageControl);

                                if(controlViews != null) {
                                    // Reveals the share and delete strip only if this layout has
                                    // one, and wires its buttons as drop targets for this drag.
                                    expandViewFrom(AbstractFragmentActivity.this, controlViews);
                                    View deleteButton = findViewById(R.id.imageControl_delete);

                                    deleteButton.setOnDragListener(new DeleteDragListener());
                                    View shareButton = findViewById(R.id.imageControl_share);
                                    shareButton.setOnDragListener(new ShareDragListener());
                                }
                                return true;
                            }
                        });

                        return new PhotoViewHolder(iv);
                    }

                    // Replace the contents of a view (invoked by the layout manager)
                    @Override
                    public void onBindViewHolder(PhotoViewHolder holder, int i) {

                        // Reads ids fresh on each bind so positions match the list after a delete
                        // or reorder was persisted.
                        final String[] ids =  MediaManager.getInstance().getMediaIds(AbstractFragmentActivity.this.getCategory(), AbstractFragmentActivity.this.getItemId());
                        ImageLoader.load(holder.imageView, ids[i], AbstractFragmentActivity.this);

                        // The media id tag is what click, share, delete and reorder all read back
                        // from the view.
                        holder.imageView.setTag(R.id.tag_media_id, ids[i]);
                        holder.imageView.setContentDescription("Image at position: " + String.valueOf(i));
                    }

                    // Return the size of your dataset (invoked by the layout manager)
                    @Override
                    public int getItemCount() {
                        // Reports 0 items when the category, the item id or the id array is null,
                        // which keeps the adapter empty instead of failing.
                        final String[] ids = (AbstractFragmentActivity.this.getCategory() != null && AbstractFragmentActivity.this.getItemId() != null) ?
                                MediaManager.getInstance().getMediaIds(AbstractFragmentActivity.this.getCategory(), AbstractFragmentActivity.this.getItemId()) :
                                null;
                        return ids == null ? 0 : ids.length;
                    }
                };

        imageRecycler.setAdapter(adapter);
        layout.addView(imageRecycler);
    }

    /**
     * checked is unboxed, so it must not be null, and the id must name a CheckBox.
     */
    public void setCheckedById(final int id, final Boolean checked) {
        ((CheckBox) findViewById(id)).setChecked(checked);
    }

    /**
     * Displays a date in the locale's medium format: null shows today's date, "" clears the field,
     * and any other value must be "day/month/year" with a 1-based month, so "5/3/" followed by a
     * year sets Calendar month 2 and shows that day in the locale format.
     */
    public void setDateText(final int id, String date) {
        final Calendar cal = Calendar.getInstance();
        if (date == null) {
            cal.get(Calendar.YEAR);
            cal.get(Calendar.MONTH);
            cal.get(Calendar.DAY_OF_MONTH);
            date = DateFormat.getMediumDateFormat(this).format(cal.getTime());
        } else if (!"".equals(date)) {
            // The string must have three numeric parts; fewer parts throw
            // ArrayIndexOutOfBoundsException and non-numeric parts throw NumberFormatException.
            final String[] data = date.split("/");
            final int year = Integer.valueOf(data[2]);
            final int month = Integer.valueOf(data[1]) - 1; //The CALENDAR is 0 based.
            final int day = Integer.valueOf(data[0]);
            // Only year, month and day are changed, so the time of day stays at the current time,
            // which the medium date format does not show.
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, month);
            cal.set(Calendar.DAY_OF_MONTH, day);
            date = DateFormat.getMediumDateFormat(this).format(cal.getTime());
        }
        final View view = findViewById(id);
        if (view != null) {
            ((TextView) view.findViewById(R.id.date_acquired)).setText(date);
        } else {
            Log.w("GunSafe", "The view was null for id: " + id);
        }
    }

    /**
     * Switches a date container between editable and read-only: the text field is enabled and
     * clickable only when it is an EditText, and the choose and clear buttons are shown only while
     * editable.
     */
    public void setDateEditable(final int id, final boolean editable) {
        final View view = findViewById(id);
        if (view != null) {
            final View dateField = view.findViewById(R.id.date_acquired);
            if (dateField instanceof EditText) {
                dateField.setClickable(editable);
                dateField.setEnabled(editable);
            }
            // Both buttons must exist in the container whenever the container itself is found.
            view.findViewById(R.id.date_chooser).setVisibility(editable ? View.VISIBLE : View.GONE);
            view.findViewById(R.id.date_clearer).setVisibility(!editable ? View.GONE : View.VISIBLE);
        } else {
            Log.i("GunSafe", "The view was null for id: " + id);
        }
    }

    /**
     * Long.MIN_VALUE, the value getDateMillis returns for no date, is shown as an empty field;
     * every other value is formatted in the locale's medium format.
     */
    public void setDateMillis(final int id, final long millis) {
        final Date date = new Date(millis);
        final String text = millis > Long.MIN_VALUE ? DateFormat.getMediumDateFormat(this).format(date) : "";
        final View view = findViewById(id);
        if (view != null) {
            ((TextView) view.findViewById(R.id.date_acquired)).setText(text);
        } else {
            Log.i("GunSafe", "The view was null for id: " + id);
        }
    }

    /**
     * The id must name a TextView or a subclass of it.
     */
    public void setTextById(final int id, final String text) {
        ((TextView) findViewById(id)).setText(text);
    }


    /**
     * Drop target on the share button: swaps to the open icon when a photo enters and back when it
     * leaves, and on a drop re-shows the photo, shares it by its media id tag and collapses the
     * control strip.
     */
    public class ShareDragListener implements View.OnDragListener {
        public boolean onDrag(View v, DragEvent event) {
            // The dragged photo from the long-click handler; the drop and drag-end branches read
            // it without a null check.
            final View finalView = (View) event.getLocalState();
            final View finalTarget = v;
            int action = event.getAction();
            switch (action) {
                case DragEvent.ACTION_DRAG_STARTED:
                    break;
                case DragEvent.ACTION_DRAG_ENTERED:
                    Button b = (Button)v;
                    Drawable openIcon = AbstractFragmentActivity.this.getResources().getDrawable(R.drawable.ic_social_share_open);
                    b.setCompoundDrawablesWithIntrinsicBounds( openIcon, null, null, null);
                    break;
                case DragEvent.ACTION_DRAG_EXITED:
                    b = (Button)v;
                    Drawable closedIcon = AbstractFragmentActivity.this.getResources().getDrawable(R.drawable.ic_social_share);
                    b.setCompoundDrawablesWithIntrinsicBounds(closedIcon, null, null, null);
                    break;
                case DragEvent.ACTION_DROP:
                    // Shows the photo again before sharing because sharing leaves it in the list.
                    makeViewVisibleFrom(AbstractFragmentActivity.this, finalView);
                    shareImage(finalView.getTag(R.id.tag_media_id).toString());
                    final View controlViews = findViewById(R.id.imageControl);
                    if(controlViews == null) {
                        break;
                    }
                    // Collapses the strip only if this layout still has one, then restores the
                    // closed icon for the next drag.
                    collapseViewFrom(AbstractFragmentActivity.this, finalTarget, controlViews);
                    b = (Button)v;
                    closedIcon = AbstractFragmentActivity.this.getResources().getDrawable(R.drawable.ic_social_share);
                    b.setCompoundDrawablesWithIntrinsicBounds(closedIcon, null, null, null);
                    break;
                case DragEvent.ACTION_DRAG_ENDED:
                    // Cleanup
                    finalView.post(new Runnable() {
                        public void run() {
                            makeViewVisibleFrom(AbstractFragmentActivity.this, finalView);
                            final View imageControl = findViewById(R.id.imageControl);
                            if(imageControl != null) {
                                collapseViewFrom(AbstractFragmentActivity.this, finalTarget, imageControl);
                            }
                        }
                    });
                // The drag-ended case falls through to here, which only breaks.
                default:
                    break;
            }
            return true;
        }
    }



    /**
     * Drop target on the delete button: swaps the trash icon on enter and exit, and on a drop
     * deletes the dragged photo's media in the background, then refreshes the strip and collapses
     * the controls.
     */
    public class DeleteDragListener implements View.OnDragListener {
        public boolean onDrag(View v, DragEvent event) {
            final View finalView = (View) event.getLocalState();
            final View finalTarget = v;
            final int action = event.getAction();
            switch (action) {
                case DragEvent.ACTION_DRAG_STARTED:
                    break;
                case DragEvent.ACTION_DRAG_ENTERED:
                    Button b = (Button) v;
                    Drawable openIcon = AbstractFragmentActivity.this.getResources().getDrawable(R.drawable.ic_trash_can_open);
                    b.setCompoundDrawablesWithIntrinsicBounds(openIcon, null, null, null);
                    break;
                case DragEvent.ACTION_DRAG_EXITED:
                    b = (Button) v;
                    Drawable closedIcon = AbstractFragmentActivity.this.getResources().getDrawable(R.drawable.ic_trash_can);
                    b.setCompoundDrawablesWithIntrinsicBounds(closedIcon, null, null, null);
                    break;
                case DragEvent.ACTION_DROP:
                    // Set before the task starts so no makeVisible call can show the photo again
                    // while its media is being deleted.
                    setDeleting(AbstractFragmentActivity.this, true);
                    new AsyncTask<String, Void, Void>() {
                        @Override
                        protected Void doInBackground(String ... strings) {
                            // Runs off the UI thread with the media id passed to execute below.
                            MediaManager.getInstance().deleteMedia(strings[0]);
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            // Refreshes through the RecyclerView that holds the dragged photo; its
                            // adapter re-reads the ids, so the deleted entry disappears from the
                            // count.
                            if (finalView != null && finalView.getParent() instanceof RecyclerView) {
                                RecyclerView rv = (RecyclerView) finalView.getParent();
                                RecyclerView.Adapter adapter = rv.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                            // Cleared only after the delete and the refresh, which re-enables
                            // makeVisible.
                            setDeleting(AbstractFragmentActivity.this, false);
                        }
                    }.execute(finalView.getTag(R.id.tag_media_id).toString());
                    final View controlViews = findViewById(R.id.imageControl);
                    if(controlViews == null) {
                        break;
                    }
                    collapseViewFrom(AbstractFragmentActivity.this, finalTarget, controlViews);
                    b = (Button) v;
                    closedIcon = AbstractFragmentActivity.this.getResources().getDrawable(R.drawable.ic_trash_can);
                    b.setCompoundDrawablesWithIntrinsicBounds(closedIcon, null, null, null);
                    break;
                case DragEvent.ACTION_DRAG_ENDED:
                    // Cleanup
                    finalView.post(new Runnable() {
                        public void run() {
                            View imageControl = findViewById(R.id.imageControl);
                            if(imageControl != null) {
                                collapseViewFrom(AbstractFragmentActivity.this, finalTarget, imageControl);
                            }
                        }
                    });

                default:
                    break;
            }
            return true;
        }
    }

    /**
     * Static forwarder so anonymous listeners can call the instance method with an explicit
     * activity.
     */
    public static void showNoDefaultsFrom(AbstractFragmentActivity abstractFragmentActivity) {
        abstractFragmentActivity.showNoDefaults();
    }

    public static CharSequence[] getAdapterItemsFrom(AbstractFragmentActivity abstractFragmentActivity, AutoCompleteTextView field) {
        return abstractFragmentActivity.getAdapterItems(field);
    }

    /**
     * Forwards to collapseView on the given activity.
     */
    public static void collapseViewFrom(AbstractFragmentActivity abstractFragmentActivity, View finalTarget, View controlViews) {
        abstractFragmentActivity.collapseView(finalTarget, controlViews);
    }

    public static void expandViewFrom(AbstractFragmentActivity abstractFragmentActivity, View imageHolder) {
        abstractFragmentActivity.expandView(imageHolder);
    }


    /**
     * Forwards to makeVisible, which obeys the isDeleting and isReordering flags.
     */
    public static void makeViewVisibleFrom(AbstractFragmentActivity abstractFragmentActivity, View imageHolder) {

        abstractFragmentActivity.makeVisible(imageHolder);
    }

    /**
     * Sets the activity's reorder flag and returns the value that was set.
     */
    public static boolean setReordering(AbstractFragmentActivity abstractFragmentActivity, boolean reordering) {
        abstractFragmentActivity.isReordering = reordering;
        return reordering;
    }

    /**
     * Sets the activity's delete flag and returns the value that was set.
     */
    public static boolean setDeleting(AbstractFragmentActivity abstractFragmentActivity, boolean deleting) {
        abstractFragmentActivity.isDeleting = deleting;
        return deleting;
    }

    /**
     * Holds a single ImageView; the item view passed in must be one, or the cast throws
     * ClassCastException.
     */
    public static class PhotoViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;

        public PhotoViewHolder(View v) {
            super(v);
            imageView = (ImageView)v;
        }
    }

    /**
     * Reverses expandView on the control strip: scales it from full height to 0 with its pivot at
     * its bottom edge, fades it out over 500 ms, shrinks the scroll view's bottom padding back to
     * 0 over 300 ms and sets the strip to GONE after 500 ms, when the fade has run out.
     */
    public final void collapseView(final View finalTarget, final View controlViews) {
        final ScaleAnimation scaleAnimation = new ScaleAnimation(
                1.0f, 1.0f, //Start and end values for the X axis scaling
                1f, 0f, //Start and end values for the Y axis scaling
                Animation.ABSOLUTE, 0f, //Pivot point of X scaling
                Animation.ABSOLUTE, controlViews.getMeasuredHeight()); //Pivot point of Y scaling
        scaleAnimation.setDuration(300);
        scaleAnimation.setFillAfter(true);
        final Animation animation = new AlphaAnimation(1, 0);
        animation.setDuration(500);
        controlViews.startAnimation(animation);

        final AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(scaleAnimation);
        animationSet.addAnimation(animation);
        // This set replaces the fade started just above, so the strip scales and fades together.
        controlViews.startAnimation(animationSet);
        final ValueAnimator padAnimator = ValueAnimator.ofInt(controlViews.getMeasuredHeight(), 0);
        padAnimator.setDuration(300);
        final ScrollView scroll = (ScrollView) findViewById(R.id.layoutScrollView);
        padAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                scroll.setPadding(0, 0, 0, (Integer) animator.getAnimatedValue());
                scroll.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
        padAnimator.start();
        // Setting GONE only after the longest animation keeps the fade visible and frees the
        // strip's layout space afterwards.
        controlViews.postDelayed(new Runnable() {
            public void run() {
                controlViews.setVisibility(View.GONE);
            }
        }, 500);
    }

    /**
     * Re-shows a dragged photo on a later UI pass, but only when no delete or reorder is in
     * progress; reorders re-show the photo themselves in moveItemAndShow once their flag is
     * cleared.
     */
    public final void makeVisible(final View finalView){
        if(!this.isDeleting && !this.isReordering)
        {
            finalView.post(new Runnable() {
                public void run() {
                    finalView.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Drop target on each photo: remembers the last photo the drag entered and, on a drop, builds
     * the new media order with the dragged photo placed before that target, persists it in the
     * background and moves the item in the adapter.
     */
    public class ReorderDragListener implements View.OnDragListener {
        /**
         * The photo the drag last entered; the drop inserts the dragged photo just before it.
         */
        public View dragTarget;
        public boolean onDrag(View v, DragEvent event) {
            final View finalView = event.getLocalState() instanceof View ? (View) event.getLocalState() : null;
            final int action = event.getAction();
            switch (action) {
                case DragEvent.ACTION_DRAG_STARTED:

                    break;
                case DragEvent.ACTION_DRAG_ENTERED:
                    dragTarget = v;

                    break;
                case DragEvent.ACTION_DRAG_EXITED:
                    break;
                case DragEvent.ACTION_DROP:
                {
                    // A drop whose local state is not a View carries no photo to move, so nothing
                    // is reordered.
                    if(finalView == null) {
                        break;
                    }
                    final ViewGroup parent = (ViewGroup) v.getParent();
                    final List<String> ids = new ArrayList<String>();
                    int indexToInsertFrom = 0;
                    int indexWereInserting = 0;
                    //loop through it and remove where id matches and add at correct place
                    for(int i = 0;i < parent.getChildCount(); i++) {
                        // Walks the strip's children in order: the dragged id is added just before
                        // the target's own id, the dragged photo is skipped where it stands and
                        // every other tagged photo keeps its place; for children A, B, C with C
                        // dropped on A the order becomes C, A, B, with from-index 2 and to-index
                        // 0.
                        if(parent.getChildAt(i).equals(dragTarget)){
                            ids.add(finalView.getTag(R.id.tag_media_id).toString());
                            indexWereInserting = i;
                        }
                        if(parent.getChildAt(i).equals(finalView)){
                            indexToInsertFrom = i;
                        }
                        // Children without a media id tag are left out of the order.
                        if(!parent.getChildAt(i).equals(finalView) && parent.getChildAt(i).getTag(R.id.tag_media_id) != null)
                        {
                            ids.add(parent.getChildAt(i).getTag(R.id.tag_media_id).toString());
                        }
                    }

                    final String[] order = ids.toArray(new String[0]);
                    // Set before the background thread starts so makeVisible keeps the dragged
                    // photo hidden until moveItemAndShow runs.
                    setReordering(AbstractFragmentActivity.this, true);
                    //execute thread..

                    final int indexToInsertFrom2 = indexToInsertFrom;
                    final int indexWereInserting2 = indexWereInserting;

                    (new Thread(() -> persistOrder(order, parent, indexToInsertFrom2, indexWereInserting2, finalView))).start();

                    break;
                }

                case DragEvent.ACTION_DRAG_ENDED:

                default:
                    break;
            }
            return true;
        }

        /**
         * Runs on the background thread: stores the new order, then hands the adapter update to
         * the UI thread.
         */
        private void persistOrder(final String[] order, final ViewGroup parent, final int indexToInsertFrom, final int indexWereInserting, final View finalView) {
            // persist in background.
            MediaManager.getInstance().updateForeignOrder(order);

            runOnUiThread(()->  moveItemAndShow(parent, indexToInsertFrom, indexWereInserting, finalView));
        }

        /**
         * Moves the item from its old child index to the target index, clears the reorder flag and
         * only then asks makeVisible to show the dragged photo, because makeVisible does nothing
         * while the flag is set.
         */
        private void moveItemAndShow(final ViewGroup parent, final int indexToInsertFrom, final int indexWereInserting, final View finalView) {
            // The parent is the RecyclerView that holds the photos, so this cast matches how
            // refreshImages builds the strip.
            RecyclerView rv = (RecyclerView) parent;
            RecyclerView.Adapter adapter = rv.getAdapter();
            if (adapter != null) {
                adapter.notifyItemMoved(indexToInsertFrom, indexWereInserting);
            }
            setReordering(AbstractFragmentActivity.this, false);
            makeViewVisibleFrom(AbstractFragmentActivity.this, finalView);
        }
    }

    /**
     * Drop target on the photo holder, set only when there is a single photo: when the drag is
     * dropped there or ends, the hidden photo is shown again.
     */
    public class ControlDragListener implements View.OnDragListener {
        public boolean onDrag(View v, DragEvent event) {
            // Drags not started by a photo carry no View, so they are accepted and ignored.
            if(!(event.getLocalState() instanceof View)) {
                return true;
            }

            final View finalView = (View) event.getLocalState();
            final int action = event.getAction();
            switch (action) {
                case DragEvent.ACTION_DRAG_STARTED:
                    // Do nothing
                    break;
                case DragEvent.ACTION_DRAG_ENTERED:
                    break;
                case DragEvent.ACTION_DRAG_EXITED:
                    break;
                case DragEvent.ACTION_DROP:
                case DragEvent.ACTION_DRAG_ENDED:
                    makeViewVisibleFrom(AbstractFragmentActivity.this, finalView);
                    break;

                default:
                    break;
            }
            return true;
        }
    }

    /**
     * Writes the stored image bytes to a cache file named "Picture.jpg", attaches a share URI for
     * it and opens the system chooser; if the copy throws IOException the chooser still opens,
     * without a stream attached.
     */
    public void shareImage(final String imageId) {
        final Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);

        final File imageFile;
        try {
            // Each share overwrites the same cache file name.
            imageFile = FileUtils.copyToCacheFile(this, new ByteArrayInputStream(MediaManager.getInstance().getMediaBytes(imageId)), "Picture.jpg");
            shareIntent.putExtra(Intent.EXTRA_STREAM, ExportHelper.getShareUri(this, imageFile));
        } catch (final IOException e) {
            Log.e("GunSafe", e.getMessage(), e);
        }
        // The type is always JPEG, whatever format the stored bytes are in.
        shareIntent.setType("image/jpeg");
        startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.share_image)));
    }

    /**
     * Handles only the help entry; every other menu item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle item selection
        if (R.id.menu_help == item.getItemId()) {
            showHelp();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void showHelp() {
        HelpDialogs.showHelpDialog(this);
    }

    public void showUpgrade() {
        // Opens the upgrade offer with no callback to run afterwards.
        launchUpgradeOffer(null);
    }

    /**
     * Looks up the upgrade helper class by name at runtime and invokes its static
     * showUpgradeOffer(Activity, Runnable) with this activity and the callback; a missing class or
     * method, or an exception thrown inside it, is only logged.
     */
    public void launchUpgradeOffer(final Runnable callback) {
        try {
            final Class<?> forName = Class.forName("com.taltedor.firearmenator.free.activityhelper.UpgradeHelper");
            final Method showMethod = forName.getMethod("showUpgradeOffer", Activity.class, Runnable.class);
            showMethod.invoke(null, this, callback);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            Log.e("GunSafe", e.getMessage(), e);
        }
    }

    /**
     * Imports photos returned by other screens: 101 carries picked images, 102 a pipe-separated
     * list of file paths and 100 a camera capture; results are ignored when no item id is set.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without an item id there is no item to attach photos to, so every request code is
        // ignored.
        if (this.getItemId() == null) {
            return;
        }

        if(requestCode == 101) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    // Accepts three shapes of pick result: a multiple-send stream list, a clip
                    // list of URIs, or a single data URI, and imports each URI one after another.
                    if (Intent.ACTION_SEND_MULTIPLE.equals(data.getAction()) && data.hasExtra(Intent.EXTRA_STREAM)) {
                        ArrayList<Parcelable> uris = data.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

                        if (uris != null) {
                            for (Parcelable uri : uris) {
                                handleImageUri((Uri) uri);
                            }
                        }
                    } else if (data.getClipData() != null) {
                        int count = data.getClipData().getItemCount();

                        for (int i = 0; i < count; i++) {
                            Uri uri = data.getClipData().getItemAt(i).getUri();
                            handleImageUri(uri);
                        }
                    } else {
                        final Uri imageUri = data.getData();
                        handleImageUri(imageUri);
                    }
                    // Rebuilds the strip once after all picked URIs were handled, whatever each
                    // import did.
                    refreshImages();
                }
            }
        } else if(requestCode == 102) {
            if (data != null) {
                // The "data" extra is read without checking the result code.
                final String entry = data.getStringExtra("data");

                if(entry != null) {
                    // Splits on a literal pipe, escaped because split takes a regex; "a|b" yields
                    // two paths, each added as an image file.
                    String[] ids = entry.split("\\|");

                    if(ids != null && ids.length > 0)
                    {
                        for(String id : ids) {
                        MediaManager.getInstance().addImageFile(this.getCategory(),  this.getItemId(), id);
                        }
                    }
                }
            }
        }
        // Checked with a separate if, not else-if, so this branch is evaluated even after the
        // branches above.
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                final File cameraFile = MediaManager.getLastPictureFile(this);
                // The picture is read from the last camera file only when the result carries no
                // action, data or extras; a result that carries any of them adds nothing here,
                // though the strip is still refreshed.
                if (data == null
                        || (data.getAction() == null && data.getData() == null && data.getExtras() == null)) {
                    try {
                        MediaManager.getInstance().addImageFile(this.getCategory(),  this.getItemId(), cameraFile.getAbsolutePath());

                        // Deletes the camera's file after it was added; a failed delete is only
                        // logged.
                        if (!cameraFile.delete()) {
                            Log.i("GunSafe", "Could not cleanup system camera pic.");
                        }
                    } catch (final Exception e) {
                        Log.e("GunSafe", e.getMessage(), e);
                        Toast.makeText(this, "Unable to load image. Images must be local.", Toast.LENGTH_LONG).show();
                    }
                }

                // Refresh on complete..
                refreshImages();
            } else if (resultCode == RESULT_CANCELED) {
                Toast.makeText(this, "Photo Canceled.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Saves the form only when a session key is present and non-empty, records the pause for the
     * lock manager and stops the auto-log-off thread before the superclass pause.
     */
    @Override
    public void onPause() {
        if (LibraryInitializer.getInstance().getSessionKey() != null && !LibraryInitializer.getInstance().getSessionKey().isEmpty()) {
            try {
                saveData();
            } catch (final IllegalStateException e) {
                // A save that throws IllegalStateException is logged and skipped so the pause can
                // finish.
                Log.w("GunSafe", "Unable to save data due to Android Bugs", e);
            }
        }
        AppLockManager.notifyPaused();

        if (autoLogOffThread != null) {
            // The interrupt ends the thread's sleep and keeps it from locking after the screen has
            // been paused.
            autoLogOffThread.interrupt();
            autoLogOffThread = null;
        }

        super.onPause();

    }

    /**
     * Restores the item id saved under "ID"; it becomes null when the key was not saved because
     * the id was null then.
     */
    @Override
    public void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        setItemId(savedInstanceState.getString("ID"));
    }

    /**
     * Does nothing beyond the superclass when the lock session is invalid; otherwise it restarts
     * the auto-log-off thread, hides the control strip, makes every date field open the picker on
     * focus and stores the lock defaults.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (!AppLockManager.getInstance().isSessionValid(this)) {
            return;
        }

        // Interrupts any earlier thread first so only one auto-log-off timer runs for this screen.
        if (autoLogOffThread != null) {
            autoLogOffThread.interrupt();
            autoLogOffThread = null;
        }

        if (SettingsStore.isAutoLogOffEnabled(this)) {
            autoLogOffThread = new Thread(autoLogOffTask);
            // A daemon thread does not keep the process alive when only daemon threads are left.
            autoLogOffThread.setDaemon(true);
            autoLogOffThread.setName("Auto Log Off");
            autoLogOffThread.start();
        }

        final View controlViews = findViewById(R.id.imageControl);

        if(controlViews != null) {
            // Posted so the strip is hidden after the current layout pass.
            controlViews.post(new Runnable() {
                public void run() {
                    controlViews.setVisibility(View.GONE);
                }
            });
        }

        // Attaches the focus listener to every date_acquired field in the layout, so focusing a
        // date field by keyboard or touch opens the picker for its container.
        List<View> views = this.findViewsById(R.id.date_acquired);
        for(View view: views){
            view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if(hasFocus)
                        chooseDate(view);
                }
            });
        }

        applyDefaults();
    }

    @Override
    public void onSaveInstanceState(final Bundle instanceState) {
        super.onSaveInstanceState(instanceState);
        if (getItemId() != null) {
            instanceState.putString("ID", getItemId());
        }
    }

    /**
     * In the free version, an item that already has two or more photos gets the upgrade offer
     * instead of the source dialog, with a callback that opens the dialog afterwards; returns
     * false in that case and true when the dialog is shown.
     */
    public boolean choosePhotoSource() {
        if (AppLockManager.isFreeVersion()) {
            final String[] imageIds = MediaManager.getInstance().getMediaIds(this.getCategory(),  this.getItemId());
            // The limit check relies on getMediaIds returning an array here, unlike refreshImages,
            // which checks for null.
            if (imageIds.length >= 2) {
                launchUpgradeOffer(() ->retryPhotoSource());
                return false;
            }
        }

        return showPhotoSourceDialog();
    }

    /**
     * Callback given to the upgrade offer so the source dialog opens afterwards.
     */
    private void retryPhotoSource(){
        this.showPhotoSourceDialog();
    }

    public final void showNoDefaults() {
        Toast.makeText(this, "No defaults", Toast.LENGTH_SHORT).show();
    }

    /**
     * Stores this screen's lock type and item id in settings whenever getLockType returns
     * non-null; with the default None this happens on every resume with a valid session.
     */
    public final void applyDefaults()
    {
        if(this.getLockType() != null) {
            SettingsStore.setLockType(this, this.getLockType());
            SettingsStore.setLockItemId(this, this.getItemId());
        }
    }

    public boolean isSessionValid(){
        return AppLockManager.getInstance().isSessionValid(this);
    }

    /**
     * Opens the choice list for the first AutoCompleteTextView among the tapped view's siblings;
     * when there is none, or no parent, nothing happens.
     */
    public void showChoices(View view)
    {
        ViewGroup parent = (ViewGroup)view.getParent();
        if(parent != null)
        {
            for(int i = 0; i < parent.getChildCount();i++)
            {
                View field = parent.getChildAt(i);
                if(field instanceof AutoCompleteTextView)
                {
                    showAutoCompleteChoices((AutoCompleteTextView)field);
                    return;
                }
            }
        }
    }

    /**
     * Offers camera capture, passing shouldCompressPhoto(), or picking existing images; both start
     * outside this dialog, and their results arrive in onActivityResult. Always returns true.
     */
    public final boolean showPhotoSourceDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Where to get the photo?");
        builder.setMessage("You can take a new photo or choose one from the gallery.");
        builder.setPositiveButton("Take a Photo", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                MediaManager.getInstance().launchCamera(AbstractFragmentActivity.this, AbstractFragmentActivity.this.getCategory(), AbstractFragmentActivity.this.getItemId(), AbstractFragmentActivity.this.shouldCompressPhoto());
            }
        });
        builder.setNegativeButton("Choose Existing", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                MediaManager.getInstance().pickImages(AbstractFragmentActivity.this);
            }
        });
        builder.show();
        return true;
    }

    /**
     * Takes a 0-based month and writes it 1-based, so formatDate(5, 2, year) gives "5/3/" followed
     * by the year, the form setDateText and chooseDate parse.
     */
    public String formatDate(int day, int month, int year)
    {
        return day + "/" + (month+1) + "/" + year;
    }

    /**
     * Registers the cached copy with MediaManager, deletes that copy and then rebuilds the strip;
     * must run on the UI thread because refreshImages touches views.
     */
    private void discardImageFile(String imageFileName) {
        MediaManager.getInstance().addImageFile(this.getCategory(),  this.getItemId(), imageFileName);
        try {
            File file = new File(imageFileName);
            // A failed delete, or an exception while deleting such as a null path from a failed
            // copy, is only logged.
            if (!file.delete()) {
                Log.d("GunSafe", "Unable to delete: " + imageFileName);
            }
        } catch (Exception ex) {
            Log.d("GunSafe", "Unable to delete file: " + imageFileName);
        }
        refreshImages();
    }

    /**
     * Every copy uses the same cache file name, so each copy overwrites the previous one before it
     * is registered.
     */
    public final String copyUriToCache(final Uri uri) {

        final String fileName = "image_file_name.jpg";

        return copyUriToFile(fileName, uri);
    }

    /**
     * Runs on a background thread for the copy, then switches to the UI thread to register, delete
     * and refresh.
     */
    private void discardUriImage(final Uri imageUri) {

        final String imageFileName = copyUriToCache(imageUri);
        runOnUiThread(() -> {
            discardImageFile(imageFileName);
        });
    }

    /**
     * Same steps as discardImageFile, but the strip is rebuilt before the cached copy is deleted.
     */
    private void discardImageFileAndRefresh(String imageFileName) {
        MediaManager.getInstance().addImageFile(this.getCategory(),  this.getItemId(), imageFileName);
        refreshImages();
        try {
            File file = new File(imageFileName);
            if (!file.delete()) {
                Log.d("GunSafe", "Unable to delete: " + imageFileName);
            }
        } catch (Exception ex) {
            Log.d("GunSafe", "Unable to delete file: " + imageFileName);
        }
    }

    /**
     * Background entry for remote URIs: downloads through copyUriToCache, then registers and
     * refreshes on the UI thread.
     */
    private void importRemoteImageAndRefresh(final Uri imageUri) {

        final String imageFileName = copyUriToCache(imageUri);
        runOnUiThread(() -> {
            discardImageFileAndRefresh(imageFileName);
        });
    }

    /**
     * Shows the auto-complete field's whole option list in a dialog and writes the chosen entry
     * into the field; an empty list or a field with no adapter shows the "No defaults" toast
     * instead.
     */
    public final void showAutoCompleteChoices(final AutoCompleteTextView field) {
        Filter.FilterListener filterListener = new Filter.FilterListener(){
            @Override
            public void onFilterComplete(final int count) {
                // The filter reports how many entries matched the empty string; 0 means there is
                // nothing to offer.
                if(count == 0){
                    showNoDefaultsFrom(AbstractFragmentActivity.this);
                    return;
                }

                // Read after filtering with "", so the array holds every entry the adapter can
                // offer.
                final CharSequence[] items = getAdapterItemsFrom(AbstractFragmentActivity.this, field);

                AlertDialog.Builder builder = new AlertDialog.Builder(AbstractFragmentActivity.this);
                builder.setTitle(field.getHint());
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // Detach the adapter while the chosen text is set.
                        ArrayAdapter adpater = (ArrayAdapter)field.getAdapter();
                        // With an adapter attached, setText would start filtering and may open the
                        // dropdown; putting the same adapter back afterwards keeps suggestions for
                        // later typing.
                        field.setAdapter((ArrayAdapter)null);
                        field.setText(items[item]);
                        field.setAdapter(adpater) ;
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        };

        // Filtering runs asynchronously; the dialog is built in the listener once results are
        // ready.
        if (field != null && field.getAdapter() != null) {
            ArrayAdapter<?> adapter = (ArrayAdapter<?>) field.getAdapter();
            adapter.getFilter().filter("", filterListener);
        } else {
            showNoDefaults();
        }
    }

    /**
     * Copies a URI's content into the named cache file and returns its absolute path, or null if
     * any step throws; gallery content URIs are read through the content resolver and every other
     * URI is opened as a java.net.URL stream.
     */
    public final String copyUriToFile(String fileName, final Uri uri) {
        File file = null;
        InputStream is;

        final File cacheDir = this.getCacheDir();
        file = new File(cacheDir, fileName);
        String actualFileName = null;

        try {
            // Only this gallery authority goes through the content resolver; any other scheme must
            // be one java.net.URL can open.
            if(uri.toString().startsWith("content://com.google.android.gallery3d")) {
                is = this.getContentResolver().openInputStream(uri);
            } else {
                is = new URL(uri.toString()).openStream();
            }

            OutputStream output = new FileOutputStream(file);

            try {
                // Copies in 1 KB chunks; read returns -1 at end of stream, which ends the loop.
                byte[] buffer = new byte[1024];
                int bytesRead = 0;
                if(is != null) {
                    while ((bytesRead = is.read(buffer)) != -1) {
                        output.write(buffer, 0, bytesRead);
                    }
                }
            } finally {
                // Both streams are closed even when the copy throws, and the exception then goes
                // to the outer catch, so the method returns null.
                output.close();
                if(is != null) {
                    is.close();
                }
            }
            // Set only after the copy finished and both streams were closed.
            actualFileName = file.getAbsolutePath();

        } catch (Exception ex) {
            Log.e("GunSafe", ex.getMessage(), ex);
        }
        return actualFileName;
    }

    /**
     * Touch listener for photos: it hides the soft keyboard on every touch and returns false so
     * the same touch still reaches the click and long-click handlers.
     */
    public class KeyboardDismissListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Hide the keyboard when the user touches the view.
            InputMethodManager imm = (InputMethodManager) AbstractFragmentActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // HIDE_NOT_ALWAYS leaves a keyboard that the user opened explicitly on screen.
                imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
            return false;
        }
    }
}
