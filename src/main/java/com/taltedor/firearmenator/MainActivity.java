/*
 * Runs the main screen of the safe. A navigation drawer lists every Section, and picking one
 * either swaps a cached list fragment, created on first use, into the content frame and updates
 * the title and icon, or, for Preferences and DatabaseUtilities, starts a separate activity. The
 * current section and a stack of earlier sections are shared state: onPause pushes the section
 * being left, onPostResume pops it back, and onBackPressed walks the stack before asking whether
 * to lock. The options menu is rebuilt per section in onPrepareOptionsMenu and routes actions to
 * editor activities, CSV and PDF export, sort dialogs and locking. Launch intent extras and the
 * continue-where-left-off setting decide what opens first, and onActivityResult dispatches
 * returned picker and scanner results by request code.
 */
package com.taltedor.firearmenator;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;

import com.google.zxing.integration.android.IntentIntegrator;
import com.taltedor.firearmenator.free.R;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import unnamed.AmmoDialogs;
import unnamed.AppLockManager;
import unnamed.AppSetup;
import unnamed.BackupUtils;
import unnamed.CsvExporter;
import unnamed.CsvImporter;
import unnamed.DatabaseHelper;
import unnamed.DatabaseImporter;
import unnamed.DeletableList;
import unnamed.DeleteAllHelper;
import unnamed.FingerprintUtils;
import unnamed.GunColumn;
import unnamed.GunPrinter;
import unnamed.GunRepository;
import unnamed.HelpDialogs;
import unnamed.InformationFragment;
import unnamed.LibraryInitializer;
import unnamed.OrderOption;
import unnamed.PasswordUtils;
import unnamed.RateAppDialog;
import unnamed.SettingsStore;
import unnamed.SortableList;
import unnamed.StartupDialogs;
import unnamed.StartupTasks;
import unnamed.StateChooser;
import unnamed.UtilitiesFragment;

public class MainActivity extends AbstractFragmentActivity {
	public ListView drawerList;
	public DrawerLayout drawerLayout;
	public ActionBarDrawerToggle drawerToggle;
	public CharSequence appTitle;
	public CharSequence currentTitle;
	/**
	 * Set as a side effect of getSectionTitle and null until a section is shown; most menu and
	 * action logic branches on it.
	 */
	public Section currentSection;
	// history of visited sections, used as a stack
	public final ArrayDeque<Section> sectionHistory = new ArrayDeque<Section>();
	/**
	 * Each section fragment is created on first request in getFragmentFor and reused afterwards,
	 * so the same instance comes back each time its section is shown.
	 */
	public RangeSessionListFragment rangeSessionFragment = null;
	public AccessoryListFragment accessoryFragment = null;
	public AmmoListFragment ammoFragment = null;
	public GunListFragment gunFragment = null;
	public InformationFragment informationFragment = null;
	public PermitListFragment permitFragment = null;
	/**
	 * EnumSet.allOf iterates in declaration order, so an index in this list equals the section's
	 * ordinal; drawer rows, click positions and setItemChecked all rely on that match.
	 */
	public final static List<MainActivity.Section> sections = new ArrayList<MainActivity.Section>(EnumSet.allOf(MainActivity.Section.class));
	public UtilitiesFragment cachedFragment = null;
	public LocationListFragment locationFragment = null;

	public Section getCurrentSection() {
		return currentSection;
	}

	/**
	 * Returns the cached fragment for a section, or null if the section has none
	 */
	public Fragment getFragmentFor(Section section) {
		// Stays null for DatabaseUtilities, Preferences and a null section, which showSection
		// treats as having no content fragment.
		Fragment ret = null;
		if (section == Section.Gun) {
			if (gunFragment == null)
				gunFragment = new GunListFragment();
			ret = gunFragment;
		} else if (section == Section.Ammunition) {
			// ammoFragment is assigned before setShowFilterSummary runs; that method reads
			// ammoFragment and would call back into getFragmentFor if it were still null.
			if (ammoFragment == null)
				ammoFragment = new AmmoListFragment();
			// make sure our summary is showing correctly
			final boolean showSummary = SettingsStore.isShowAmmoFilter(this);
			this.setShowFilterSummary(showSummary);
			ret = ammoFragment;
		} else if (section == Section.RangeSession) {
			if (rangeSessionFragment == null)
				rangeSessionFragment = new RangeSessionListFragment();
			ret = rangeSessionFragment;
		} else if (section == Section.Information) {

			if (informationFragment == null)
				informationFragment = new InformationFragment();

			ret = informationFragment;
		} else if (section == Section.Permit) {

			if (permitFragment == null)
				permitFragment = new PermitListFragment();

			ret = permitFragment;
		} else if (section == Section.Accessory) {
			if (accessoryFragment == null)
				accessoryFragment = new AccessoryListFragment();
			ret = accessoryFragment;
		} else if (section == Section.Location) {
			if (locationFragment == null)
				locationFragment = new LocationListFragment();
			ret = locationFragment;
		} else if (section == Section.DatabaseUtilities || section == Section.Preferences)
			Log.d("GunSafe", "Not implemented");

		return ret;
	}

