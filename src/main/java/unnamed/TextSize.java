package unnamed;

import com.taltedor.firearmenator.free.R;

/**
 * The text size chosen in the preferences (pref "text_size_preference", stored by name). Each size
 * is a style that sets the font_xsmall, font_small, font_medium and font_large dimensions; screens
 * apply it with Theme.applyStyle before inflating their views.
 */
public enum TextSize {
    Small(R.style.TextSizeSmall),
    Medium(R.style.TextSizeMedium),
    Large(R.style.TextSizeLarge);

    private final int styleResId;

    TextSize(int styleResId) {
        this.styleResId = styleResId;
    }

    public int getStyleResId() {
        return styleResId;
    }

    public int getStyleId() {
        return getStyleResId();
    }

    public int getStyle() {
        return getStyleResId();
    }

    public int getStyleRes() {
        return getStyleResId();
    }
}
