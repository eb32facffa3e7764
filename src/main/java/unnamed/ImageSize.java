package unnamed;

/**
 * The size photos are shown at (pref "image_size_preference", stored by name).
 */
public enum ImageSize {
    Small,
    Medium,
    Large
}
