/*
 * Lists two color spaces a caller can choose between: SRGB and DISPLAY_P3.
 */
package unnamed;

public enum ColorSpace {
    SRGB,

    DISPLAY_P3
}
