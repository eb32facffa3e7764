/*
 * Editor screen for one storage location. onCreate takes the location id from the ID extra or
 * generates a random UUID, and connects the parent spinner to LocationAdapter. populateForm then
 * fills the text fields and builds a tree of contained guns and nested child locations, each of
 * which opens its own editor when tapped. saveData reads the fields back into a stored or new
 * LocationItem. shouldSaveLocation then supplies a default name, refuses all-empty entries and
 * refuses parent chains that loop back, before LocationDatabase stores the item. The address and
 * latitude/longitude sections start hidden and are opened through the toggle methods.
 */
package com.taltedor.firearmenator;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.taltedor.firearmenator.data.MediaManager;
import com.taltedor.firearmenator.free.R;

import java.util.List;
import java.util.UUID;

import unnamed.AppLockManager;
import unnamed.HelpDialogs;
import unnamed.KeyboardUtil;
import unnamed.LocationDatabase;
import unnamed.LocationItem;
import unnamed.GunRepository;
import unnamed.SettingsStore;

public class LocationEditActivity extends AbstractFragmentActivity {

	/**
	 * The view argument is not used; a fresh instance of this editor opens for the child
	 * location's id.
	 */
	private void openLocationEditor(String id, View v) {
		Intent i = new Intent(this, LocationEditActivity.class);
		i.putExtra("ID", id);
		startActivity(i);
	}

	private void openGunEditor(String id, View v) {
		Intent i = new Intent(this, NewEditGunActivity.class);
		i.putExtra("ID", id);
		startActivity(i);
	}

	/**
	 * Builds a borderless button showing the gun's display name. Once Glide has decoded the gun's
	 * first image at 100x100, that image is placed above the text. The tag keeps the gun id on the
	 * view, and a click opens the gun editor.
	 */
	public final Button createGunButton(final String gunId) {
		Button b = new Button(this);
		final String firstImageId = MediaManager.getInstance().getFirstImageId("guns", gunId);
		Glide.with(this).asBitmap()
				.load(MediaManager.getInstance().getMediaBytes(firstImageId))
				.into(new CustomTarget<Bitmap>(100, 100) {
					@Override
					public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
						// Bounds must be set because setCompoundDrawables, unlike its
						// WithIntrinsicBounds variant, draws nothing without them.
						BitmapDrawable image = new BitmapDrawable(getResources(), resource);
						image.setBounds(0, 0, 100, 100);
						b.setCompoundDrawables(null, image, null, null);
					}

					@Override
					public void onLoadCleared(Drawable placeholder) {
						// noop
					}
				});
		b.setText(GunRepository.getDisplayName(GunRepository.getInstance().findById(gunId)));
		b.setTextSize(TypedValue.COMPLEX_UNIT_PX, SettingsStore.resolveDimension(this, R.attr.font_xsmall));
		b.setTag(R.id.tag_gun_id, gunId);
		b.setLongClickable(true);
		b.setBackground(null);
		b.setOnClickListener((v) -> openGunEditor(gunId, v));

