/*
 * Reads styled attribute values from an Android TypedArray. Most getters pass straight through,
 * but color state lists, drawables and fonts that point to a resource are routed through AndroidX
 * loaders. The static obtain methods build the wrapper from the context's styled attributes.
 * Callers then read values by attribute index and call recycle once done, since the underlying
 * TypedArray must not be used after that.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.ResourceManagerInternal;
import androidx.core.content.res.ResourcesCompat;

/**
 * Wrapper for TypedArray that loads color state lists and drawables through a more capable loader
 */
public class TypedArrayWrapper {
    public final Context context;
    public final TypedArray typedArray;
    /**
     * Created lazily by getFont and reused on later calls, so one wrapper shares a single
     * TypedValue across font lookups.
     */
    public TypedValue tmpValue; //Reused for font loading so it is only created once


    public TypedArrayWrapper(Context context, TypedArray typedArray) {
        this.context = context;
        this.typedArray = typedArray;
    }


    public static TypedArrayWrapper obtain(Context context, int resid, int[] attrs) {
        return new TypedArrayWrapper(context, context.obtainStyledAttributes(resid, attrs));
    }


    public static TypedArrayWrapper obtain(Context context, AttributeSet set, int[] attrs) {
        return new TypedArrayWrapper(context, context.obtainStyledAttributes(set, attrs));
    }

    public static TypedArrayWrapper obtain(Context context, AttributeSet set, int[] attrs, int defStyleAttr, int defStyleRes) {
        return new TypedArrayWrapper(context, context.obtainStyledAttributes(set, attrs, defStyleAttr, defStyleRes));
    }


    public boolean getBoolean(int index, boolean defValue) {
        return typedArray.getBoolean(index, defValue);
    }

    public int getColor(int index, int defValue) {
        return typedArray.getColor(index, defValue);
    }

    /**
     * A resource reference such as a color selector goes through AppCompatResources. The platform
     * TypedArray lookup answers instead when the attribute is absent, holds an inline color
     * (resource id 0), or the loader returns null.
     */
    public ColorStateList getColorStateList(int index) {
        // Only resource references go to AppCompatResources. Inline values, or a null from the
        // loader, fall back to the platform lookup.
        if (typedArray.hasValue(index)) {
            int resId = typedArray.getResourceId(index, 0);
            if (resId != 0) {
                //First attempt to get the color via our more capable loader
                ColorStateList stateList = AppCompatResources.getColorStateList(context, resId);
                if (stateList != null) {
                    return stateList;
                }
            }
        }

        //Return the default load behavior as backup
        return typedArray.getColorStateList(index);
    }

    public int getDimensionPixelOffset(int index, int defValue) {
        return typedArray.getDimensionPixelOffset(index, defValue);
    }

    public int getDimensionPixelSize(int index, int defValue) {
        return typedArray.getDimensionPixelSize(index, defValue);
    }

    /**
     * Unlike getColorStateList, once a nonzero resource id is found the AppCompatResources result
     * is returned as is, without falling back to the TypedArray when it is null.
     */
    public Drawable getDrawable(int index) {
        if (typedArray.hasValue(index)) {
            int resId = typedArray.getResourceId(index, 0);
            if (resId != 0) {
                //Load the drawable via our more capable loader
                return AppCompatResources.getDrawable(context, resId);
            }
        }

        //Return the default load behavior as backup
        return typedArray.getDrawable(index);
    }

    /**
     * Only resource references are loaded here. An absent attribute, an inline value, or a null
     * from ResourceManagerInternal all yield null rather than the platform drawable.
     */
    public Drawable getDrawableCompat(int index) {
        if (typedArray.hasValue(index)) {
            int resId = typedArray.getResourceId(index, 0);
            if (resId != 0) {
                //Load the drawable via our more capable loader
                Drawable drawable = ResourceManagerInternal.get().getDrawable(context, resId);
                if (drawable != null) {
                    return drawable;
                }
            }
        }

        return null;
    }

    public float getFloat(int index, float defValue) {
        return typedArray.getFloat(index, defValue);
    }

    public Typeface getFont(int index, int style, ResourcesCompat.FontCallback fontCallback) {
        // The default of 0 means that an absent attribute and one that is not a resource reference
        // both lead to the null return below.
        int id = typedArray.getResourceId(index, 0);

        if (id == 0) {
            return null;
        }

        if (tmpValue == null) {
            tmpValue = new TypedValue();
        }

        return ResourcesCompat.getFont(context, id, tmpValue, style, fontCallback);
    }

    public int getInt(int index, int defValue) {
        return typedArray.getInt(index, defValue);
    }

    public int getInteger(int index, int defValue) {
        return typedArray.getInteger(index, defValue);
    }

    public int getLayoutDimension(int index, int defValue) {
        return typedArray.getLayoutDimension(index, defValue);
    }

    public int getResourceId(int index, int defValue) {
        return typedArray.getResourceId(index, defValue);
    }

    public String getString(int index) {
        return typedArray.getString(index);
    }

    public CharSequence getText(int index) {
        return typedArray.getText(index);
    }

    public CharSequence[] getTextArray(int index) {
        return typedArray.getTextArray(index);
    }

    public TypedArray getTypedArray() {
        return typedArray;
    }

    public boolean hasValue(int index) {
        return typedArray.hasValue(index);
    }

    /**
     * Returns the wrapped TypedArray to the system, so no getter on this wrapper may be called
     * afterwards.
     */
    public void recycle() {
        typedArray.recycle();
    }

}