	public int getSectionIcon(Section section) {
		// A null section falls back to the app icon, which is what the drawer-closed handler shows
		// before any section has been picked.
		int iconId = R.drawable.ic_gunsafe;

		if (section != null) {

			switch (section) {
			case Gun:
				iconId = R.drawable.ic_gun;
				break;
			case Ammunition:
				iconId = R.drawable.ic_ammo;
				break;
			case RangeSession:
				iconId = R.drawable.ic_target;
				break;
			case Permit:
				iconId = R.drawable.ic_permit;
				break;
			case Accessory:
				iconId = R.drawable.ic_gunsafe;
				break;
			case Information:
				iconId = R.drawable.ic_information;
				break;
			case DatabaseUtilities:
				iconId = R.drawable.ic_action_save_white;
				break;
			case Preferences:
				iconId = android.R.drawable.ic_menu_preferences;
				break;
			case Location:
				iconId = android.R.drawable.ic_dialog_dialer;
				break;
			}
		}

		return iconId;
	}

	/**
	 * When we navigate to different activities this is the title we see
	 */
	public CharSequence getSectionTitle(Section section) {
		// also records the section as the current one
		currentSection = section;

		// A null section leaves currentSection null and yields the literal Guns; Location,
		// DatabaseUtilities and Preferences return literal text instead of a string resource.
		CharSequence title = "Guns";

		if (section != null) {
			int strId = R.string.title_guns;

			switch (section) {
			case Gun:
				strId = R.string.title_guns;
				break;
			case Ammunition:
				strId = R.string.title_ammo;
				break;
			case RangeSession:
				strId = R.string.title_range;
				break;
			case Permit:
				strId = R.string.title_permit;
				break;
			case Accessory:
				strId = R.string.title_accessory;
				break;
			case Information:
				strId = R.string.title_information;
				break;
			case Location:
				return "Locations";
			case DatabaseUtilities:
				return "Backup Data";
			case Preferences:
				return "Preferences";
			}

			title = this.getString(strId);
		}

		return title;
	}

	private static final int DATABASE_UTILS_BACKUP = 1234;

	// Position in this list corresponds to position in the menu
	public enum Section {
		/**
		 * Adding or reordering constants changes drawer positions and the row checked by ordinal
		 * in showSection.
		 */
		Gun, Ammunition, RangeSession, Permit, Accessory, Location, DatabaseUtilities, Preferences, Information
	}
	