		return b;
	}

	/**
	 * Adds a Guns: label and then a horizontal row of buttons, one for each lookup whose table is
	 * guns. At a real width of 1080 px, seven buttons fit (7 × 150 = 1050). The eighth would need
	 * 1200, so "..." is added instead and the loop stops. The row is added to the parent even when
	 * it ends up empty.
	 */
	public final void addContainedGuns(LinearLayout parentTarget, String parentId, int marginLeft, int gunMarginLeft) {
		LocationDatabase locationDatabase = LocationDatabase.getInstance();
		List<LocationDatabase.ForeignRef> refs = locationDatabase.getAllLookups(parentId, false);
		// This check counts lookups from every table, so a location whose only references are not
		// guns still gets the label.
		if (!refs.isEmpty()) {
			View label = createSectionHeader("Guns:", gunMarginLeft);
			label.setPadding(gunMarginLeft, 0, 0, 0);
			parentTarget.addView(label);
		}
		LinearLayout gunButtons = new LinearLayout(this);
		gunButtons.setPadding(gunMarginLeft, 0, 0, 0);
		gunButtons.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		gunButtons.setLayoutParams(lp);

		int idx = 0;
		for (LocationDatabase.ForeignRef child : refs) {
			if (!"guns".equals(child.foreignTable)) {
				continue;
			} else {
				DisplayMetrics displaySize = new DisplayMetrics();
				// getRealMetrics does not subtract system decorations, so the width compared is
				// that of the full display.
				getWindowManager().getDefaultDisplay().getRealMetrics(displaySize);
				// Each button takes 150px; show "..." once they no longer fit the screen width
				if ((++idx) * (150) <= displaySize.widthPixels) {
					gunButtons.addView(createGunButton(child.foreignId));
				} else {
					TextView tv = new TextView(this);
					tv.setGravity(Gravity.CENTER_VERTICAL);
					tv.setText("...");
					gunButtons.addView(tv);
					break;
				}
			}
		}
		parentTarget.addView(gunButtons);
	}

	/**
	 * Row text for a child location: a single line, cut with an ellipsis at the end and indented
	 * by leftMargin pixels.
	 */
	public View createLocationRow(String locationName, int leftMargin) {
		int fontSize = SettingsStore.resolveDimension(this, R.attr.font_medium);
		TextView ret = new TextView(this);
		ret.setGravity(Gravity.BOTTOM);
		ret.setText(locationName);
		ret.setPadding(leftMargin, 3, 0, 0);
		ret.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
		ret.setSingleLine(true);
		ret.setHorizontallyScrolling(true);
		ret.setEllipsize(TextUtils.TruncateAt.END);
		return ret;
	}

	/**
	 * Smaller-font label with 8 px of top padding, used to separate the sections of the child
	 * details.
	 */
	public View createSectionHeader(String section, int leftMargin) {
		int fontSize = SettingsStore.resolveDimension(this, R.attr.font_xsmall);
		TextView ret = new TextView(this);
		ret.setGravity(Gravity.BOTTOM);
		ret.setText(section);
		ret.setPadding(leftMargin, 8, 0, 0);
		ret.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
		return ret;
	}

	/**
	 * Both callbacks forward to onParentChanged, which does nothing, so the selection only matters
	 * when saveData reads the spinner.
	 */
	public class ParentSelectedListener implements AdapterView.OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> myAdapter, View myView, int myItemInt, long myLong) {
			onParentChanged();
		}

		public void onNothingSelected(AdapterView<?> parentView) {
			onParentChanged();
		}
	}

	/**
	 * Spinner adapter whose position 0 is LocationItem.DEFAULT_ENTRY. Positions 1 to n are the
	 * stored location ids sorted by name, with the location being edited left out so it cannot
	 * pick itself. Every call queries LocationDatabase again, so the list follows the current
	 * data.
	 */
	public class LocationAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return 1 + LocationDatabase.getInstance()
					.getLocationIdsExcluding(LocationDatabase.SortOrder.NAME, false, LocationEditActivity.this.getItemId())
					.size();
		}

		@Override
		public Object getItem(int position) {
			if (position == 0) {
				return LocationItem.DEFAULT_ENTRY;
			}
			List<String> targetIds = LocationDatabase.getInstance()
					.getLocationIdsExcluding(LocationDatabase.SortOrder.NAME, false, LocationEditActivity.this.getItemId());
			// Clamping maps out-of-range positions onto the last id. For example, with 3 ids,
			// position 5 gives min(2, 4) = 2.
			int idx = Math.min(targetIds.size() - 1, position - 1);
			idx = Math.max(0, idx);
			String id = targetIds.get(idx);
			return LocationDatabase.getInstance().getLocation(id);
		}

		@Override
		public long getItemId(int position) {
			// Item ids are simply the positions.
			return position;
		}

		public View getView(int position, View inputView, ViewGroup parent) {
			// A new TextView is built on every call; the recycled inputView is not reused.
			TextView ret = new TextView(LocationEditActivity.this);
			ret.setTextSize(TypedValue.COMPLEX_UNIT_PX, SettingsStore.resolveDimension(LocationEditActivity.this, R.attr.font_large));
			ret.setPadding(10, 15, 5, 15);
			Object selItem = getItem(position);
			// Items that are not LocationItem instances are shown through String.valueOf.
			ret.setText(selItem instanceof LocationItem ? ((LocationItem) selItem).getName() : String.valueOf(selItem));
			return ret;
		}
	}

	@Override
	public SettingsStore.ContinueCategory getLockType() {
		return SettingsStore.ContinueCategory.LocationItem;
	}

	@Override
	public long now() {
		return Long.MAX_VALUE;
	}

	/**
	 * Intent extra key for the location id; the editor launchers above use the same literal value.
	 */
	private static final String ID_EXTRA = "ID";

	/**
	 * Returns the spinner position of parentId, which is its index in the adapter's id list plus
	 * one for the default entry. Because idx is incremented before the comparison, ids [a, b, c]
	 * with parent b stop the loop at idx 2, which is adapter position 2. A null, empty or unknown
	 * parent gives 0, the default entry.
	 */
	public final int findParentPosition(String parentId) {
		if (parentId == null || parentId.isEmpty()) {
			return 0;
		}
		List<String> targetIds = LocationDatabase.getInstance()
				.getLocationIdsExcluding(LocationDatabase.SortOrder.NAME, false, getItemId());
		boolean found = false;
		int idx = 0;
		while ((!found) && idx < targetIds.size()) {
			String targetId = targetIds.get(idx++);
			found = targetId.equals(parentId);
		}
		return found ? idx : 0;
	}

	@Override
	public String getCategory() {
		// Media category under which this editor's images are looked up, as in shouldSaveLocation.
		return "locations";
	}

	public final boolean isNonEmpty(String input) {
		return input != null && !input.isEmpty();
	}

	public final boolean hasLatLong() {
		return isNonEmpty(getTextById(R.id.address_latitude)) || isNonEmpty(getTextById(R.id.address_longitude));
	}

	public final boolean hasAddressDetails() {
		return isNonEmpty(getTextById(R.id.address_line_1))
				|| isNonEmpty(getTextById(R.id.address_line_2))
				|| isNonEmpty(getTextById(R.id.address_city))
				|| isNonEmpty(getTextById(R.id.address_state))
				|| isNonEmpty(getTextById(R.id.address_country));
	}

	/**
	 * The parent selector and its label appear for a new location only when more than one location
	 * is stored, and for an existing location only when more than two are stored.
	 */
	public final void populateForm() {
		LocationItem location = LocationDatabase.getInstance().getLocation(getItemId());
		Spinner parentSelector = (Spinner)findViewById(R.id.location_parent);
		boolean showSpinner = false;
		List<LocationItem> allLocations = LocationDatabase.getInstance().getAllLocations();
		int foundSize = allLocations.size();
		int expectedSize = location == null ? 1 : 2;
		showSpinner = foundSize > expectedSize;
		parentSelector.setVisibility(showSpinner ? View.VISIBLE : View.GONE);
		findViewById(R.id.location_parent_label).setVisibility(showSpinner ? View.VISIBLE : View.GONE);
		if (location != null) {
			int position = findParentPosition(location.getParentId());
			parentSelector.setSelection(position);
			setTextById(R.id.location_name, location.getName());
			setTextById(R.id.location_description, location.getDescription());
			setTextById(R.id.address_line_1, location.getAddressLine1());
			setTextById(R.id.address_line_2, location.getAddressLine2());
			setTextById(R.id.address_city, location.getCity());
			setTextById(R.id.address_state, location.getState());
			setTextById(R.id.address_country, location.getCountry());
			// NaN marks an unset coordinate and is shown as an empty field; saveData maps a null
			// reading from these fields back to NaN.
			setTextById(R.id.address_latitude, Float.isNaN(location.getLatitude()) ? "" : String.valueOf(location.getLatitude()));
			setTextById(R.id.address_longitude, Float.isNaN(location.getLongitude()) ? "" : String.valueOf(location.getLongitude()));

			LinearLayout childDetails = (LinearLayout) findViewById(R.id.child_details);
			// The container is cleared first so that a repeated call rebuilds the list instead of
			// appending duplicates.
			childDetails.removeAllViews();
			boolean foundGuns = !LocationDatabase.getInstance().getAllLookups(location.getId(), false).isEmpty();
			if (foundGuns) {
				childDetails.addView(createSectionHeader("Items contained in this location", 0));
				addContainedGuns(childDetails, location.getId(), 0, 0);
			}
			// Child locations start at a 3 px indent, and their guns at 15 px.
			List<String> foundIds = LocationDatabase.getInstance().getChildIdsRecursive(location.getId(), false);
			if (!foundIds.isEmpty()) {
				childDetails.addView(createSectionHeader("Locations contained in this location", 0));
				addChildLocations(foundIds, 3, 15);
				childDetails.addView(createSectionHeader(" ", 0));
			}
		} else {
			// For a new location there is nothing to load, so focus goes to the name field.
			findViewById(R.id.location_name).requestFocus();
		}
		refreshImages();
	}

	/**
	 * Adds a clickable row for each child id, followed by that child's guns. It then recurses into
	 * the child's own children with both indents 10 px deeper: 3/15, then 13/25, then 23/35.
	 */
	public final void addChildLocations(List<String> foundIds, int marginLeft, int gunMarginLeft) {
		LinearLayout childDetails = (LinearLayout) findViewById(R.id.child_details);
		for (String foundId : foundIds) {
			LocationItem targetLocation = LocationDatabase.getInstance().getLocation(foundId);
			View row = createLocationRow(targetLocation.getName(), marginLeft);
			row.setOnClickListener((v) -> {
				openLocationEditor(foundId, v);
			});

			childDetails.addView(row);
			addContainedGuns(childDetails, foundId, marginLeft, gunMarginLeft);
			List<String> children = LocationDatabase.getInstance().getChildIdsRecursive(foundId, false);
			if (!children.isEmpty()) {
				addChildLocations(children, marginLeft + 10, gunMarginLeft + 10);
			}
		}
	}

	public final void onParentChanged() {
		// Nothing to update when the parent selection changes
	}

	/**
	 * Walks up the parent chain from the chosen parent, using the stored records, and reports a
	 * cycle if the walk reaches this location's own id. For example, if stored B has parent A and
	 * A is being given parent B, the walk reads B, moves to A, matches A's id and returns true. A
	 * chain that ends at a missing location or a null parent returns false.
	 */
	public final boolean createsCycle(LocationItem location) {
		if (location == null || location.getId() == null || location.getParentId() == null ||
				location.getParentId().isEmpty()) {
			return false;
		}

		String targetId = location.getParentId();
		int depth = 500;
		// If 500 steps pass without the chain ending, it is treated as a cycle, which also covers
		// loops that never pass through this location.
		while (depth-- > 0) {
			LocationItem foundLocation = LocationDatabase.getInstance().getLocation(targetId);
			if (foundLocation != null && foundLocation.getId() != null && foundLocation.getId().equals(location.getId())) {
				return true;
			}
			if (foundLocation == null || foundLocation.getParentId() == null) {
				return false;
			}
			targetId = foundLocation.getParentId();
		}
		return true;
	}

	/**
	 * Uses the ID extra when present; if there is no extras bundle or no ID in it, a random UUID
	 * becomes the id of a new location.
	 */
	public final void loadLocationId() {
		if (getIntent().getExtras() != null) {
			setItemId((String) getIntent().getExtras().get(ID_EXTRA));
		}
		if (getItemId() == null) {
			setItemId(UUID.randomUUID().toString());
		}
	}

	@Override
	public void saveData() {
		// Starts from the stored record so that fields not edited on this screen are kept; an
		// unknown id gets a fresh item.
		LocationItem location = LocationDatabase.getInstance().getLocation(getItemId());
		if (location == null) {
			location = new LocationItem();
		}
		location.setId(getItemId());
		Spinner parent = (Spinner)findViewById(R.id.location_parent);
		// Position 0 yields DEFAULT_ENTRY, whose id is stored as the parent id.
		LocationItem parentItem = (LocationItem)parent.getSelectedItem();
		location.setParentId(parentItem.getId());
		location.setName(getTextById(R.id.location_name));
		location.setDescription(getTextById(R.id.location_description));
		location.setAddressLine1(getTextById(R.id.address_line_1));
		location.setAddressLine2(getTextById(R.id.address_line_2));
		location.setCity(getTextById(R.id.address_city));
		location.setState(getTextById(R.id.address_state));
		location.setCountry(getTextById(R.id.address_country));
		Number lat = getFloatById(R.id.address_latitude);
		Number lon = getFloatById(R.id.address_longitude);
		location.setLatitude(lat == null ? Float.NaN : lat.floatValue());
		location.setLongitude(lon == null ? Float.NaN : lon.floatValue());

		// shouldSaveLocation may rename the location and returns false to skip the save.
		if (shouldSaveLocation(location)) {
			LocationDatabase.getInstance().saveLocation(location);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a valid session, the method returns before any layout or data is loaded.
		if (!isSessionValid()) {
			return;
		}
		// The text-size style is applied before setContentView so the inflated views pick up its
		// font attributes.
		getTheme().applyStyle(SettingsStore.getTextSize(this).getStyleResId(), true);
		setContentView(R.layout.location_edit_view);
		Spinner parent = (Spinner)findViewById(R.id.location_parent);
		parent.setAdapter(new LocationAdapter());
		parent.setOnItemSelectedListener(new ParentSelectedListener());
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		// populateForm depends on the item id, so the id must be loaded before it runs.
		loadLocationId();
		addressDetails = findViewById(R.id.address_details);
		addressTitle = (TextView) findViewById(R.id.address_title);
		// Both detail sections start hidden; the toggle methods reveal them.
		addressDetails.setVisibility(View.GONE);
		latLongDetails = findViewById(R.id.latlong_details);
		latLongTitle = (TextView) findViewById(R.id.latlong_title);
		latLongDetails.setVisibility(View.GONE);
		populateForm();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.location, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			// Home finishes the activity but still passes the event on to the superclass.
			finish();
		} 
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_add_picture) {
			choosePhotoSource();
			return true;
		} else if (id == R.id.action_done) {
			// Done returns RESULT_OK with the launching intent and closes the screen.
			setResult(Activity.RESULT_OK, getIntent());
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			// For request code 3, a grant only logs; a denial or a cancelled request with empty
			// results shows the toast.
			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Log.d("GunSafe", "Doing nothing.");
				} else {
					Toast.makeText(this, "In order to insert location, you must authorize location permission.",
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Images are reloaded on resume only while the lock session has not expired.
		if (!AppLockManager.getInstance().isSessionExpired()) {
			refreshImages();
		}
		HelpDialogs.maybeShowEditHelp(this);
	}

	public final boolean shouldSaveLocation(LocationItem location) {
		boolean ret = true;
		String newName = null;
		if (location.getName().isEmpty() && location.getDescription().isEmpty()) {
			if (!location.getAddressLine1().isEmpty()) {
				newName = "Location at " + location.getAddressLine1();
			} else if (Float.isNaN(location.getLatitude()) || Float.isNaN(location.getLongitude())) {
				String[] imageIds = MediaManager.getInstance().getImageIds(getCategory(), getItemId());
				if (imageIds.length > 0) {
					newName = "Unnamed Location";
				} else {
					ret = false;
					Toast.makeText(this, "Not Saving location: All default entries.",
							Toast.LENGTH_LONG).show();
				}
			} else {
				newName = "Location at: " + location.getLatitude() + ", " + location.getLongitude();
			}
		}

		// The cycle check runs in every case and can veto a location that passed the naming rules.
		if (createsCycle(location)) {
			ret = false;
			Toast.makeText(this, "Unable to save. Choose a different 'Contained in' location.",
					Toast.LENGTH_LONG).show();
		}
		// The default name is applied to the item even when the save is refused.
		if (newName != null) {
			location.setName(newName);
		}
		return ret;
	}

	/**
	 * When the section is showing, this hides it with the keyboard and updates the title text. When
	 * it is hidden, it reveals the section and opens the keyboard.
	 */
	public void toggle_address_details(View v) {
		if (addressDetails.isShown()) {
			KeyboardUtil.hideKeyboard(this, addressDetails);
			// The collapsed title depends on whether any of the five address fields holds text.
			if (hasAddressDetails()) {
				addressTitle.setText(R.string.show_address_details);
			} else {
				addressTitle.setText(R.string.add_address_details);
			}
		} else {
			addressDetails.setVisibility(View.VISIBLE);
			KeyboardUtil.showKeyboard(this, addressDetails);
			addressTitle.setText(R.string.hide_address_details);
		}
	}

	/**
	 * Works like toggle_address_details for the latitude and longitude section; the collapsed
	 * title reflects whether either coordinate field holds text.
	 */
	public void toggle_lat_long_details(View v) {
		if (latLongDetails.isShown()) {
			KeyboardUtil.hideKeyboard(this, latLongDetails);
			if (hasLatLong()) {
				latLongTitle.setText(R.string.show_latlong_details);
			} else {
				latLongTitle.setText(R.string.add_latlong_details);
			}
		} else {
			latLongDetails.setVisibility(View.VISIBLE);
			KeyboardUtil.showKeyboard(this, latLongDetails);
			latLongTitle.setText(R.string.hide_latlong_details);
		}
	}

	/**
	 * Section views and their titles, looked up in onCreate and switched by the two toggle
	 * methods.
	 */
	public View addressDetails;
	public TextView addressTitle;
	public View latLongDetails;
	public TextView latLongTitle;
}
