/*
 * Recognises bodies that are geo: uris, with latitude, longitude, optional altitude and
 * parameters; surrounding whitespace is ignored.
 */
package eu.pelnemex.conversations.utils;

import java.util.regex.Pattern;

public final class GeoHelper {

    private static final Pattern GEO_URI = Pattern.compile("geo:-?\\d+(\\.\\d+)?,-?\\d+(\\.\\d+)?(,-?\\d+(\\.\\d+)?)?(;.*)?");

    private GeoHelper() {
    }

    public static boolean isGeoUri(String body) {
        return body != null && GEO_URI.matcher(body.trim()).matches();
    }
}
