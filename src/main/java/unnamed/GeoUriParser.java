package unnamed;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A {@link UriHandler} that parses "geo:" URIs into a {@link GeoPoint}.
 */
public final class GeoUriParser extends UriHandler {
    /**
     * Numbers match only digits, "-" and ".", so "1.2.3" matches but fails parsing and yields
     * null. Case-insensitive, so "GEO:" is accepted.
     */
    public static final Pattern GEO_PATTERN =
            Pattern.compile("geo:([\\-0-9.]+),([\\-0-9.]+)(?:,([\\-0-9.]+))?(?:\\?(.*))?",
                    Pattern.CASE_INSENSITIVE);

    /**
     * Parses the request's text as a "geo:" URI with latitude, longitude, optional
     * altitude and optional query.
     *
     * <p>Returns {@code null} if the text doesn't match or a value is out of range.
     */
    @Override
    public GeoPoint parse(final Request request) {
        final String text = extractText(request);

        final Matcher matcher = GEO_PATTERN.matcher(text);
        if (!matcher.matches()) {
            return null;
        }

        double latitude;
        double longitude;
        double altitude;
        final String query = matcher.group(4);
        try {
            latitude = Double.parseDouble(matcher.group(1));
            // Bounds are inclusive: 90 and -180 are valid.
            if (latitude > 90 || latitude < -90) {
                return null;
            }
            longitude = Double.parseDouble(matcher.group(2));
            if (longitude > 180 || longitude < -180) {
                return null;
            }
            final String altitudeString = matcher.group(3);
            // A missing altitude means 0; a negative one is rejected.
            altitude = 0;
            if (null != altitudeString) {
                altitude = Double.parseDouble(matcher.group(3));
                if (altitude < 0) return null;
            }
        } catch (final NumberFormatException ignored) {
            return null;
        }

        return new GeoPoint(latitude, longitude, altitude,  query);
    }
}
