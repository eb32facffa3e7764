package unnamed;

/**
 * The app's colours for places without a Context.
 */
public class ColorUtils {

    private static final int ACCENT_COLOR = 0xFFB71C1C;

    /**
     * The accent colour of the notifications.
     */
    public static int getAccentColor() {
        return ACCENT_COLOR;
    }
}
