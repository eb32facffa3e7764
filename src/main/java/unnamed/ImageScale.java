package unnamed;

/**
 * How photos are scaled when they are stored (pref "image_scale_preference", stored by name).
 * Original keeps them as taken.
 */
public enum ImageScale {
    Original,
    Reduced
}
