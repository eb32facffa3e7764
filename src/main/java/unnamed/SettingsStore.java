/*
 * Static helpers that read and write the Context's default SharedPreferences under fixed keys,
 * some with a caller's tag appended so that each list keeps its own sort and custom settings.
 * Every write goes through apply(), so it reaches disk in the background and the in-memory value
 * changes at once. Enum settings are stored by constant name and read back through enumOrDefault,
 * which falls back to a given constant. Ordered lists are stored as string sets whose entries
 * carry zero-padded index prefixes, because a set keeps no order. The class also copies a
 * temporary preferences file into the defaults and paints stored colors onto view trees.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Currency;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class SettingsStore {

    public static boolean isFingerprintLoginEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enable_fingerprint_login", false);
    }

    public static boolean isUseSystemCamera(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("use_system_camera_preference", false);
    }

    /**
     * The same "CUSTOM_ENABLED_" + tag key is written by setCustomEnabled and
     * setCustomSortEnabled, so both setters change what this returns.
     */
    public static boolean isCustomEnabled(Context context, String tag) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("CUSTOM_ENABLED_" + tag, false);
    }

    /**
     * Copies the contents of the temporary preferences file into the main settings.
     * @param activity Context to use for accessing preferences.
     */
    public static void copyPreferences(Activity activity) {
        // Source of the copy: a private preferences file whose name comes from BackupUtils. The
        // destination is the app-wide default preferences.
        SharedPreferences backupPreferences = activity.getSharedPreferences(BackupUtils.getTempPreferencesName(), Activity.MODE_PRIVATE);
        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        //reset continue-where-left-off values
        defaultPreferences.edit().putString("continue_where_left_off_category", ContinueCategory.None.toString()).apply();
        // With the category line above, this puts the continue value and index back to the same
        // defaults their getters return when nothing is stored ("" and -1).
        defaultPreferences.edit().putString("continue_where_left_off_value", "").apply();
        defaultPreferences.edit().putInt("continue_where_left_off_index", -1).apply();
        //copy base preferences
        for(String key : backupPreferences.getAll().keySet()) {
            // The stored object's runtime type picks the matching typed getter and putter. Each
            // key gets its own editor and its own apply(), so keys are copied one at a time.
            Object value = backupPreferences.getAll().get(key);
            SharedPreferences.Editor editor = null;
            if(value instanceof Boolean) {
                editor = defaultPreferences.edit().putBoolean(key, backupPreferences.getBoolean(key, false));
            } else if(value instanceof String) {
                editor = defaultPreferences.edit().putString(key, backupPreferences.getString(key, ""));
            } else if(value instanceof Float) {
                editor = defaultPreferences.edit().putFloat(key, backupPreferences.getFloat(key, 0));
            } else if(value instanceof Integer) {
                editor = defaultPreferences.edit().putInt(key, backupPreferences.getInt(key, 0));
            } else if(value instanceof Long) {
                editor = defaultPreferences.edit().putLong(key, backupPreferences.getLong(key, 0L));
            } else if(value instanceof Set<?>) {
                editor = defaultPreferences.edit().putStringSet(key, backupPreferences.getStringSet(key, new HashSet<String>()));
            }
            // A value of any type outside the six checked leaves editor null, and that key is not
            // copied.
            if(editor != null) {
                editor.apply();
            }
        }
        //insert magic number
        defaultPreferences.edit().putInt("LOADED_GUN_DEFAULTS_FILE_FOR_VERSION", Integer.MIN_VALUE).apply();
        //wipe out continue lists again
        defaultPreferences.edit().putString("continue_where_left_off_category", ContinueCategory.None.toString()).apply();
        // The continue keys are reset again after the loop because the copy can bring the backup's
        // continue values across. The preceding unnumbered line stores Integer.MIN_VALUE under
        // "LOADED_GUN_DEFAULTS_FILE_FOR_VERSION".
        defaultPreferences.edit().putString("continue_where_left_off_value", "").apply();
        defaultPreferences.edit().putInt("continue_where_left_off_index", -1).apply();
    }

    public static void setAccessoryFilter(Context context, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("accessory_filter", value).apply();
    }

    public static void setAmmoFilterCaliber(Context context, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("ammo_filter_caliber_preference", value).apply();
    }

    public static void setContinueCategory(Context context, ContinueCategory category) {
        // A null category writes nothing and only logs a warning, so the earlier stored category
        // stays in effect.
        if(category == null) {
            Log.w("GunSafe", "Cannot store null continue category.");
            return;
        }
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // The write is skipped when no preferences object is returned.
        if(sharedPref != null) {
            sharedPref.edit().putString("continue_where_left_off_category", category.toString()).apply();
        }
    }

    /**
     * Same as setContinueCategory; list fragments record their list under this name.
     */
    public static void saveContinueCategory(Context context, ContinueCategory category) {
        setContinueCategory(context, category);
    }

    /**
     * The editors record what they show as their lock type, which is a ContinueCategory.
     */
    public static void setLockType(Context context, LockType type) {
        setContinueCategory(context, (ContinueCategory) type);
    }

    /**
     * The editors record the id of the item they show; it is the continue value.
     */
    public static void setLockItemId(Context context, String itemId) {
        setContinueValue(context, itemId);
    }

    public static void setContinueValue(Context context, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("continue_where_left_off_value", value).apply();
    }

    public static void setContinueIndex(Context context, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("continue_where_left_off_index", value).apply();
    }

    public static void setCustomEnabled(Context context, String tag, boolean isEnabled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("CUSTOM_ENABLED_" + tag, isEnabled).apply();
    }

    public static void setCustomSortEnabled(Context context, String tag, boolean isEnabled) {
        setCustomEnabled(context, tag, isEnabled);
    }

    public static void setCustomSortColumns(Context context, String tag, List<GunColumn> columns) {
        setCustomSortOrder(context, tag, columns);
    }

    public static void setCustomSortDirections(Context context, String tag, List<Boolean> reversed) {
        setSortReversedList(context, tag, reversed);
    }

    public static void setCustomSortOrder(Context context, String tag, List<GunColumn> columns) {
        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor;
        // An empty list removes the key, so getCustomSortOrder later finds the empty default set
        // and returns an empty list.
        if(!columns.isEmpty()) {
            Set<String> items = new HashSet<>(columns.size() + 1);
            // Entry 000 holds the class name of the first column, which getCustomSortOrder loads
            // by reflection. For columns [A, B] of an enum X the set becomes {"000_X's class
            // name", "001_A", "002_B"}.
            items.add(String.format(Locale.getDefault(), "%03d",0) + "_" + columns.get(0).getClass().getName());
            for (int i = 0; i < columns.size(); ++i) {
                // Column names are shifted up by one index so that "000" stays reserved for the
                // class name. The prefix also keeps a column that appears twice as two separate
                // set entries.
                items.add(String.format(Locale.getDefault(), "%03d", i + 1) +"_"+ columns.get(i).name());
            }
            editor = defaultPreferences.edit().putStringSet("CUSTOM_SORT_ORDER" + tag, items);
        } else {
            editor = defaultPreferences.edit().remove("CUSTOM_SORT_ORDER" + tag);
        }
        editor.apply();
    }

    public static void setSortReversedList(Context context, String tag, List<Boolean> reversed) {
        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        Set<String> sortReverse = new HashSet<>();
        for(int i = 0; i < reversed.size(); ++i) {
            // For [true, false] the set is {"000_true", "001_false"}. getSortReversedList sorts
            // these entries to get the order back.
            sortReverse.add("" + String.format(Locale.getDefault(), "%03d",i) + "_" + reversed.get(i));
        }
        defaultPreferences.edit().putStringSet("sort_order_reversed" + tag, sortReverse).apply();
    }

    public static void setEncodedPassword(Context context, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("randomSeedForAds", value).apply();
    }

    public static void setHideSoldGuns(Context context, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("hide_sold_guns_on_gun_fragment", value).apply();
    }

    public static void setPasswordIv(Context context, byte[] value) {
        // Stored as Arrays.toString text, e.g. "[1, -2, 3]", which getPasswordIv parses
        // back. null removes the value, so getPasswordIv returns null again.
        if(value == null) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().remove("photographyIndices").apply();
            return;
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("photographyIndices", Arrays.toString(value)).apply();
    }

    public static void setShowAmmoFilter(Context context, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("show_ammo_filter_preference", value).apply();
    }

    public static void setSortOrder(Context context, String tag, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("sort_order" + tag, value).apply();
    }

    public static void setSortReversed(Context context, String tag, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("sort_order_reversed" + tag, value).apply();
    }

    public static void setSortOrderReversed(Context context, String tag, boolean value) {
        setSortReversed(context, tag, value);
    }

    public static void setFingerprintLogin(Context context, boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("enable_fingerprint_login", enabled).apply();
    }

    public static void setUseSystemCamera(Context context, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("use_system_camera_preference", value).apply();
    }

    //safe wrapper for valueOf(String)
    public static <T extends Enum<T>> T enumOrDefault(String name, T deflt) {
        // The stored name resolves against deflt's enum class. Any exception, from a null name or
        // a name with no matching constant, is logged and deflt is returned. deflt itself must not
        // be null.
        try {
            deflt = Enum.valueOf(deflt.getDeclaringClass(), name);
        } catch(Exception ex) {
            Log.w("GunSafe", "Unknown preference for " + deflt.getClass() + ": " +
                    name + ". Using default:" + deflt.name());
        }
        return deflt;
    }

    public static void applyColorsRecursively(View v, int backColor, int foreColor) {
        // Only ViewGroups are walked. A leaf view passed in directly is left unchanged, and the
        // root's own background is never set here.
        if(v instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup)v;
            final int childCount = viewGroup.getChildCount();
            for (int idx = 0; idx < childCount; idx++) {
                final View child = viewGroup.getChildAt(idx);
                // A TextView, including any subclass, gets only the text color, and its background
                // is left as it is. Any other child gets the background color only when it reports
                // itself opaque, so see-through children keep showing their parent.
                if(child instanceof TextView) {
                    ((TextView)child).setTextColor(foreColor);
                } else if(child.isOpaque()) {
                    child.setBackgroundColor(backColor);
                }
                // Each child is visited after it is colored, so the whole subtree is reached. The
                // recursion is as deep as the view hierarchy.
                applyColorsRecursively(child, backColor, foreColor);
            }
        }
    }

    public static void applyThemeColors(View view, Context context) {
        if (view == null || context == null) {
            Log.w("GunSafe", "Can't modify null View");
            return;
        }
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // applyColorsRecursively colors only descendants, so the root's background is set here.
        // The defaults white and black apply when no color is stored.
        if(view.isOpaque()) {
            view.setBackgroundColor(sharedPref.getInt("back_color", Color.WHITE));
        }
        applyColorsRecursively(view, sharedPref.getInt("back_color", Color.WHITE), sharedPref.getInt("fore_color", Color.BLACK));
    }

    public static void applyTextTheme(TextView textView, Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // Unlike applyThemeColors, this sets both colors with no opacity check, using the same
        // defaults, black text on white, when no color is stored.
        textView.setTextColor(sharedPref.getInt("fore_color", Color.BLACK));
        textView.setBackgroundColor(sharedPref.getInt("back_color", Color.WHITE));
    }

    public static String getAccessoryFilter(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("accessory_filter", "");
    }

    public static String getAmmoFilterCaliber(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("ammo_filter_caliber_preference", "");
    }

    public static int getBackColor(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("back_color", Color.WHITE);
    }

    public enum ContinueCategory implements LockType {
        None,
        GunList,
        AmmoList,
        PermitList,
        RangeList,
        AccessoryList,
        InfoPage,
        GunItem,
        AmmoItem,
        PermitItem,
        RangeItem,
        AccessoryItem,
        DatabaseUtilities,
        Preferences,
        LocationList,
        LocationItem
    }

    /**
     * What an editor records for continue-where-left-off. Its only values are the ContinueCategory
     * constants (Java has no type alias, so the two names are joined through this interface).
     */
    public interface LockType {
        ContinueCategory None = ContinueCategory.None;

        String name();
    }

    public static ContinueCategory getContinueCategory(Context context) {
        // A stored name that matches no ContinueCategory constant, or a missing one, comes back as
        // None.
        return enumOrDefault(
                PreferenceManager.getDefaultSharedPreferences(context).getString("continue_where_left_off_category", ContinueCategory.None.toString()),
                ContinueCategory.None
            );
    }

    public static String getContinueValue(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("continue_where_left_off_value", "");
    }

    public static int getContinueIndex(Context context) {
        // -1 is the index used when none is stored, and copyPreferences resets the index to it.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("continue_where_left_off_index", -1);
    }

    public static boolean isContinueWhereLeftOff(Context context) {
        // This defaults to true, so continuing where the user left off is on until it is switched
        // off.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("continue_where_left_off_preference", true);
    }

    public static String getCurrencySymbol(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String symbol;
        try {
            // Currency.getInstance throws IllegalArgumentException when the default locale's
            // country has no currency, and "$" is then used. In both cases a stored
            // "currency_preference" takes priority over the computed symbol.
            symbol = Currency.getInstance(Locale.getDefault()).getSymbol(Locale.getDefault());
        } catch (IllegalArgumentException ex) {
            Log.e("GunSafe", "Number format exception.", ex);
            symbol = "$";
        }
        return sharedPref.getString("currency_preference", symbol);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static List<GunColumn> getCustomSortOrder(Context context, String tag) {
        Set<String> values = PreferenceManager.getDefaultSharedPreferences(context).getStringSet("CUSTOM_SORT_ORDER" + tag, Collections.<String>emptySet());
        List<GunColumn> order = Collections.emptyList();
        if(values != null) {
            List<String> data = new ArrayList<>(values.size());
            data.addAll(values);
            // A plain string sort puts the entries back in write order because every prefix is
            // three zero-padded digits. That holds while the index stays at or below 999.
            Collections.sort(data);
            order = new ArrayList<>(values.size());
            if (!data.isEmpty()) {
                // the first entry holds the enum class name, the rest its constants in order
                String firstVal = data.remove(0).substring(4);
                // substring(4) drops the "NNN_" prefix on every entry, leaving the class name or
                // the constant name.
                Class clazz;
                try{
                    clazz = Class.forName(firstVal);
                    for(String line : data) {
                        // Each remaining entry is looked up by name as a constant of the loaded
                        // class, in sorted order.
                        order.add((GunColumn)Enum.valueOf(clazz, line.substring(4)));
                    }
                } catch (Throwable ex) {
                    // Any failure, such as an unknown class or constant name, is logged and ends
                    // parsing early. The list then holds only the columns read before the failure,
                    // and is empty if the class could not be loaded.
                    Log.w("GunSafe", ex);
                }
            }
        }
        return order;
    }

    public static List<Boolean> getSortReversedList(Context context, String tag) {
        Set<String> values = PreferenceManager.getDefaultSharedPreferences(context).getStringSet("sort_order_reversed" + tag, Collections.<String>emptySet());
        List<Boolean> order = Collections.emptyList();
        if(values != null) {
            List<String> data = new ArrayList<>(values.size());
            data.addAll(values);
            Collections.sort(data);
            order = new ArrayList<>(values.size());
            for (String val : data) {
                // Boolean.parseBoolean yields true only for "true" in any letter case. Any other
                // text after the prefix reads as false.
                order.add(Boolean.parseBoolean(val.substring(4)));
            }
        }
        return order;
    }

    public static boolean isInactivityLock(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("inactivity_lock", true);
    }

    /**
     * The editors' auto log off follows the same inactivity lock setting as the lists.
     */
    public static boolean isAutoLogOffEnabled(Context context) {
        return isInactivityLock(context);
    }

    public static String getEncodedPassword(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("randomSeedForAds", "");
    }

    public static int resolveDimension(Context context, int dimension) {
        int[] textSizeAttr = new int[]{dimension};
        // The attribute is resolved against the style tied to the current TextSize, so a change of
        // text size preference changes the result.
        TypedArray a = context.obtainStyledAttributes(getTextSize(context).getStyleResId(), textSizeAttr);
        // -1 comes back when that style does not define the attribute. recycle() must follow,
        // because the TypedArray cannot be used after it.
        int rVal = a.getDimensionPixelSize(0, -1);
        a.recycle();
        return rVal;
    }

    public static TextSize getTextSize(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing preferences object or an unknown stored name both give TextSize.Medium.
        return enumOrDefault((sharedPref != null) ? sharedPref.getString("text_size_preference", TextSize.Medium.name()) : TextSize.Medium.name(), TextSize.Medium);
    }

    /**
     * The theme the editors apply is the text size style.
     */
    public static TextSize getAppTheme(Context context) {
        return getTextSize(context);
    }

    public static int getForeColor(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("fore_color", Color.BLACK);
    }

    public static boolean isHideSoldGuns(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("hide_sold_guns_on_gun_fragment", false);
    }

    public static byte[] getPasswordIv(Context context) {
        byte[] value = null;
        String valueString = PreferenceManager.getDefaultSharedPreferences(context).getString("photographyIndices", null);
        if(valueString != null) {
            // Expects the "[a, b, ...]" form written by setPasswordIv: the brackets are
            // cut off and the rest is split on ", ". Returns null when nothing is stored, and an
            // empty array for "[]".
            String inner = valueString.substring(1, valueString.length() - 1);
            // For "[1, -2, 3]" the inner text "1, -2, 3" splits into ["1", "-2", "3"] and gives a
            // three-byte array.
            String[] indexes = inner.isEmpty() ? new String[0] : inner.split(", ");
            value = new byte[indexes.length];
            for(int i = 0; i < indexes.length; ++i) {
                // Byte.parseByte throws NumberFormatException, which is not caught here, for text
                // that is not a number or lies outside -128 to 127.
                value[i] = Byte.parseByte(indexes[i]);
            }
        }
        return value;
    }

    public static ImageScale getImageScale(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // With no stored name, or one that is not an ImageScale constant, the scale is Original.
        return enumOrDefault(sharedPref.getString("image_scale_preference", ImageScale.Original.name()), ImageScale.Original);
    }

    public static ImageSize getImageSize(Context context) {
        // With no stored name, or one that is not an ImageSize constant, the size is Medium.
        return enumOrDefault(PreferenceManager.getDefaultSharedPreferences(context).getString("image_size_preference", ImageSize.Medium.name()), ImageSize.Medium);
    }

    public static boolean isPromptForAmmoPrice(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("prompt_for_ammo_price_preference", true);
    }

    /**
     * When prices are prompted for, an increment opens the add-ammunition dialog that asks for
     * the price.
     */
    public static boolean isAddAmmoDialogOnIncrement(Context context) {
        return isPromptForAmmoPrice(context);
    }

    public static boolean isShowAmmoFilter(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_ammo_filter_preference", true);
    }

    public static int getSortOrder(Context context, String tag) {
        // Lists whose tag has never been sorted read sort order 0.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("sort_order" + tag, 0);
    }

    public static boolean isSortOrderReversed(Context context, String tag) {
        // This boolean shares its "sort_order_reversed" + tag key name with the string set that
        // setSortReversedList writes.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sort_order_reversed" + tag, false);
    }
}