	// The click listener for ListView in the navigation drawer
	public class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// position indexes the shared sections list, which has the same order in which
			// onCreate added the drawer items.
			MainActivity.navigateTo(MainActivity.this, getSections().get(position));
		}
	}

	/**
	 * When a navigation drawer item is clicked, swap over to the target
	 */
	public static void navigateTo(MainActivity activity, MainActivity.Section section) {
		// Goes through selectSection, so a drawer click records the section being left in the
		// history.
		activity.selectSection(section);
	}

	/**
	 * Simple class representing a navigation item
	 */
	public static class DrawerItem {
		public String label;
		public int iconRes;

		public DrawerItem(int iconRes, String label) {
			this.iconRes = iconRes;
			this.label = label;
		}

		public String getLabel() {
			return label;
		}

		public int getIcon() {
			return iconRes;
		}
	}

	/**
	 * Since we have a non-trivial item set/layout for our navigation drawer, let's write our own
	 */
	public class DrawerAdapter extends ArrayAdapter<DrawerItem> {
		public final Context context;

		public DrawerAdapter(Context context, int resource, List<DrawerItem> objects) {
			super(context, resource, objects);
			this.context = context;
		}

		public class ViewHolder {
			public TextView label;
			public ImageView icon;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;

			DrawerItem item = getItem(position);

			// getItem can return null; a placeholder row with the app icon and label is shown
			// instead.
			if (item == null)
				item = new DrawerItem(R.drawable.ic_gunsafe, "Gun Safe");

			ViewHolder holder;

			// Rows are inflated once and their child views cached in a ViewHolder tag, so recycled
			// rows skip the findViewById lookups.
			if (rowView == null) {
				rowView = View.inflate(MainActivity.this, R.layout.drawer_list_item_with_image, null);

				holder = new ViewHolder();
				holder.label = (TextView) rowView.findViewById(R.id.text1);
				holder.icon = (ImageView) rowView.findViewById(R.id.drawer_item_icon);
				rowView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.label.setText(item.getLabel());
			holder.icon.setImageResource(item.getIcon());
			return rowView;

		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The text-size style is applied to the theme before setContentView so the inflated views
		// use it; onResume, onConfigurationChanged and the preferences result apply it again.
		getTheme().applyStyle(SettingsStore.getTextSize(this).getStyleResId(), true);
		setContentView(R.layout.main_drawer);
		final List<DrawerItem> items = new ArrayList<DrawerItem>();

		// getSectionTitle records each section as current while labels are built, so after this
		// loop currentSection holds the last section.
		for (Section item : getSections()) {
			items.add(new DrawerItem(getSectionIcon(item), getSectionTitle(item).toString()));
		}

		// Cleared so that no section counts as active until one is chosen through the drawer, the
		// intent extras, the start action or the history.
		currentSection = null;

		drawerList = (ListView) findViewById(R.id.left_drawer);

		final ArrayAdapter<DrawerItem> drawerAdapter = new DrawerAdapter(this, R.layout.drawer_list_item_with_image, items);

		drawerList.setAdapter(drawerAdapter);

		// Set the list's click listener
		drawerList.setOnItemClickListener(new DrawerItemClickListener());

		appTitle = currentTitle = getTitle();
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// set a custom shadow that overlays the main content when the drawer
		// opens
		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

		// Opening the drawer shows the app title and icon, closing restores the section's title
		// and icon; both rebuild the menu so onPrepareOptionsMenu can hide the new-item action
		// while the drawer is open.
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close) {
			@Override
			public void onDrawerOpened(View drawerView) {
				ActionBar actionbar = getActionBar();
				if (actionbar != null) {
					actionbar.setTitle(appTitle);
					actionbar.setIcon(R.drawable.ic_gunsafe);
				}
				invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				ActionBar actionbar = getActionBar();
				if (actionbar != null) {
					actionbar.setTitle(currentTitle);
					actionbar.setIcon(getSectionIcon(currentSection));
				}
				invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
				HelpDialogs.showDrawerHelp(MainActivity.this);
			}

			@Override
			public void onConfigurationChanged(Configuration newConfig) {
				super.onConfigurationChanged(newConfig);
				invalidateOptionsMenu();
			}
		};
		drawerLayout.addDrawerListener(drawerToggle);

		ActionBar actionbar = getActionBar();
		if (actionbar != null) {
			actionbar.setDisplayHomeAsUpEnabled(true);
			getActionBar().setHomeButtonEnabled(true);
		}

		// The drawer starts open, so the section list is the first thing seen while currentSection
		// is still null.
		drawerLayout.openDrawer(drawerList);

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Any exception from the rating prompt is logged and not rethrown, so the rest of
				// onCreate still runs.
				try {
					RateAppDialog.show(MainActivity.this);
				} catch (Exception e) {
					Log.e("GunSafe", "Rate Free Failed. DB not initialized yet.", e);
				}
			}
		});

		StartupTasks.run(this);

		// The startup dialogs come in two variants, chosen by whether help should be shown.
		if (!HelpDialogs.shouldShowHelp(this)) {
			StartupDialogs.showWithoutHelp(this);
		} else {
			StartupDialogs.showWithHelp(this);
		}
		AppSetup.init(this);
		BackupUtils.scheduleReminder(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		getTheme().applyStyle(SettingsStore.getTextSize(this).getStyleResId(), true);

		// Preferences can cause the action menu to change requiring an update here
		invalidateOptionsMenu();

		// Determine if we are coming in with an extra and if not then don't worry
		handleIntentExtras();
	}

	@Override
	public void onPause() {
		// Remembers the section being left so onPostResume can restore it, using the same filters
		// as showSection: nothing is pushed for null, Preferences, DatabaseUtilities or a section
		// already on top.
		Section section = getCurrentSection();

		if (null != section && !Section.Preferences.equals(section) && !Section.DatabaseUtilities.equals(section) &&
				(sectionHistory.isEmpty() || !section.equals(sectionHistory.peek())))
			sectionHistory.push(section);

		super.onPause();
	}

	@Override
	public void onPostResume() {
		super.onPostResume();

		// Pops the section saved by onPause and selects it again; because it equals
		// currentSection, selectSection does not push it back. Example: pausing on Ammunition
		// pushes Ammunition, and resuming pops and reselects it, leaving the stack as it was
		// before the pause.
		navigateBack();
	}

	/**
	 * Handle extras passed in the launching intent
	 */
	public final void handleIntentExtras() {
		// Each extra is removed once handled because onResume calls this on every return to the
		// activity; otherwise fingerprint enabling or the jump to an editor would repeat.
		if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("ENABLE_FINGERPRINT") &&
				"ENABLE_FINGERPRINT".equalsIgnoreCase(getIntent().getExtras().getString("ENABLE_FINGERPRINT"))) {
			FingerprintUtils.enableFingerprint(this);
			SettingsStore.setFingerprintLogin(this, true);

			getIntent().removeExtra("ENABLE_FINGERPRINT");
		}

		if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("GO_TO_ACTIVITY")) {
			// The permit list is selected first so that leaving the editor shows it, then the
			// editor opens for the given ID under request code 7, the same code used for new
			// permits.
			if ("PERMIT".equalsIgnoreCase(getIntent().getExtras().getString("GO_TO_ACTIVITY"))) {
				selectSection(Section.Permit);
				Intent intent = new Intent(this, PermitEditActivity.class);
				intent.putExtra("ID", getIntent().getExtras().getString("ID"));
				intent.putExtra("GO_TO_ACTIVITY", "PERMIT");
				// only handle this once
				getIntent().removeExtra("GO_TO_ACTIVITY");
				startActivityForResult(intent, 7);
			} else if ("DATABASE_EXPORT".equalsIgnoreCase(getIntent().getExtras().getString("GO_TO_ACTIVITY"))) {
				Intent intent = new Intent(this, UtilityActivity.class);
				// only handle this once
				getIntent().removeExtra("GO_TO_ACTIVITY");
				startActivity(intent);
			}
		} else if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("FIRST_TIME_MARKER")) {
			// Do NOT do this again.
			getIntent().removeExtra("FIRST_TIME_MARKER");
			// The start action runs only for an intent carrying FIRST_TIME_MARKER and no
			// GO_TO_ACTIVITY extra.
			handleStartAction();
		}
	}

	/**
	 * Execute the start action. This is a quick launch for continue where you left off, ignored if not set
	 */
	public final void handleStartAction() {
		// Gun is used when the setting is off or the category has no case below. List categories
		// only choose the section selected at the end; item categories select the owning list,
		// open its editor with the saved continue value as ID and return early.
		Section section = Section.Gun;

		if (SettingsStore.isContinueWhereLeftOff(this)) {
			SettingsStore.ContinueCategory category = SettingsStore.getContinueCategory(this);

			Intent intent;

			switch (category) {
			// Utilities and Preferences have no fragment, so their activities open over the gun
			// list.
			case DatabaseUtilities:
				selectSection(Section.Gun);
				intent = new Intent(this, UtilityActivity.class);
				startActivity(intent);
				return;
			case PermitList:
				section = Section.Permit;
				break;
			case AmmoList:
				section = Section.Ammunition;
				break;
			case GunItem:
				selectSection(Section.Gun);
				intent = new Intent(this, NewEditGunActivity.class);
				intent.putExtra("ID", SettingsStore.getContinueValue(this));
				startActivityForResult(intent, 2);
				return;
			case PermitItem:
				selectSection(Section.Permit);
				intent = new Intent(this, PermitEditActivity.class);
				intent.putExtra("ID", SettingsStore.getContinueValue(this));
				intent.putExtra("GO_TO_ACTIVITY", "PERMIT");
				startActivityForResult(intent, 7);
				return;
			case AmmoItem:
				selectSection(Section.Ammunition);
				intent = new Intent(this, NewEditAmmoActivity.class);
				intent.putExtra("ID", SettingsStore.getContinueValue(this));
				startActivityForResult(intent, 3);
				return;
			case RangeList:
				selectSection(Section.RangeSession);
				section = Section.RangeSession;
				break;
			case LocationList:
				section = Section.Location;
				break;
			case RangeItem:
				selectSection(Section.RangeSession);
				intent = new Intent(this, NewEditRangeSessionActivity.class);
				intent.putExtra("ID", SettingsStore.getContinueValue(this));
				startActivityForResult(intent, 6);
				return;
			case InfoPage:
				section = Section.Information;
				break;
			case Preferences:
				selectSection(Section.Gun);
				intent = new Intent(this, PrefActivity.class);
				startActivityForResult(intent, 4000);
				return;
			case AccessoryItem:
				selectSection(Section.Accessory);
				intent = new Intent(this, NewEditAccessoryActivity.class);
				intent.putExtra("ID", SettingsStore.getContinueValue(this));
				startActivityForResult(intent, 234);
				return;
			case AccessoryList:
				section = Section.Accessory;
				break;
			case LocationItem:
				selectSection(Section.Location);
				intent = new Intent(this, LocationEditActivity.class);
				intent.putExtra("ID", SettingsStore.getContinueValue(this));
				startActivityForResult(intent, 8);
				return;
			default:
				break;
			}
		}

		selectSection(section);
	}

	/**
	 * Position of the column in the spinner list (0 is the blank entry, so found items start at 1)
	 */
	public final int indexOfItem(List<GunColumn> list, GunColumn column) {
		// Counts before comparing, so the first element yields 1, and matching is by reference.
		// Example: for [A, B, C] and B the result is 2, the spinner row holding B's title after
		// the blank row; a column not in the list gives 0, the blank row.
		int index = 0;
		for (Object item : list) {
			index++;
			if (column == item)
				return index;
		}
		return 0;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public void setTitle(CharSequence title) {
		// The title is kept so the drawer-closed handler can restore it after the open drawer
		// showed the app title.
		currentTitle = title;

		ActionBar actionbar = getActionBar();

		if (actionbar != null) {
			actionbar.setTitle(currentTitle);
		}
	}

	/**
	 * When back is clicked or jumped to we do this here
	 */
	public final void navigateBack() {
		// Does nothing when the history is empty.
		if (!sectionHistory.isEmpty())
			selectSection(sectionHistory.pop());
	}

	/**
	 * Do a section select, with a push to the history
	 */
	public final void selectSection(Section section) {
		showSection(section, true);
	}

	/**
	 * Select a section, optionally pushing the previous one to the history
	 */
	public final void showSection(Section section, boolean addBackHistory) {

		Section lastSection = getCurrentSection();

		// The section being left is pushed only when it differs from the target, is not null, is
		// not Preferences or DatabaseUtilities, and is not already on top. Example: Gun, then
		// Ammunition, then Permit pushes Gun and then Ammunition; a back press pops Ammunition and
		// shows it without pushing Permit.
		if (addBackHistory && !section.equals(lastSection) &&
				null != lastSection && !Section.Preferences.equals(lastSection) && !Section.DatabaseUtilities.equals(lastSection) &&
				(sectionHistory.isEmpty() || !lastSection.equals(sectionHistory.peek())))
			sectionHistory.push(lastSection);

		Fragment fragment = getFragmentFor(section);
		if (fragment == null)
			currentSection = lastSection;

		FragmentManager fragmentManager = getSupportFragmentManager();

		// Sections without a fragment make no transaction, so the content frame keeps showing the
		// previous fragment; each replacement goes on the fragment back stack under the section's
		// name.
		if (fragment != null)
			fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(section.name()).commit();

		// Highlight the selected item and update the title
		drawerList.setItemChecked(section.ordinal(), true);
		// getSectionTitle also sets currentSection to the target, so later code and the next menu
		// rebuild see the new section.
		setTitle(getSectionTitle(section));

		ActionBar actionbar = getActionBar();
		if (actionbar != null) {
			actionbar.setIcon(getSectionIcon(section));
		}
		drawerLayout.closeDrawer(drawerList);

		// Preferences comes back under request code 4000, whose result reapplies the text size;
		// the utilities screen is started without a result.
		if (section == Section.DatabaseUtilities) {
			startActivity(new Intent(this, UtilityActivity.class));
		} else if (section == Section.Preferences) {
			startActivityForResult(new Intent(this, PrefActivity.class), 4000);
		}
	}

	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {

		if (item == null)
			return false;

		// The drawer toggle handles the home button before any menu action is checked.
		if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		int id = item.getItemId();
		if (id == R.id.action_show_ammo_counts) {
			startActivity(new Intent(this, AmmoCountChartsActivity.class));
			return true;
		}
		if (id == R.id.menu_about) { // click of ABOUT button.
			startActivity(new Intent(this, AboutActivity.class));
			return true;
		} else if (id == R.id.action_new) {
			// Each editor opens with an empty CHARACTER extra; for Information or no section
			// nothing starts, but the click is still reported as handled.
			if (currentSection == Section.Gun) {
				Intent newAddGunIntent = new Intent(this, NewEditGunActivity.class);
				newAddGunIntent.putExtra("CHARACTER", "");
				startActivityForResult(newAddGunIntent, 2);
			} else if (currentSection == Section.Ammunition) {
				Intent newAddAmmoIntent = new Intent(this, NewEditAmmoActivity.class);
				newAddAmmoIntent.putExtra("CHARACTER", "");
				startActivityForResult(newAddAmmoIntent, 3);
			} else if (currentSection == Section.RangeSession) {
				Intent newRangeSessionIntent = new Intent(this, NewEditRangeSessionActivity.class);
				newRangeSessionIntent.putExtra("CHARACTER", "");
				startActivityForResult(newRangeSessionIntent, 6);
			} else if (currentSection == Section.Permit) {
				Intent newPermitIntent = new Intent(this, PermitEditActivity.class);
				newPermitIntent.putExtra("CHARACTER", "");
				startActivityForResult(newPermitIntent, 7);
			} else if (currentSection == Section.Accessory) {
				Intent newAccessoryIntent = new Intent(this, NewEditAccessoryActivity.class);
				newAccessoryIntent.putExtra("CHARACTER", "");
				// The accessory editor also receives the accessory type currently shown by the
				// accessory list.
				newAccessoryIntent.putExtra("ACCESSORY_TYPE", accessoryFragment.getAccessoryType());
				startActivityForResult(newAccessoryIntent, 2);
			} else if (currentSection == Section.Location) {
				Intent newLocationIntent = new Intent(this, LocationEditActivity.class);
				newLocationIntent.putExtra("CHARACTER", "");
				startActivityForResult(newLocationIntent, 8);
			}
			return true;
		} else if (id == R.id.action_delete_all_items) {
			// Only lists that implement DeletableList get the confirmation; for other sections the
			// action does nothing.
			Fragment currFragment = getFragmentFor(currentSection);
			if (currFragment instanceof DeletableList) {
				DeleteAllHelper.confirmDeleteAll(this, (DeletableList) currFragment);
			}
			return true;
		} else if (id == R.id.action_lock) {
			lockSafe();
			return true;
		} else if (id == R.id.action_export_csv) {
			// 9000 is the request code under which onActivityResult writes the export to the Uri
			// that comes back.
			CsvExporter.exportCsvWithWarning(this, currentSection, 9000);
			return true;
		} else if (id == R.id.action_create_pdf) {
			// The PDF covers the gun IDs fetched in database order; a null or empty list shows a
			// toast instead.
			List<String> rows = GunRepository.getInstance().getIds(GunRepository.SortOrder.DB_ORDER, true, false);

			if (rows != null && rows.size() > 0)
				GunPrinter.printGuns(this, rows);
			else
				Toast.makeText(this, "Cannot export to PDF until you have entered items.", Toast.LENGTH_LONG).show();
			return true;
		} else if (id == R.id.action_import_csv) {
			// In test mode the same picker is started through requestCsvImport; either way the
			// chosen file comes back under request code 8000.
			if (AppLockManager.isTestMode()) {
				requestCsvImport();
			} else {
				Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("*/*");
				startActivityForResult(intent, 8000);
			}
			return true;
		} else if (id == R.id.action_sort) {
			// The item stays disabled while the sort dialog is open so a second dialog cannot be
			// opened; the dialog's dismiss listener enables it again.
			item.setEnabled(false);

			sortPage(item);
			return true;
		} else if (id == R.id.action_hide_sold_guns) {
			// Checkable menu items are toggled by hand here, since the framework does not flip
			// their check state on click.
			item.setChecked(!item.isChecked());
			this.setHideSoldGuns(item.isChecked());
			return true;
		}
		else if (id == R.id.action_show_filter_summary) {
			item.setChecked(!item.isChecked());
			this.setShowFilterSummary(item.isChecked());
			return true;
		}
		else if (id == R.id.action_scan_ammo) {
			AmmoDialogs.showExternalScanWarning(this);
			return true;
		} else if (id == R.id.action_choose_state_to_view) {
			StateChooser.show(this);
			return true;
		} else if (id == R.id.menu_help) {
			HelpDialogs.showHelpForScreen(this, currentSection);
			return true;
		} else if (id == R.id.action_change_password) {
			PasswordUtils.showChangePasswordDialog(this);
			return true;
		}

		return false;
	}

	/**
	 * Starts the CSV import of the current section: the file is chosen in the document picker,
	 * whose result (8000) onActivityResult imports.
	 */
	public void requestCsvImport() {
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("*/*");
		startActivityForResult(intent, 8000);
	}

	public void sortPage(android.view.MenuItem item) {
		// Builds a single-choice dialog from the list's order options, with the reverse box from
		// reverse_view preset from the list; picking an option applies it together with the box's
		// current state and closes the dialog.
		Fragment currFragment = getFragmentFor(currentSection);
		if (currFragment instanceof SortableList) {
			final SortableList sortableList = (SortableList) currFragment;
			final List<OrderOption> options = sortableList.getOrderOptions();

			CharSequence[] radioMenuOptions = buildLabels(sortableList, options);

			final View layout = View.inflate(MainActivity.this, R.layout.reverse_view, null);
			final CheckBox reverse = (CheckBox) layout.findViewById(R.id.reverse_box);
			final Button customBtn = (Button) layout.findViewById(R.id.custom_button);

			// Set based on last settings
			reverse.setChecked(sortableList.isReversed());

			// with a custom sort active no single option is highlighted
			boolean showCustom = SettingsStore.isCustomEnabled(this, sortableList.getSortKey());
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle(R.string.sort_by_dialog_title);
			builder.setView(layout);
			// With a custom sort enabled no radio is checked (-1); otherwise the current order's
			// index is checked, or none if indexOf returns -1.
			builder.setSingleChoiceItems(radioMenuOptions, !showCustom ? options.indexOf(sortableList.getCurrentOrder()) : -1, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					applySortChoice(sortableList, options, reverse, dialog, which);
				}

			});
			AlertDialog dialog = builder.create();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog2) {
					MainActivity.reenableMenuItem(item, dialog2);
				}
			});
			dialog.show();
			// Wired after show(): the custom button dismisses this dialog, which re-enables the
			// menu item, then opens the column sort dialog; it is hidden for lists without custom
			// sorting.
			customBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onSortDialogButton(dialog, v);
				}
			});
			customBtn.setVisibility(sortableList.supportsCustomSort() ? View.VISIBLE : View.GONE);
		}
	}

	public final CharSequence[] buildLabels(SortableList sortableList, List<? extends OrderOption> options) {
		// Labels keep the options' order, so the dialog's which index selects options.get(which).
		CharSequence[] ret = new CharSequence[options.size()];

		for (int index = 0; index < options.size(); ++index) {
			ret[index] = getString(sortableList.getOrderLabel(options.get(index)));
		}

		return ret;
	}

	public static void applySortChoice(SortableList sortableList, List options, CheckBox reverse, DialogInterface dialog, int which) {
		// The reverse box is read when an option is clicked, so ticking it before choosing affects
		// the applied order.
		sortableList.applyOrder((OrderOption) options.get(which), reverse.isChecked());
		dialog.dismiss();
	}

	private void onSortDialogButton(final AlertDialog dialog, View view) {
		// Open custom view.
		dialog.dismiss();
		showSortDialog();
	}

	public static void reenableMenuItem(android.view.MenuItem item, DialogInterface dialog2) {
		item.setEnabled(true);
	}

	private void addSortMenuLongClick() {
		// Can be called from a menu rebuild while the activity is finishing or destroyed; no
		// listener is attached then.
		if (isFinishing() || this.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
			Log.i("GunSafe", "do not add custom sort to menu, activity finishing");
			return;
		}

		// When no view with the sort item's ID is found, no long-press listener is added.
		final View sortView = findViewById(R.id.action_sort);

		if (sortView != null) {
			sortView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					return onSortLongClick(v);
				}
			});
		}
	}

	private boolean onSortLongClick(View v) {
		// only show the advanced sort if this page can be custom sorted
		Fragment fragment = getFragmentFor(currentSection);
		// Returning false leaves the long press unhandled for lists without custom sort.
		if(fragment instanceof SortableList && ((SortableList)fragment).supportsCustomSort()) {
			showSortDialog();
			return true;
		}

		return false;
	}

	public void showSortDialog() {
		Fragment currFragment = getFragmentFor(currentSection);
		if (currFragment instanceof SortableList) {
			// Four sort levels, each a column spinner paired with the reverse checkbox at the same
			// index.
			final Spinner[] columnSpinner = new Spinner[4];
			final ArrayAdapter<CharSequence>[] columnAdapter = new ArrayAdapter[columnSpinner.length];
			final CheckBox[] reverseList = new CheckBox[columnSpinner.length];

			// create the advanced version

			DisplayMetrics metrics = getResources().getDisplayMetrics();

			// width in density independent pixels
			float width = metrics.widthPixels / metrics.density;

			// Example: 1080 px wide at density 3.0 is 360 dp, so the short label Rev is used; only
			// above 450 dp is the full word shown.
			String reversedText = width > 450 ? "Reversed" : "Rev";

			for (int index = 0; index < columnSpinner.length; ++index) {
				columnSpinner[index] = new Spinner(this);
				columnSpinner[index].setContentDescription("Sort By Dropdown: " + index);

				columnAdapter[index] =
						new ArrayAdapter<CharSequence>(this, android.R.layout.simple_list_item_1);
				columnSpinner[index].setAdapter(columnAdapter[index]);

				reverseList[index] = new CheckBox(this);
				reverseList[index].setText(reversedText);
				// 48 dp converted to pixels, for example 144 px at density 3.0.
				reverseList[index].setMinHeight((int) (metrics.density * 48));
				reverseList[index].setContentDescription("Reverse Checkbox number: " + index);
			}

			SortableList currSortableList = ((SortableList) currFragment);
			final List<GunColumn> columns = currSortableList.getColumns();
			// Label 0 is a blank entry, so spinner position p stands for columns.get(p - 1).
			final CharSequence[] columnChar = buildSortLabels(columns);

			// create the checkbox
			final View layout = View.inflate(MainActivity.this, R.layout.reverse_view, null);
			final CheckBox reverse = (CheckBox) layout.findViewById(R.id.reverse_box);
			reverse.setChecked(currSortableList.isReversed());

			final LinearLayout wholeLayout = new LinearLayout(this);
			wholeLayout.setOrientation(LinearLayout.VERTICAL);

			for (int index = 0; index < columnSpinner.length; ++index)
				columnAdapter[index].addAll(columnChar);

			// restore from the setting store
			ItemListFragment currSortableListFragment = (ItemListFragment) currFragment;
			List<GunColumn> loadedSort = SettingsStore.getCustomSortOrder(this, currSortableListFragment.getListKey());
			List<Boolean> reverses = SettingsStore.getSortReversedList(this, currSortableListFragment.getListKey());

			// Restores at most four saved levels; missing reverse flags default to unchecked, and
			// spinners beyond the saved count stay on the blank entry.
			for (int count = 0; count < loadedSort.size() && count < columnSpinner.length; ++count) {
				columnSpinner[count].setSelection(indexOfItem(columns, loadedSort.get(count)));
				reverseList[count].setChecked(reverses.size() > count ? reverses.get(count) : false);
			}

			for (int index = 0; index < columnSpinner.length; ++index) {
				LinearLayout layoutRev = new LinearLayout(this);
				layoutRev.addView(columnSpinner[index]);
				layoutRev.addView(reverseList[index]);
				wholeLayout.addView(layoutRev);
			}

			final AlertDialog.Builder builder = new AlertDialog.Builder(this);

			// Only the Sort button applies the selection; closing the dialog any other way leaves
			// the list's order unchanged.
			builder.setPositiveButton(R.string.action_sort, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					applySortSelection(columnSpinner, columns, reverseList, currSortableList, dialog, which);
				}
			});

			builder.setTitle(R.string.sort_by_dialog_title);
			builder.setView(wholeLayout);
			builder.create().show();
		}
	}

	public final CharSequence[] buildSortLabels(final List<GunColumn> columns) {
		// One slot longer than columns: slot 0 holds a blank entry meaning no column at this
		// level. Example: columns [A, B] give [blank, title of A, title of B].
		final CharSequence[] columnChar = new CharSequence[columns.size() + 1];
		columnChar[0] = " ";
		for (int index = 0; index < columns.size(); ++index)
			columnChar[index + 1] = getString(columns.get(index).getTitleRes());
		return columnChar;
	}

	public static void applySortSelection(Spinner[] columnSpinner, List<GunColumn> columns, CheckBox[] reverseList, SortableList currSortableList, DialogInterface dialog, int which) {
		List<GunColumn> applyColumns = new ArrayList<GunColumn>(4);
		List<Boolean> reverses = new ArrayList<Boolean>(4);

		// Blank spinners are skipped, and a reverse flag is kept only alongside a chosen column,
		// so both lists stay the same length. Example: positions [2, 0, 1, 0] with boxes [on, off,
		// off, on] over columns [A, B, C] give columns [B, A] and reverses [true, false].
		for (int index = 0; index < columnSpinner.length; ++index) {
			if (columnSpinner[index].getSelectedItemPosition() > 0) {
				// position zero is the blank entry
				applyColumns.add(columns.get(columnSpinner[index].getSelectedItemPosition() - 1));
				reverses.add(reverseList[index].isChecked());
			}
		}

		currSortableList.applyCustomSort(applyColumns, reverses);
		dialog.dismiss();
	}

	public final void setShowFilterSummary(final boolean value) {
		// Does nothing outside the ammunition section. If the fragment does not exist yet,
		// getFragmentFor creates it and assigns ammoFragment before calling back here, so that
		// nested call takes the else branch.
		if (currentSection == Section.Ammunition) {
			if (ammoFragment == null)
				((AmmoListFragment) getFragmentFor(currentSection)).applySummaryVisibility(value);
			else
				ammoFragment.applySummaryVisibility(value);
		}
	}

	public void setHideSoldGuns(boolean hide) {
		if (currentSection == Section.Gun) {
			// The cast holds because getFragmentFor(Gun) returns the GunListFragment.
			GunListFragment frag = (GunListFragment) getFragmentFor(currentSection);
			frag.setGraySoldItems(hide);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(android.view.Menu menu) {
		// If the nav drawer is open, hide the new item
		boolean drawerOpen = drawerLayout.isDrawerOpen(drawerList);

		MenuItem actionNew = menu.findItem(R.id.action_new);
		actionNew.setVisible(!drawerOpen && Section.Information != currentSection);

		MenuItem actionCSV = menu.findItem(R.id.action_export_csv);
		actionCSV.setVisible(Section.Information != currentSection && Section.Location != currentSection);

		MenuItem actionPDF = menu.findItem(R.id.action_create_pdf);
		actionPDF.setVisible(Section.Gun == currentSection);

		MenuItem hideSoldGuns = menu.findItem(R.id.action_hide_sold_guns);
		hideSoldGuns.setVisible(Section.Gun == currentSection);

		MenuItem importItems = menu.findItem(R.id.action_import_csv);
		importItems.setVisible(Section.Gun == currentSection || Section.Ammunition == currentSection);

		if (Section.Gun == currentSection) {
			hideSoldGuns.setChecked(SettingsStore.isHideSoldGuns(this));
		}

		MenuItem sortItem = menu.findItem(R.id.action_sort);

		// With no section yet, the fragment lookup is skipped and the sort item is hidden.
		Fragment currFragment = currentSection == null ? null : getFragmentFor(currentSection);
		sortItem.setVisible(currFragment instanceof SortableList);

		MenuItem ammoCounts = menu.findItem(R.id.action_show_ammo_counts);
		ammoCounts.setVisible(Section.Ammunition == currentSection);
		final MenuItem actionScanAmmo = menu.findItem(R.id.action_scan_ammo);
		actionScanAmmo.setVisible(Section.Ammunition == currentSection);
		final MenuItem filterItem = menu.findItem(R.id.action_show_filter_summary);
		filterItem.setVisible(Section.Ammunition == currentSection);

		// The filter check state and the fragment's summary visibility are both synced from the
		// stored setting on each menu rebuild.
		if (Section.Ammunition == currentSection) {
			boolean showFilter = SettingsStore.isShowAmmoFilter(this);
			filterItem.setChecked(showFilter);
			setShowFilterSummary(showFilter);
		}

		MenuItem deleteAll = menu.findItem(R.id.action_delete_all_items);
		deleteAll.setVisible(currentSection != null && getFragmentFor(currentSection) instanceof DeletableList);

		// The long-press listener on the sort item is attached again on every menu rebuild.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				addSortMenuLongClick();
			}
		});

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncs the drawer indicator with the drawer's open or closed state once the activity's
		// own setup has run.
		drawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The text-size style is reapplied before the toggle and menu are updated for the new
		// configuration.
		getTheme().applyStyle(SettingsStore.getTextSize(this).getStyleResId(), true);

		drawerToggle.onConfigurationChanged(newConfig);

		invalidateOptionsMenu();

		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onActivityResult(int reqCode, int resCode, Intent data) {
		// Scanner results are checked first, since ZXing's parser returns non-null only for its
		// own request code; the ammo fragment is passed along to take the scan.
		if (IntentIntegrator.parseActivityResult(reqCode, resCode, data) != null) {
			AmmoDialogs.handleScanResult(this, reqCode, resCode, data, ammoFragment);
		} else if (reqCode == DATABASE_UTILS_BACKUP) {
			if (resCode == RESULT_OK) {
				// data is read only on RESULT_OK, and a null Uri is ignored.
				Uri uri = data.getData();
				if (uri != null) {
					DatabaseImporter.importDatabase(this, uri, false, false);
				}
			}
		} else if (reqCode == 4000) {
			// preferences may have changed the text size
			getTheme().applyStyle(SettingsStore.getTextSize(this).getStyleResId(), true);
		} else if (reqCode == 8000) {
			if (resCode == RESULT_OK) {
				Uri uri = data.getData();

				if (uri != null) {
					// Import and export use the section that is current when the result arrives.
					CsvImporter.importCsv(this, getCurrentSection(), uri);
				}
			}
		} else if (reqCode == 9000) {
			if (resCode == RESULT_OK) {
				Uri uri = data.getData();

				if (uri != null) {
					CsvExporter.writeCsvExport(this, getCurrentSection(), uri);
				}
			}
		} else
			super.onActivityResult(reqCode, resCode, data);
	}

	@Override
	public void startActivityForResult(@SuppressLint("UnknownNullness") Intent intent, int reqCode) {
		super.startActivityForResult(intent, reqCode);
	}

	@Override
	public SettingsStore.ContinueCategory getLockType() {
		return null;
	}

	@Override
	public String getCategory() {
		return null;
	}

	public static List<MainActivity.Section> getSections()
	{
		return sections;
	}

	public static CharSequence getCurrentTitle(MainActivity activity)
	{
		return activity.currentTitle;
	}

	public static CharSequence getAppTitle(MainActivity activity)
	{
		return activity.appTitle;
	}

	public final void showLockDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// Only the positive button locks; No just closes the dialog.
		builder.setPositiveButton(R.string.action_lock, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onLockConfirmed(dialog, which);
			}

		});

		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				MainActivity.dismissDialog(dialog, which);
			}

		});

		builder.setTitle("Lock the safe?");

		builder.create().show();
	}

	public static void dismissDialog(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

	private void onLockConfirmed(DialogInterface dialog, int which) {
		dialog.dismiss();
		lockSafe();
	}

	@Override
	public void onBackPressed() {
		// Back steps through the section history without pushing the section being left, so
		// repeated presses unwind it; with nothing left, the user is asked whether to lock the
		// safe.
		if (!sectionHistory.isEmpty()) {
			showSection(sectionHistory.pop(), false);
		} else {
			showLockDialog();
		}
	}

	public final void lockSafe() {
		// The library is closed before its key is cleared, then the database is closed and the
		// session logged out; finish() then ends this screen.
		LibraryInitializer.getInstance().close();
		LibraryInitializer.getInstance().setKey(null);
		DatabaseHelper.getInstance().close();

		AppLockManager.getInstance().forceLogout();
		Toast.makeText(getApplicationContext(), "Safe Closed and Locked", Toast.LENGTH_LONG).show();
		finish();
	}
}
