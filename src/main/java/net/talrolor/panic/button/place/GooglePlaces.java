/*
 * Calls two Places endpoints over HttpURLConnection and maps the JSON reply with Gson into
 * PlacesList or PlaceDetails. Each public method builds a query string. get appends the key, reads
 * the whole body as UTF-8 and disconnects even when reading fails. Network and HTTP errors reach
 * the caller as IOException, and any status inside the JSON is left for the caller to check.
 */
package net.talrolor.panic.button.place;

import com.google.gson.Gson;

import net.talrolor.panic.button.image.Utils;
import net.talrolor.panic.button.util.NetWorkRequestConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/** The Google Places web service: places of a type near a position, and one place's details. */
public class GooglePlaces {
    private static final String PLACES_URL = "https://maps.googleapis.com/maps/api/place/";
    /** The project's Places API key. */
    public static String API_KEY = "";

    /** radius is in metres, types a Places type such as "police". */
    public PlacesList search(double latitude, double longitude, double radius, String types) throws IOException {
        // Numbers are concatenated as Java doubles: -25.75, 28.23 and radius 1000 give
        // location=-25.75,28.23&radius=1000.0. Only types is URL-encoded.
        return get("nearbysearch/json?location=" + latitude + "," + longitude + "&radius=" + radius
                + "&types=" + URLEncoder.encode(types, "UTF-8"), PlacesList.class);
    }

    public PlaceDetails getPlaceDetails(String reference) throws IOException {
        return get("details/json?reference=" + URLEncoder.encode(reference, "UTF-8"), PlaceDetails.class);
    }

    private <T> T get(String query, Class<T> type) throws IOException {
        // Every query already holds a parameter after "?", so the key is joined with "&".
        HttpURLConnection connection = (HttpURLConnection) new URL(PLACES_URL + query + "&key=" + API_KEY).openConnection();
        connection.setConnectTimeout(NetWorkRequestConfig.MY_SOCKET_TIMEOUT_MS);
        connection.setReadTimeout(NetWorkRequestConfig.MY_SOCKET_TIMEOUT_MS);
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            Utils.CopyStream(connection.getInputStream(), body);
            return new Gson().fromJson(body.toString("UTF-8"), type);
        } finally {
            connection.disconnect();
        }
    }
}
