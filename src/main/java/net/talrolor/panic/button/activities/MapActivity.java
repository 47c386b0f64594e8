/*
 * Shows crime alerts from a backend on a Google map around the user's saved home location, and
 * lets the user inspect and share each alert. onStart runs the CrimeList task, which posts the
 * IMEI and company name, turns the JSON reply into Data objects in the static listMapAlerts and
 * then calls setDetailsMap to draw a home marker plus one icon marker per alert. Alerts less than
 * an hour old get a red icon and blink through BlinkMarker runnables until onPause clears
 * blinkingFlag. has_markers maps each marker id to its index in listMapAlerts, which
 * setBottomPanelLayout and the share button use to find an alert's photo, crime_id and dbName.
 * setDetailsMap needs the map from onMapReady and the "lat"/"log" preferences to be present.
 */
package net.talrolor.panic.button.activities;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.github.aakira.expandablelayout.ExpandableLinearLayout;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.FIFOLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.talrolor.panic.button.AlertDialogManager;
import net.talrolor.panic.button.Connectivity;
import net.talrolor.panic.button.GPSLocationService;
import net.talrolor.panic.button.R;
import net.talrolor.panic.button.RestApi;
import net.talrolor.panic.button.beanclass.Data;
import net.talrolor.panic.button.beanclass.ItemReport;
import net.talrolor.panic.button.image.FileCache;
import net.talrolor.panic.button.image.MemoryCache;
import net.talrolor.panic.button.image.Utils;
import net.talrolor.panic.button.util.Constants;
import net.talrolor.panic.button.util.MyVolley;
import net.talrolor.panic.button.util.NetWorkRequestConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the map-ready callback, the click listener for the five overlay buttons and a location
 * listener; of the LocationListener methods only onLocationChanged does any work.
 */
public class MapActivity extends FragmentActivity implements OnMapReadyCallback, View.OnClickListener, LocationListener {
    /**
     * Static, so it is shared by every instance of the activity. It is replaced with a new list in
     * several places rather than edited, and has_markers stores indexes into whichever list
     * setDetailsMap last drew from.
     */
    public static List<Data> listMapAlerts;
    public Context context;
    /**
     * Null until onMapReady runs; every method that adds markers or moves the camera depends on it
     * being set.
     */
    GoogleMap map;
    /**
     * Latitude and longitude are stored as strings and filled only by isLocationAvailable when a
     * usable fix exists.
     */
    protected String latitude;
    protected String longitude;
    private float accuracy;
    private double altitude;
    private ExpandableLinearLayout mLayout;
    private ImageView back, myLocation, zoom_in, zoom_out, imageRefresh;
    private List<Data> crimeList;
    private ProgressBar progressBar;
    /**
     * While true, each BlinkMarker reposts itself after blinkTime. setDetailsMap sets it to true
     * and stopBlinking clears it.
     */
    private boolean blinkingFlag;
    /**
     * Used by CrimeList.onPostExecute to rewrite server dates and times into "MM-dd-yyyy" and
     * "HH:mm", the pair setDetailsMap later parses back together.
     */
    private SimpleDateFormat formatter_date, formatter_time;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    private View marker;
    private GPSLocationService gpsLocationService;
    /**
     * Null until onCreate; getIMEI gives an empty string when the phone-state permission is
     * missing, and that value is still sent as the "imei" request parameter.
     */
    private String imei_no = null;
    private String longHome, latHome, witness, provider;
    String TAG = MapActivity.class.getSimpleName();
    private boolean blink = true;
    /**
     * Maps a marker id to that alert's index in listMapAlerts, with -1 for the home marker.
     * Markers never added here, such as the current-location marker, look up as null, which the
     * panel code treats as "no alert details".
     */
    private HashMap<String, Integer> has_markers = new HashMap<>();

    /**
     * Gate for the refresh button: false while a fetch is in flight and true once a reply has been
     * handled, so repeated taps cannot start overlapping loads.
     */
    private boolean isRefresh = false;
    /**
     * Stays false in this class, so onLocationChanged only moves the location marker and does not
     * pan the camera.
     */
    private boolean check_location = false;
    private SharedPreferences preferences = null;
    private ViewHolderItem viewHolderItem = null;

    private boolean check_array = false;
    private Marker mMarker = null;
    private LocationManager locationManager = null;
    private boolean map_try_check = true;
    private UiSettings mapUiSettings;

    private Marker userHomeMarker;
    private Marker userLocMarker;
    /**
     * Markers of alerts newer than one hour; setDetailsMap builds a fresh list on each redraw and
     * startBlinking walks it.
     */
    private ArrayList<Marker> blinkingMarkerArrayList = new ArrayList<>();
    /**
     * Created while the activity is constructed on the main thread, so anything posted to it,
     * including BlinkMarker reposts, runs on the UI thread where markers may be changed.
     */
    private Handler handler = new Handler();
    /**
     * One toggle per tick, so a blinking marker is shown for 1000 ms and hidden for 1000 ms, a
     * full cycle of two seconds.
     */
    private int blinkTime = 1000; // in milliseconds
    // Define the code block to be executed
    Runnable blinkTask = new Runnable() {
        @Override
        public void run() {
            startBlinking();
            // Repeat this runnable after blinkTime
            handler.postDelayed(blinkTask, blinkTime);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "oncreate");
        context = this;
        // The notification extra lets the map open even when the security id is empty.
        if (!Constants.APP_SECURITY_ID.equals("") || getIntent().hasExtra("isStartedByNotification")) {
            setContentView(R.layout.map_activity);
            formatter_date = new SimpleDateFormat("MM-dd-yyyy");
            formatter_time = new SimpleDateFormat("HH:mm");
            initializeUi();
            setSlideLayoutViews();
            // Starts the details panel collapsed; a marker tap fills it and an info-window tap
            // expands it.
            mLayout.collapse();
            preferences = PreferenceManager.getDefaultSharedPreferences(this);

            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map);
            // Map setup is asynchronous: onMapReady receives the GoogleMap later, and until then
            // map is null.
            mapFragment.getMapAsync(this);
            eventHandling();

            imei_no = getIMEI();

            // The global ImageLoader configuration has to be set before getInstance() is used for
            // displayImage.
            initImageLoader();
            imageLoader = ImageLoader.getInstance();
            // Shows the placeholder while loading and for empty URIs, caches in memory and on
            // disk, and decodes to RGB_565, which uses 2 bytes per pixel instead of 4 for
            // ARGB_8888.
            options = new DisplayImageOptions.Builder().showStubImage(R.drawable.placeholder)
                    .showImageForEmptyUri(R.drawable.placeholder).cacheInMemory().cacheOnDisc()
                    .bitmapConfig(Bitmap.Config.RGB_565).build();
        }
    }

    /**
     * all event handling must go here
     */
    private void eventHandling() {
        zoom_in.setOnClickListener(this);
        zoom_out.setOnClickListener(this);
        back.setOnClickListener(this);
        myLocation.setOnClickListener(this);
        imageRefresh.setOnClickListener(this);
    }

    /**
     * wire up ui elements to corresponding layout xml file elements
     */
    private void initializeUi() {
        zoom_in = ((ImageView) findViewById(R.id.zoomin));
        zoom_out = ((ImageView) findViewById(R.id.zoomout));
        myLocation = ((ImageView) findViewById(R.id.my_location));
        back = ((ImageView) findViewById(R.id.back));
        imageRefresh = ((ImageView) findViewById(R.id.refresh));

        progressBar = ((ProgressBar) findViewById(R.id.progressBar));
        mLayout = (ExpandableLinearLayout) findViewById(R.id.dragView);

    }


    /**
     * Holds references to the panel views. setSlideLayoutViews and MyInfoWindowAdapter both assign
     * the single viewHolderItem field, so whichever ran last decides which views the panel methods
     * update.
     */
    class ViewHolderItem {
        RelativeLayout first_layout;
        ImageView imageView_info;
        ImageView imageShareButton;
        TextView tvTitle;
        TextView tvTitle1;
        TextView tvSnippet;

    }


    /**
     * Points viewHolderItem at the views of the activity's own expandable panel, so
     * setBottomPanelLayout edits the visible bottom panel.
     */
    private void setSlideLayoutViews() {
        viewHolderItem = new ViewHolderItem();
        viewHolderItem.first_layout = (RelativeLayout) findViewById(R.id.first_lay);
        viewHolderItem.imageView_info = (ImageView) findViewById(R.id.info_image);
        viewHolderItem.imageShareButton = (ImageView) findViewById(R.id.share_crime_info_window);
        viewHolderItem.tvTitle = (TextView) findViewById(R.id.title);
        viewHolderItem.tvTitle1 = (TextView) findViewById(R.id.title2);
        viewHolderItem.tvSnippet = (TextView) findViewById(R.id.info);
    }

    /**
     * Runs on every marker tap. It copies the marker's title and snippet into the panel, wires the
     * share button to that marker's alert, and loads the alert photo when the marker is known in
     * has_markers.
     */
    private void setBottomPanelLayout(final Marker marker) {
        Log.e(TAG, "showBottomPanelLayout: " + marker.getId());
        viewHolderItem.tvTitle.setText(marker.getTitle());
        viewHolderItem.tvSnippet.setText(marker.getSnippet());

        // The home marker gets this title in setDetailsMap; it has no photo or share target, so
        // those views are hidden and the panel stays collapsed.
        if (marker.getTitle().contains("User's location")) {
            mLayout.collapse();
            viewHolderItem.imageShareButton.setVisibility(View.GONE);
            viewHolderItem.imageView_info.setVisibility(View.GONE);
        }

        // Looks up the index again when the button is clicked, then sends that alert's crime_id
        // and dbName through GetShareCrimeUrl, which fetches a share link and opens the chooser.
        viewHolderItem.imageShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, String> requestParams = new HashMap<>();
                requestParams.put("crime_id", listMapAlerts.get(has_markers.get(marker.getId())).getCrime_id());
                requestParams.put("dbName", listMapAlerts.get(has_markers.get(marker.getId())).getDbName());
                new GetShareCrimeUrl(requestParams).execute();
            }
        });
        // Null means the marker was never registered, such as the current-location marker from
        // onLocationChanged, so the whole photo section is hidden.
        if (has_markers.get(marker.getId()) != null) {

            viewHolderItem.tvTitle1.setVisibility(View.GONE);
            viewHolderItem.first_layout.setVisibility(View.VISIBLE);
            try {
                String imageUrl = listMapAlerts.get(has_markers.get(marker.getId())).getPhoto();
                // The literal text "null" is rejected too, because org.json's getString returns
                // "null" for a JSON null photo field.
                if (imageUrl != null && !imageUrl.equalsIgnoreCase("null") && !imageUrl.equalsIgnoreCase("")) {
                    Log.e("MarkerImage:", "" + imageUrl);
                    // Loading is asynchronous. The listener shows the image and share views and
                    // re-measures the panel both when loading starts, with the placeholder in
                    // place, and again when the bitmap arrives.
                    imageLoader.displayImage(imageUrl, viewHolderItem.imageView_info, options, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            super.onLoadingStarted(imageUri, view);
                            viewHolderItem.imageView_info.setVisibility(View.VISIBLE);
                            viewHolderItem.imageShareButton.setVisibility(View.VISIBLE);
                            viewHolderItem.imageView_info.setImageResource(R.drawable.placeholder);
                            // Makes the expandable panel recompute its size after its content
                            // changed, so expanding shows the whole photo.
                            mLayout.initLayout();
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            super.onLoadingComplete(imageUri, view, loadedImage);
                            viewHolderItem.imageView_info.setVisibility(View.VISIBLE);
                            viewHolderItem.imageShareButton.setVisibility(View.VISIBLE);
                            Log.e(TAG, "onLoadingComplete");
                            mLayout.initLayout();
                        }
                    });
                } else {
                    // With no usable URL the panel still shows the placeholder and the share
                    // button, so an alert without a photo can be shared.
                    viewHolderItem.imageView_info.setImageResource(R.drawable.placeholder);
                    viewHolderItem.imageView_info.setVisibility(View.VISIBLE);
                    viewHolderItem.imageShareButton.setVisibility(View.VISIBLE);
                    mLayout.initLayout();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            viewHolderItem.first_layout.setVisibility(View.GONE);
        }
    }

    /**
     * Checks whether GPS has been enabled or not.
     *
     * @return true or false depending on the result.
     */
    private boolean isGPSEnable() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean isGpsEnabled = false;
        // isProviderEnabled may throw, so each provider check is guarded.
        try {
            isGpsEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }
        boolean isNetworkEnabled = false;
        try {
            isNetworkEnabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }
        if (!isGpsEnabled && !isNetworkEnabled) {
            return false;
        }
        return true;
    }

    /**
     * Track GPS locations of user.
     */
    public void locationTrack() {
        if (isLocationAvailable()) {
            myLocation.setBackgroundResource(R.drawable.action_location_off);
        } else {
            myLocation.setBackgroundResource(R.drawable.action_location);
            gpsLocationService.stopLocationUpdates();
        }
    }

    /**
     * Describes whether the location updates are being received by the GPS Service
     * or not.
     *
     * @return true if the GPS Service is active, false otherwise.
     */
    private boolean isLocationAvailable() {
        if (new Connectivity(MapActivity.this).isAvailable()) {
            Location location = gpsLocationService.getLocation();
            if (isGPSEnable()) {
                // A latitude of exactly 0 is treated like a missing fix, so a device reporting (0,
                // longitude) gets the "try again" toast.
                if (location != null && location.getLatitude() != 0) {
                    latitude = String.valueOf(location.getLatitude());
                    longitude = String.valueOf(location.getLongitude());
                    accuracy = location.getAccuracy();
                    altitude = location.getAltitude();
                    provider = location.getProvider();
                    String report = "Latitude: " + latitude + "\n" +
                            "Longitude: " + longitude + "\n" +
                            "Altitude: " + altitude + "\n" +
                            "Accuracy: " + accuracy + "\n" +
                            "Provider: " + provider + "\n";
                    Log.d(TAG, "isLocationAvailable:" + report);

                    return true;
                }
                Toast.makeText(MapActivity.this, "Please try again!", Toast.LENGTH_SHORT).show();
                return false;
            }
            Toast.makeText(MapActivity.this,
                    "Please check location setting." + "Location Not Available!", Toast.LENGTH_SHORT).show();
            return false;
        } else {
            Toast.makeText(MapActivity.this, "Internet connection not available", Toast.LENGTH_LONG).show();
            return false;
        }
    }


    @Override
    public void onLocationChanged(Location location) {
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());

        if (userLocMarker != null) {
            userLocMarker.remove();
        }
        // create marker
        MarkerOptions markerOptions = new MarkerOptions().position(latLng);
        userLocMarker = map.addMarker(markerOptions);
        // This marker is never put in has_markers, so tapping it hides the photo section of the
        // panel.
        userLocMarker.setTitle(getString(R.string.current_location));
        // set marker icon
        userLocMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_device_gps_fixed));

        if (check_location) {

            // Zoom level 16 is one step closer than the 15 used for home and notification views.
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));

        }

    }


    /**
     * Volley version of the alert download. The request body is built in getParams, the reply is
     * parsed with Gson into an ItemReport, and a success value of "1" sends the data array to
     * parseCrimeAlerts; both listeners hide the progress bar and the success path re-enables
     * refresh.
     */
    private void getCrimeAlertsVolley() {
        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Constants.GET_CRIMES_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, "GetCrime:onResponse: " + response);

                        try {
                            // The whole reply is one JSON object, so the list holds exactly one
                            // report and get(0) is that report.
                            List<ItemReport> list = getParsedDataList(response, ItemReport.class);
                            ItemReport report = list.get(0);
                            Log.d(TAG, "onResponse: GSON:" + report.getData().toString());
                            if (report.getSuccess().equalsIgnoreCase("1")) {
                                try {
                                    dataArray = report.getData();
                                    if (dataArray != null) {
                                        // A non-empty old list is swapped for a new empty one
                                        // before parseCrimeAlerts replaces it with the new data.
                                        if (listMapAlerts != null && listMapAlerts.size() > 0) {
                                            Log.d(TAG, "doInBackground: list clear");
                                            listMapAlerts = new ArrayList<Data>();
                                        }

                                    } else {
                                        // With no data and a saved home location, location updates
                                        // stop and the user is told there is nothing nearby.
                                        String latHome = preferences.getString("lat", null);
                                        String longHome = preferences.getString("log", null);
                                        if (latHome != null && longHome != null) {
                                            gpsLocationService.stopLocationUpdates();
                                            String message = "There are no activities to show within 5KM radius of your Home Location";
                                            Toast.makeText(MapActivity.this, message, Toast.LENGTH_LONG).show();
                                        }

                                    }
                                    parseCrimeAlerts(dataArray);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                Toast.makeText(MapActivity.this, "Error: "+report.getSuccess(), Toast.LENGTH_SHORT).show();

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                            }
                        });

                        // Refresh is allowed again whatever the outcome of parsing.
                        isRefresh = true;
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    NetworkResponse errorResponse = error.networkResponse;
                    if (errorResponse != null) {
                        String response = new String(errorResponse.data);
                        JSONObject jsonObject = new JSONObject(response);
                        String message = jsonObject.getString("Message");
                        Toast.makeText(MapActivity.this, message, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                    }
                });

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley builds the request body on its own worker thread, hence the runOnUiThread
                // for the progress bar; clearing isRefresh here blocks refresh while the request
                // runs.
                isRefresh = false;
                Map<String, String> params = new HashMap<String, String>();
                params.put("imei", imei_no);
                // Falls back to null when no company name was saved.
                params.put("security_company_name", preferences.getString("company_name", null));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                });
                return params;
            }
        };
        // Timeout and retry count come from NetWorkRequestConfig, with Volley's default backoff
        // multiplier applied between attempts.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                NetWorkRequestConfig.MY_SOCKET_TIMEOUT_MS,
                NetWorkRequestConfig.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Add the request to the RequestQueue.
        MyVolley.getInstance(this).addToRequestQueue(stringRequest);
    }

    /**
     * Alert array from the Gson path; filled in getCrimeAlertsVolley just before it is handed to
     * parseCrimeAlerts.
     */
    private Data[] dataArray;

    /**
     * Parses the entire response as a single object of the given class and wraps it in a
     * one-element list. Date fields are read in the "M/d/yy hh:mm a" pattern: month and day
     * without padding, two-digit year and a 12-hour clock with an AM/PM marker.
     */
    public <T> List<T> getParsedDataList(String response, Class<T> element) {
        GsonBuilder builder = new GsonBuilder();
        builder.setDateFormat("M/d/yy hh:mm a");
        Gson gson = builder.create();
        return Arrays.asList(gson.fromJson(response, element));
    }

    /**
     * Volley version of the share request. It shows the progress bar, posts crime_id and dbName,
     * and on an integer success of 1 passes the returned "url" to shareCrimeUrl. Otherwise it
     * toasts the "message" object.
     */
    private void getCrimeShareURL(final HashMap<String, String> requestParams) {
        progressBar.setVisibility(View.VISIBLE);
        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Constants.GET_SHARE_CRIME_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        if (response != null) {
                            JSONObject jsonObject = null;
                            try {
                                jsonObject = new JSONObject(response);
                                Log.d(TAG, "onResponse: " + jsonObject);
                                if (jsonObject.getInt("success") == 1) {
                                    Log.d("GetMapDetails", "" + response);
                                    shareCrimeUrl(jsonObject.getString("url"));
                                } else {
                                    JSONObject jmessage = new JSONObject(response);
                                    JSONObject object = jmessage.getJSONObject("message");
                                    Toast.makeText(MapActivity.this, "Error: " + object, Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                        // Hidden whether or not parsing succeeded, so the spinner does not stay on
                        // after an unexpected reply.
                        progressBar.setVisibility(View.GONE);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    NetworkResponse errorResponse = error.networkResponse;
                    if (errorResponse != null) {
                        String response = new String(errorResponse.data);
                        JSONObject jsonObject = new JSONObject(response);
                        String message = jsonObject.getString("Message");
                        Toast.makeText(MapActivity.this, message, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The error path always ends with the progress bar hidden, including when the
                // error body is not JSON.
                progressBar.setVisibility(View.GONE);

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("crime_id", requestParams.get("crime_id"));
                params.put("dbName", requestParams.get("dbName"));
                Log.d("Request", params.toString());
                return params;
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                NetWorkRequestConfig.MY_SOCKET_TIMEOUT_MS,
                NetWorkRequestConfig.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Add the request to the RequestQueue.
        MyVolley.getInstance(this).addToRequestQueue(stringRequest);

    }

    /**
     * Builds a plain-text ACTION_SEND intent of the share_crime_text string, a space and the URL,
     * and wraps it in a chooser so the user picks the target app each time.
     */
    private void shareCrimeUrl(String url) {
        Log.d(TAG, "onPostExecute: " + url);
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
// Add data to the intent, the receiving app will decide what to do with it.
        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_crime_text) + " " + url);
        startActivity(Intent.createChooser(shareIntent, "Share the crime using"));

    }

    /**
     * Arrays.asList returns a fixed-size list backed by the array, so later code replaces
     * listMapAlerts instead of adding to it. Any exception from drawing the map is logged here and
     * not passed on.
     */
    public void parseCrimeAlerts(Data[] crimes) {
        try {
            listMapAlerts = Arrays.asList(crimes);
            Log.d(TAG, "parseCrimeAlerts: " + listMapAlerts);
            setDetailsMap();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopBlinking();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (new Connectivity(MapActivity.this).isAvailable()) {
            new CrimeList().execute();
        } else {
            Toast.makeText(MapActivity.this, "Internet connection not available", Toast.LENGTH_LONG).show();

        }

    }

    /**
     * Converts the view into bitmap at runtime for setting as marker icon on the map.
     */
    public static Bitmap createDrawableFromView(Context context, View view) {
        DisplayMetrics displayMetrics = new DisplayMetrics();

        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
        view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.buildDrawingCache();
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Draws the whole alert layer. It adds the home marker from the "lat"/"log" preferences, moves
     * the camera to a notified crime or to home, then adds one marker per alert with a
     * type-specific icon, switching alerts under an hour old to the red icon and a blinking
     * runnable. It needs map to be ready and both preferences stored as numbers.
     */
    public void setDetailsMap() {
        marker = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.marker_map, null);
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        latHome = preferences.getString("lat", null);
        longHome = preferences.getString("log", null);
        // Adding the user's home location
        LatLng latLng = new LatLng(Double.parseDouble(latHome), Double.parseDouble(longHome));

        userHomeMarker = map.addMarker(new MarkerOptions().position(latLng)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.user_home)));
        userHomeMarker.setTitle("User's location");
        // -1 registers the home marker so lookups find it, while no real alert index can be
        // negative.
        has_markers.put(userHomeMarker.getId(), -1);
        // A notification supplies the crime position; if "longNotify" alone is missing, the home
        // longitude is used in its place.
        if (getIntent().hasExtra("latNotify")) {
            Intent intent = getIntent();
            double lat = intent.getDoubleExtra("latNotify", Double.parseDouble(latHome));
            double lng = intent.getDoubleExtra("longNotify", Double.parseDouble(longHome));
            Log.d(TAG, "Crime Location:" + lat + "::" + lng);

            LatLng crimeLatlng = new LatLng(lat, lng);
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(crimeLatlng, 15));
        } else {
            Log.d(TAG, "Crime Location:home location" + latHome + ":" + longHome);
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
        }

        // Turned back on here so markers from a redraw blink even after an earlier onPause stopped
        // the old ones.
        blinkingFlag = true;
        blinkingMarkerArrayList = new ArrayList<>();
        // Decides at the end between animating the camera and showing the "no activities" toast.
        int marker_count = 0;
        // Declared outside the loop, so an alert whose actual value is neither "0" nor "1" keeps
        // the label of the previous alert, or the empty string for the first.
        String alertType = "";

        // Creating custom markers on the google maps
        int mLength = listMapAlerts.size();
        for (int i = 0; i < mLength; i++) {
            if (listMapAlerts.get(i).getLng() != "" || listMapAlerts.get(i).getLat() != "") {
                marker_count = marker_count + 1;
            }
            String witnessed = listMapAlerts.get(i).getActual();

            if (witnessed.equals("0")) {
                alertType = "Suspicious activity";
            } else if (witnessed.equals("1")) {
                alertType = "Actual crime";
            }
            // This local handler shadows the field. Both are tied to the main looper because
            // setDetailsMap runs on the UI thread, so the first tick and every later repost run
            // there.
            final Handler handler = new Handler();
            // Matches the output of CrimeList's formatters, date "MM-dd-yyyy" plus a space plus
            // time "HH:mm".
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM-dd-yyyy HH:mm");
            Date currentTime = new Date(System.currentTimeMillis());
            // 1 × 60 × 60 × 1000 = 3,600,000 ms. Checked at 15:10, an alert timed 14:30 on the
            // same day is after the 14:10 cutoff and blinks, while one timed 13:50 does not.
            Date onehourbeforeTime = new Date(System.currentTimeMillis() - 1 * 60 * 60 * 1000);
            // An alert whose date did not parse counts as old.
            Date date2 = new Date(0);
            try {
                date2 = simpleDateFormat.parse(listMapAlerts.get(i).getDate() + " " + listMapAlerts.get(i).getTime());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            Log.d(TAG, listMapAlerts.get(i).getDate() + " " + listMapAlerts.get(i).getTime() + "-->" + date2);
            Log.d(TAG, currentTime.toString() + "::" + onehourbeforeTime.toString());

            // The position parses the alert's lat and lng strings. The title is "type.\ntime,
            // date." and the snippet is the label, a comma and line break, then the description;
            // the panel shows both.
            Marker crimeAlertMarker = map.addMarker(new MarkerOptions()
                    .position(new LatLng(Double.parseDouble(listMapAlerts.get(i).getLat()), Double.parseDouble(listMapAlerts.get(i).getLng())))
                    .title(listMapAlerts.get(i).getType() + ".\n" + listMapAlerts.get(i).getTime() + ", " + listMapAlerts.get(i).getDate() + ".")
                    .snippet(alertType + ",\n" + listMapAlerts.get(i).getDescription()));
            // Stores the loop index, which is the alert's position in listMapAlerts, under the
            // map-assigned marker id.
            has_markers.put(crimeAlertMarker.getId(), i);

            // Types are matched case-insensitively and only the first matching branch runs. Each
            // branch sets the normal icon, and for a recent alert adds the marker to
            // blinkingMarkerArrayList, swaps in the red icon and schedules a BlinkMarker after
            // blinkTime.
            if (listMapAlerts.get(i).getType().equalsIgnoreCase("SUSPICIOUS VEHICLE")) {
                crimeAlertMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_suspicious_vehicle));
                if (date2.after(onehourbeforeTime)) {
                    blinkingMarkerArrayList.add(crimeAlertMarker);
                    crimeAlertMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_suspicious_vehicle_red));
                    handler.postDelayed(new BlinkMarker(crimeAlertMarker, i), blinkTime);
                }
            } else if (listMapAlerts.get(i).getType().equalsIgnoreCase("THEFT OF MOTOR VEHICLE")) {

                crimeAlertMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_theft_of_motor_vehicle));
                if (date2.after(onehourbeforeTime)) {
                    blinkingMarkerArrayList.add(crimeAlertMarker);
                    crimeAlertMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_theft_of_motor_vehicle_red));
                    handler.postDelayed(new BlinkMarker(crimeAlertMarker, i), blinkTime);
                }

            } else if (listMapAlerts.get(i).getType().equalsIgnoreCase("VEHICLE CRIME(OTHER)")) {
                crimeAlertMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_theft_of_motor_vehicle));
                if (date2.after(onehourbeforeTime)) {
                    blinkingMarkerArrayList.add(crimeAlertMarker);
                    crimeAlertMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_theft_of_motor_vehicle_red));
                    handler.postDelayed(new BlinkMarker(crimeAlertMarker, i), blinkTime);
                }

            } else if (listMapAlerts.get(i).getType().equalsIgnoreCase("ARMED ROBBERY")) {
                crimeAlertMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_armed_robbery));
                if (date2.after(onehourbeforeTime)) {
                    blinkingMarkerArrayList.add(crimeAlertMarker);
                    crimeAlertMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_armed_robbery_red));
                    handler.postDelayed(new BlinkMarker(crimeAlertMarker, i), blinkTime);
                }

            } else if (listMapAlerts.get(i).getType().equalsIgnoreCase("ASSAULT/HARRASSMENT")) {
                crimeAlertMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_assault));
                if (date2.after(onehourbeforeTime)) {
                    blinkingMarkerArrayList.add(crimeAlertMarker);
                    crimeAlertMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_assault_red));
                    handler.postDelayed(new BlinkMarker(crimeAlertMarker, i), blinkTime);
                }

            } else if (listMapAlerts.get(i).getType().equalsIgnoreCase("Arson/Fire")) {
                crimeAlertMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_bomb_threat));
                if (date2.after(onehourbeforeTime)) {
                    blinkingMarkerArrayList.add(crimeAlertMarker);
                    crimeAlertMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_bomb_threat_red));
                    handler.postDelayed(new BlinkMarker(crimeAlertMarker, i), blinkTime);
                }

            } else if (listMapAlerts.get(i).getType().equalsIgnoreCase("CORRUPTION")) {
                crimeAlertMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_corruption));
                if (date2.after(onehourbeforeTime)) {
                    blinkingMarkerArrayList.add(crimeAlertMarker);
                    crimeAlertMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_corruption_red));
                    handler.postDelayed(new BlinkMarker(crimeAlertMarker, i), blinkTime);
                }

            } else if (listMapAlerts.get(i).getType().equalsIgnoreCase("CRIMINAL DAMAGE")) {
                crimeAlertMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_criminal_damage));
                if (date2.after(onehourbeforeTime)) {
                    blinkingMarkerArrayList.add(crimeAlertMarker);
                    crimeAlertMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_criminal_damage_red));
                    handler.postDelayed(new BlinkMarker(crimeAlertMarker, i), blinkTime);
                }

            } else if (listMapAlerts.get(i).getType().equalsIgnoreCase("DRIVING DANGEROUSLY")) {
                crimeAlertMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_driving_dangerously));
                if (date2.after(onehourbeforeTime)) {
                    blinkingMarkerArrayList.add(crimeAlertMarker);
                    crimeAlertMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_driving_dangerously_red));
                    handler.postDelayed(new BlinkMarker(crimeAlertMarker, i), blinkTime);
                }

            } else if (listMapAlerts.get(i).getType().equalsIgnoreCase("DRUG OFFENCES")) {
                crimeAlertMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_drugs_offences));
                if (date2.after(onehourbeforeTime)) {
                    blinkingMarkerArrayList.add(crimeAlertMarker);
                    crimeAlertMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_drugs_offences_red));
                    handler.postDelayed(new BlinkMarker(crimeAlertMarker, i), blinkTime);
                }

            } else if (listMapAlerts.get(i).getType().equalsIgnoreCase("FRAUD")) {
                crimeAlertMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_fraud));
                if (date2.after(onehourbeforeTime)) {
                    blinkingMarkerArrayList.add(crimeAlertMarker);
                    crimeAlertMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_fraud_red));
                    handler.postDelayed(new BlinkMarker(crimeAlertMarker, i), blinkTime);
                }

            } else if (listMapAlerts.get(i).getType().equalsIgnoreCase("HANDLING STOLEN GOODS")) {
                crimeAlertMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_handling_stolen_goods));
                if (date2.after(onehourbeforeTime)) {
                    blinkingMarkerArrayList.add(crimeAlertMarker);
                    crimeAlertMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_handling_stolen_goods_red));
                    handler.postDelayed(new BlinkMarker(crimeAlertMarker, i), blinkTime);
                }

            } else if (listMapAlerts.get(i).getType().equalsIgnoreCase("LOOKOUT")) {
                crimeAlertMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_lookout));
                if (date2.after(onehourbeforeTime)) {
                    blinkingMarkerArrayList.add(crimeAlertMarker);
                    crimeAlertMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_lookout_red));
                    handler.postDelayed(new BlinkMarker(crimeAlertMarker, i), blinkTime);
                }

            } else if (listMapAlerts.get(i).getType().equalsIgnoreCase("MURDER")) {
                crimeAlertMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_murder));
                if (date2.after(onehourbeforeTime)) {
                    blinkingMarkerArrayList.add(crimeAlertMarker);
                    crimeAlertMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_murder_red));
                    handler.postDelayed(new BlinkMarker(crimeAlertMarker, i), blinkTime);
                }

            } else if (listMapAlerts.get(i).getType().equalsIgnoreCase("POACHING/TRAFFICKING HORN")) {
                crimeAlertMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_poaching));
                if (date2.after(onehourbeforeTime)) {
                    blinkingMarkerArrayList.add(crimeAlertMarker);
                    crimeAlertMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_poaching_red));
                    handler.postDelayed(new BlinkMarker(crimeAlertMarker, i), blinkTime);
                }

            } else if (listMapAlerts.get(i).getType().equalsIgnoreCase("POSSESSION OF WEAPONS")) {
                crimeAlertMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_possession_of_weapons));
                if (date2.after(onehourbeforeTime)) {
                    blinkingMarkerArrayList.add(crimeAlertMarker);
                    crimeAlertMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_possession_of_weapons_red));
                    handler.postDelayed(new BlinkMarker(crimeAlertMarker, i), blinkTime);
                }

            } else if (listMapAlerts.get(i).getType().equalsIgnoreCase("PUBLIC DISORDER")) {
                crimeAlertMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_public_disorder));
                if (date2.after(onehourbeforeTime)) {
                    blinkingMarkerArrayList.add(crimeAlertMarker);
                    crimeAlertMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_public_disorder_red));
                    handler.postDelayed(new BlinkMarker(crimeAlertMarker, i), blinkTime);
                }

            } else if (listMapAlerts.get(i).getType().equalsIgnoreCase("SEXUAL OFFENCE")) {
                crimeAlertMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_sexual_offence));
                if (date2.after(onehourbeforeTime)) {
                    blinkingMarkerArrayList.add(crimeAlertMarker);
                    crimeAlertMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_sexual_offence_red));
                    handler.postDelayed(new BlinkMarker(crimeAlertMarker, i), blinkTime);
                }

            } else if (listMapAlerts.get(i).getType().equalsIgnoreCase("ROBBERY(UNARMED)")) {
                crimeAlertMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_robbery_unarmed));
                if (date2.after(onehourbeforeTime)) {
                    blinkingMarkerArrayList.add(crimeAlertMarker);
                    crimeAlertMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_robbery_unarmed_red));
                    handler.postDelayed(new BlinkMarker(crimeAlertMarker, i), blinkTime);
                }

            } else if (listMapAlerts.get(i).getType().equalsIgnoreCase("HIJACKING")) {
                crimeAlertMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_hijacking));
                if (date2.after(onehourbeforeTime)) {
                    blinkingMarkerArrayList.add(crimeAlertMarker);
                    crimeAlertMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_hijacking_red));
                    handler.postDelayed(new BlinkMarker(crimeAlertMarker, i), blinkTime);
                }

            } else if (listMapAlerts.get(i).getType().equalsIgnoreCase("TRESPASSING")) {
                crimeAlertMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_trespassing));
                if (date2.after(onehourbeforeTime)) {
                    blinkingMarkerArrayList.add(crimeAlertMarker);
                    crimeAlertMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_trespassing_red));
                    handler.postDelayed(new BlinkMarker(crimeAlertMarker, i), blinkTime);
                }

            } else if (listMapAlerts.get(i).getType().equalsIgnoreCase("FLY-TIPING")) {
                crimeAlertMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_fly_tipping));
                if (date2.after(onehourbeforeTime)) {
                    blinkingMarkerArrayList.add(crimeAlertMarker);
                    crimeAlertMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_fly_tipping_red));
                    handler.postDelayed(new BlinkMarker(crimeAlertMarker, i), blinkTime);
                }

            } else if (listMapAlerts.get(i).getType().equalsIgnoreCase("SUSPICIOUS LOITERING")) {
                crimeAlertMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_suspicious_loitering_icon));
                if (date2.after(onehourbeforeTime)) {
                    blinkingMarkerArrayList.add(crimeAlertMarker);
                    crimeAlertMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_suspicious_loitering_icon_red));
                    handler.postDelayed(new BlinkMarker(crimeAlertMarker, i), blinkTime);
                }

            } else if (listMapAlerts.get(i).getType().equalsIgnoreCase("MISSING PERSON")) {
                crimeAlertMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_missing_person));
                if (date2.after(onehourbeforeTime)) {
                    blinkingMarkerArrayList.add(crimeAlertMarker);
                    crimeAlertMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_missing_person_red));
                    handler.postDelayed(new BlinkMarker(crimeAlertMarker, i), blinkTime);
                }

            } else if (listMapAlerts.get(i).getType().equalsIgnoreCase("ANIMAL POISONING")) {
                crimeAlertMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_animal_poisoning));
                if (date2.after(onehourbeforeTime)) {
                    blinkingMarkerArrayList.add(crimeAlertMarker);
                    crimeAlertMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_animal_poisoning_red));
                    handler.postDelayed(new BlinkMarker(crimeAlertMarker, i), blinkTime);
                }

            } else if (listMapAlerts.get(i).getType().equalsIgnoreCase("SUSPICIOUS LOITERING")) {
                crimeAlertMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_suspicious_loitering_icon));
                if (date2.after(onehourbeforeTime)) {
                    blinkingMarkerArrayList.add(crimeAlertMarker);
                    crimeAlertMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_suspicious_loitering_icon_red));
                    handler.postDelayed(new BlinkMarker(crimeAlertMarker, i), blinkTime);
                }

            } else if (listMapAlerts.get(i).getType().equalsIgnoreCase("BURGLARY")) {
                crimeAlertMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_burglary));
                if (date2.after(onehourbeforeTime)) {
                    blinkingMarkerArrayList.add(crimeAlertMarker);
                    crimeAlertMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_burglary_red));
                    handler.postDelayed(new BlinkMarker(crimeAlertMarker, i), blinkTime);
                }

            } else if (listMapAlerts.get(i).getType().equalsIgnoreCase("TRAFFIC ACCIDENT")) {
                crimeAlertMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_traffic_accident));
                if (date2.after(onehourbeforeTime)) {
                    blinkingMarkerArrayList.add(crimeAlertMarker);
                    crimeAlertMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_traffic_accident_red));
                    handler.postDelayed(new BlinkMarker(crimeAlertMarker, i), blinkTime);
                }

            } else if (listMapAlerts.get(i).getType().equalsIgnoreCase("NUISANCE BEHAVIOUR")) {
                crimeAlertMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_nuisance_behaviour));
                if (date2.after(onehourbeforeTime)) {
                    blinkingMarkerArrayList.add(crimeAlertMarker);
                    crimeAlertMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_nuisance_behaviour_red));
                    handler.postDelayed(new BlinkMarker(crimeAlertMarker, i), blinkTime);
                }

            } else if (listMapAlerts.get(i).getType().equalsIgnoreCase("OTHER") || listMapAlerts.get(i).getType().equalsIgnoreCase("NONE OF THE ABOVE")) {
                crimeAlertMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_other));
                if (date2.after(onehourbeforeTime)) {
                    blinkingMarkerArrayList.add(crimeAlertMarker);
                    crimeAlertMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_other_red));
                    handler.postDelayed(new BlinkMarker(crimeAlertMarker, i), blinkTime);
                }

            } else {
                crimeAlertMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_alert_warning));
                if (date2.after(onehourbeforeTime)) {
                    blinkingMarkerArrayList.add(crimeAlertMarker);
                    crimeAlertMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.alert_red_marker));
                    handler.postDelayed(new BlinkMarker(crimeAlertMarker, i), blinkTime);
                }
            }

        }
        // The UI-thread caller also hides it, but this keeps the spinner off when setDetailsMap is
        // reached by another path.
        progressBar.setVisibility(View.GONE);
        // Only with at least one alert are the location check and the bounds camera move
        // attempted. Failures there are logged and leave the earlier zoom-15 camera move in
        // effect.
        if (marker_count > 0) {
            try {

                locationTrack();
                LatLngBounds bounds = builder.build();
                // 50 is the padding in pixels kept between the bounds and the map edges.
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            String message = "There are no activities to show within 5km radius of your Home Location";
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        gpsLocationService = new GPSLocationService(this);
        if (map != null) {
            mapUiSettings = map.getUiSettings();
            mapUiSettings.setZoomControlsEnabled(false);
            mapUiSettings.setCompassEnabled(false);
            mapUiSettings.setMyLocationButtonEnabled(false);
            mapUiSettings.setAllGesturesEnabled(true);
            mapUiSettings.setRotateGesturesEnabled(true);
            mapUiSettings.setScrollGesturesEnabled(true);
            mapUiSettings.setZoomGesturesEnabled(true);

            // Returning here skips every listener below, so without fine or coarse location
            // permission tapping a marker or the map does nothing.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // setMyLocationEnabled requires a location permission, which the check above
            // guarantees; the built-in location dot stays off.
            map.setMyLocationEnabled(false);
            map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    // Tapping empty map closes the details panel.
                    mLayout.collapse();
                }
            });
            map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    setBottomPanelLayout(marker);
                    // Returning false keeps the map's default behaviour of centring on the marker
                    // and opening its info window, in addition to filling the panel.
                    return false;
                }
            });
            map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    if (!marker.getTitle().contains("User's location")) {
                        // The home marker never expands the panel, because it has no alert
                        // details.
                        mLayout.expand();

                    }
                }
            });

        }
    }

    /**
     * Walks the blinking markers in order, showing hidden ones, until it meets a visible one; it
     * hides that one and returns. With A and B both visible, the first call hides A; the next
     * shows A and hides B; the next hides A again.
     */
    private void startBlinking() {
        for (Marker marker : blinkingMarkerArrayList) {
            Log.d(TAG, marker.getTitle());
            if (marker.isVisible()) {
                marker.setVisible(false);
                return;
            }
            marker.setVisible(true);
        }
    }


    /**
     * Toggles one marker's alpha between 0 and 1 on each run and reposts itself on the shared
     * handler while blinkingFlag is true.
     */
    class BlinkMarker implements Runnable {
        int count;
        Marker blinkMarker;

        BlinkMarker(Marker marker, int i) {
            blinkMarker = marker;
            count = i;
        }


        @Override
        public void run() {
            // Alpha is used instead of visibility, so the marker keeps its place and a hidden one
            // stays the same marker object.
            if (blinkMarker.getAlpha() > 0) {
                blinkMarker.setAlpha(0.0f);
            } else {
                blinkMarker.setAlpha(1.0f);
            }
            // Once blinkingFlag is false this run is the last, and the marker stays at the alpha
            // just set.
            if (blinkingFlag)
                handler.postDelayed(this, blinkTime);

        }
    }

    /**
     * Pending runnables are not removed from the handler; each one runs one more time and then
     * stops reposting.
     */
    private void stopBlinking() {
        blinkingFlag = false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.refresh:
                // Ignored while a load is running; isRefresh is set false here and back to true
                // when CrimeList.onPostExecute finishes.
                if (isRefresh) {
                    isRefresh = false;
                    if (new Connectivity(MapActivity.this).isAvailable()) {
                        if (listMapAlerts != null && listMapAlerts.size() > 0) {
                            Log.d(TAG, "onClick: ");
                            listMapAlerts = new ArrayList<Data>();

                        }
                        // Removes every marker, including the home and current-location ones, so
                        // CrimeList and setDetailsMap can redraw from scratch.
                        map.clear();
                        map_try_check = true;
                        new CrimeList().execute();
                    } else {
                        Toast.makeText(MapActivity.this, "Internet connection not available", Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.my_location:
                // isLocationAvailable refreshes the stored position and shows its own toast; this
                // branch only stops location updates when no fix is found.
                if (!isLocationAvailable()) {
                    gpsLocationService.stopLocationUpdates();
                }
                break;
            case R.id.zoomin:
                // Steps the zoom level by one in each direction, with animation.
                map.animateCamera(CameraUpdateFactory.zoomIn());
                break;
            case R.id.zoomout:
                map.animateCamera(CameraUpdateFactory.zoomOut());
                break;

        }
    }

    /**
     * Provider enable and disable events are not handled; isGPSEnable checks the providers again
     * on demand.
     */
    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    /**
     * Sizes the image memory cache at one eighth of the app's per-process memory class. With a
     * memory class of 64 MB that is 8,388,608 bytes, and the FIFO cache is capped 1,000,000 bytes
     * lower, at 7,388,608. Loading runs on 5 threads at priority NORM_PRIORITY − 2 = 3, newest
     * request first, so the photo for the latest tapped marker is fetched ahead of older ones.
     */
    private void initImageLoader() {
        int memoryCacheSize;
        // ECLAIR is API level 5; below that the fixed 2 MB size is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            int memClass = ((ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE))
                    .getMemoryClass();
            memoryCacheSize = (memClass / 8) * 1024 * 1024;
        } else {
            memoryCacheSize = 2 * 1024 * 1024;
        }
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .threadPoolSize(5)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .memoryCacheSize(memoryCacheSize)
                .memoryCache(new FIFOLimitedMemoryCache(memoryCacheSize - 1000000))
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO).enableLogging()
                .build();
        ImageLoader.getInstance().init(config);
    }

    /**
     * Required by LocationListener; status changes are not acted on.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    /**
     * Custom info-window renderer. Its constructor inflates marker_info and points the shared
     * viewHolderItem at that layout's views, so after it is built the panel methods write into the
     * info-window layout.
     */
    public class MyInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        private final View myContentsView;
        ImageLoader imgLoader;
        Typeface font = Typeface.createFromAsset(getAssets(), "helvetica_neue_bold.ttf");

        MyInfoWindowAdapter() {
            myContentsView = getLayoutInflater().inflate(R.layout.marker_info, null);
            if (myContentsView != null) {
                viewHolderItem = new ViewHolderItem();
                viewHolderItem.first_layout = (RelativeLayout) myContentsView.findViewById(R.id.first_lay);
                viewHolderItem.imageView_info = (ImageView) myContentsView.findViewById(R.id.info_image);
                viewHolderItem.imageShareButton = (ImageView) myContentsView.findViewById(R.id.share_crime_info_window);
                viewHolderItem.tvTitle = (TextView) myContentsView.findViewById(R.id.title);
                viewHolderItem.tvTitle1 = (TextView) myContentsView.findViewById(R.id.title2);
                viewHolderItem.tvSnippet = (TextView) myContentsView.findViewById(R.id.info);
                myContentsView.setTag(viewHolderItem);
            } else {
                viewHolderItem = (ViewHolderItem) myContentsView.getTag();
            }
        }

        @Override
        public View getInfoContents(Marker marker) {
            if (marker != null && marker.isInfoWindowShown()) {
                marker.hideInfoWindow();
                marker.showInfoWindow();
            }
            return null;
        }

        @Override
        public View getInfoWindow(final Marker marker) {

            viewHolderItem.tvTitle.setText(marker.getTitle());
            viewHolderItem.tvSnippet.setText(marker.getSnippet());

            if (marker.getTitle().contains("User's location")) {
                viewHolderItem.imageShareButton.setVisibility(View.GONE);
                viewHolderItem.imageView_info.setVisibility(View.GONE);

            } else {
                viewHolderItem.imageShareButton.setVisibility(View.VISIBLE);
                viewHolderItem.imageView_info.setVisibility(View.VISIBLE);
            }

            if (has_markers.get(marker.getId()) != null) {

                viewHolderItem.tvTitle1.setVisibility(View.GONE);
                viewHolderItem.first_layout.setVisibility(View.VISIBLE);
                try {
                    String imageUrl = listMapAlerts.get(has_markers.get(marker.getId())).getPhoto();
                    if (imageUrl != null && !imageUrl.equalsIgnoreCase("null") && !imageUrl.equalsIgnoreCase("")) {
                        Log.d(TAG, "" + imageUrl);

                        imageLoader.displayImage(imageUrl, viewHolderItem.imageView_info, options, new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                                super.onLoadingStarted(imageUri, view);
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                super.onLoadingComplete(imageUri, view, loadedImage);
                                progressBar.setVisibility(View.GONE);
                                viewHolderItem.imageView_info.setVisibility(View.VISIBLE);
                                viewHolderItem.imageShareButton.setVisibility(View.VISIBLE);
                                // The info window is drawn from the view's state at show time, so
                                // it is re-shown to pick up the image that just loaded.
                                getInfoContents(marker);
                                Log.d(TAG, "onLoadingComplete");
                            }
                        });
                    } else {
                        viewHolderItem.imageView_info.setImageResource(R.drawable.placeholder);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                viewHolderItem.first_layout.setVisibility(View.GONE);
            }

            return myContentsView;
        }
    }

    /**
     * Title:- getIMEI
     * Description:- get the IMEI code
     */
    private String getIMEI() {
        TelephonyManager telephoneManager = (TelephonyManager) this
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        return telephoneManager.getDeviceId();
    }

    /**
     * Looks for a cached file for the URL first and returns its decoded bitmap. On a miss it
     * downloads the URL into that same file and decodes it. Any Throwable, including
     * OutOfMemoryError, is logged and ends in null.
     */
    public static Bitmap getBitmap(String url, Context mContext) {
        FileCache fileCache = new FileCache(mContext);
        MemoryCache memoryCache = new MemoryCache();
        File f = fileCache.getFile(url);
        Bitmap b = decodeFile(f);
        if (b != null)
            return b;

        try {
            URL url_https = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) url_https.openConnection();
            conn.setConnectTimeout(NetWorkRequestConfig.MY_SOCKET_TIMEOUT_MS);
            conn.setReadTimeout(NetWorkRequestConfig.MY_SOCKET_TIMEOUT_MS);
            // Redirects are followed within the same protocol by HttpURLConnection; the timeouts
            // match the Volley requests.
            conn.setInstanceFollowRedirects(true);
            InputStream is = conn.getInputStream();
            OutputStream os = new FileOutputStream(f);
            Utils.CopyStream(is, os);
            os.close();
            conn.disconnect();
            return decodeFile(f);
        } catch (Throwable ex) {
            ex.printStackTrace();
            if (ex instanceof OutOfMemoryError)
                memoryCache.clear();
            return null;
        }
    }

    /**
     * Decodes in two passes. The first reads only the image size; the second decodes with a
     * power-of-two sample size so that neither side drops below 126 pixels. A file that cannot be
     * opened yields null, which getBitmap treats as a cache miss.
     */
    private static Bitmap decodeFile(File f) {
        try {
            // Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            // With inJustDecodeBounds set, decodeStream returns no bitmap and only fills outWidth
            // and outHeight.
            o.inJustDecodeBounds = true;
            FileInputStream stream1 = null;
            try {
                stream1 = new FileInputStream(f);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            BitmapFactory.decodeStream(stream1, null, o);
            final int REQUIRED_SIZE = 126;

            // Find the correct scale value. It should be the power of 2.
            int width_tmp = o.outWidth, height_tmp = o.outHeight;
            int scale = 1;
            // For a 1000×800 image: 500×400 passes, scale 2; 250×200 passes, scale 4; the next
            // halving gives 125, below 126, so it stops and the decode is about 250×200.
            while (true) {
                if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE)
                    break;
                width_tmp /= 2;
                height_tmp /= 2;
                scale *= 2;
            }

            // Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            FileInputStream stream2 = new FileInputStream(f);
            Bitmap bitmap = BitmapFactory.decodeStream(stream2, null, o2);
            stream1.close();
            stream2.close();
            return bitmap;
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (mLayout.isExpanded()) {
            mLayout.collapse();
        } else {

            if (listMapAlerts != null && listMapAlerts.size() > 0) {
                finish();

            } else {
                finish();
            }
        }

    }

    /**
     * Fetches a shareable link for one alert. onPreExecute shows progress on the UI thread,
     * doInBackground posts the request through RestApi, and onPostExecute opens the share chooser
     * or shows a generic failure toast.
     */
    public class GetShareCrimeUrl extends AsyncTask<Void, Void, Boolean> {
        HashMap<String, String> requestParams = new HashMap<String, String>();
        JSONArray jsonArray = null;
        JSONObject jsonObject = null;
        private String urlShare;

        public GetShareCrimeUrl(HashMap<String, String> requestParams) {
            this.requestParams = requestParams;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean f = false;
            try {
                Log.d("Params", "" + requestParams);
                // Send Http Request To Backend Server
                RestApi restObject = new RestApi();
                // The request runs here, off the main thread, against the URL held in the
                // get_share_url string resource.
                String json = restObject.getResponseNew(getString(R.string.get_share_url), requestParams);
                Log.d("GetMapDetails", "" + json);

                try {
                    jsonObject = new JSONObject(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Stays null when the reply was not valid JSON, which leaves the result false.
                if (jsonObject != null) {
                    Log.d(TAG, jsonObject.toString());
                    String success = jsonObject.getString("success");
                    // Only a success value of "1" together with a "url" field gives true; a
                    // missing "success" field throws and is caught below.
                    if (success.equals("1")) {
                        try {
                            urlShare = jsonObject.getString("url");
                            f = true;
                        } catch (JSONException e) {
                            f = false;
                            e.printStackTrace();

                        }

                    } else {
                        f = false;
                    }
                }


            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // False for every failure: bad JSON, a non-"1" success value, a missing url or any
            // other exception.
            return f;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The chooser text is share_crime_text, a space and the returned URL, as in
            // shareCrimeUrl.
            if (result) {
                Log.d(TAG, "onPostExecute: " + urlShare);
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // Add data to the intent, the receiving app will decide what to do with it.
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_crime_text) + " " + urlShare);
                startActivity(Intent.createChooser(shareIntent, "Share the crime using"));
            } else {
                Toast.makeText(MapActivity.this, "Something went wrong! Please try later.", Toast.LENGTH_SHORT).show();
            }
            progressBar.setVisibility(View.GONE);

        }


    }

    /**
     * Loads the alerts on a background thread and draws them. onPreExecute builds the request and
     * resets the list on the UI thread, doInBackground posts it and keeps the "data" array when
     * success is "1", and onPostExecute turns the array into Data objects and calls setDetailsMap.
     * On failure it shows the server's error text in a dialog.
     */
    public class CrimeList extends AsyncTask<Void, Void, Boolean> {
        HashMap<String, String> requestParams = new HashMap<String, String>();
        JSONArray jsonArray = null;
        JSONObject jsonObject = null;
        String message;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            // An ArrayList replaces any fixed-size list from parseCrimeAlerts, so the clear() in
            // doInBackground does not fail.
            listMapAlerts = new ArrayList<>();
            // using AsyncTask to get all detail over network
            requestParams.put("imei", imei_no);
            // Parameters are captured on the UI thread before the background work starts.
            requestParams.put("security_company_name", preferences.getString("company_name", null));
            Log.d("GetUserDetails", "user_imei" + imei_no);
        }


        @Override
        protected Boolean doInBackground(Void... parms) {
            boolean f = false;
            try {
                Log.d("Params", "" + requestParams);
                // Send Http Request To Backend Server
                RestApi restObject = new RestApi();
                // The crimes URL comes from the get_crimes_url string resource.
                String json = restObject.getResponseNew(getString(R.string.get_crimes_url), requestParams);
                Log.d("GetMapDetails", "" + json);

                try {
                    jsonObject = new JSONObject(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (jsonObject != null) {
                    Log.d(TAG, jsonObject.toString());
                    String success = jsonObject.getString("success");
                    if (success.equals("1")) {
                        try {
                            // Throws when "data" is missing or not an array; the catch makes the
                            // result false.
                            jsonArray = jsonObject.getJSONArray("data");

                            if (!jsonArray.equals("")) {
                                if (listMapAlerts != null && listMapAlerts.size() > 0) {
                                    Log.d(TAG, "doInBackground: list clear");
                                    listMapAlerts.clear();
                                }

                                f = true;
                            } else {
                                String latHome = preferences.getString("lat", null);
                                String longHome = preferences.getString("log", null);
                                if (latHome != null && longHome != null) {
                                    gpsLocationService.stopLocationUpdates();
                                    String message = "There are no activities to show within 5KM radius of your Home Location";
                                    Toast.makeText(MapActivity.this, message, Toast.LENGTH_LONG).show();
                                    f = false;
                                }


                            }

                        } catch (JSONException e) {
                            f = false;
                            e.printStackTrace();

                        }

                    } else {
                        // Kept for onPostExecute's dialog. If "error" is missing, the exception
                        // leaves message null and the dialog shows no text.
                        message = jsonObject.getString("error");
                        f = false;
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return f;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Runs on the UI thread, so building markers and touching views here is allowed.
            if (result) {

                try {
                    // A new list, so indexes stored in has_markers by setDetailsMap line up with
                    // this list and not with the JSON array.
                    listMapAlerts = new ArrayList<Data>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject objAlert = jsonArray.getJSONObject(i);
                        // Alerts with an empty lat or lng are skipped, so list positions can
                        // differ from array positions; setDetailsMap reads coordinates only from
                        // alerts that passed this check.
                        if (!objAlert.getString("lng").equals("") && !objAlert.getString("lat").equals("")) {
                            Data objMapAlertList = new Data();
                            // The raw time is stored first and replaced by the reformatted one
                            // below. When either parse fails, the raw time stays and no date is
                            // set.
                            objMapAlertList.setTime(objAlert.getString("time"));
                            objMapAlertList.setDescription(objAlert.getString("description"));
                            objMapAlertList.setPrivacy(objAlert.getString("privacy"));
                            objMapAlertList.setActual(objAlert.getString("actual"));
                            objMapAlertList.setCrime_id(objAlert.getString("crime_id"));
                            objMapAlertList.setDbName(objAlert.getString("dbName"));

                            // Server formats are "MM-dd-yyyy" and "HH:mm:ss"; for example time
                            // "14:30:45" becomes "14:30", and the date keeps its form, so
                            // setDetailsMap can parse "date time" with "MM-dd-yyyy HH:mm".
                            SimpleDateFormat input = new SimpleDateFormat("MM-dd-yyyy");
                            SimpleDateFormat inDate = new SimpleDateFormat("HH:mm:ss");
                            try {
                                Date inputDate = input.parse(objAlert.getString("date"));
                                Date inTime = inDate.parse(objAlert.getString("time"));
                                String dateChange = formatter_date.format(inputDate);
                                String timeChange = formatter_time.format(inTime);
                                objMapAlertList.setDate(dateChange);
                                objMapAlertList.setTime(timeChange);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            objMapAlertList.setLng(objAlert.getString("lng"));
                            objMapAlertList.setType(objAlert.getString("type"));
                            objMapAlertList.setWitnessed(objAlert.getString("witnessed"));
                            objMapAlertList.setPhoto(objAlert.getString("photo"));
                            objMapAlertList.setLat(objAlert.getString("lat"));
                            // Adding alert to list
                            listMapAlerts.add(objMapAlertList);
                        }
                        // Set on every pass through the array, including for skipped alerts.
                        check_array = true;
                    }

                    // Requires onMapReady to have set map, because setDetailsMap adds markers and
                    // moves the camera.
                    setDetailsMap();

                } catch (JSONException e) {
                    // A malformed alert object stops the whole conversion, so setDetailsMap is not
                    // called and no markers are drawn.
                    check_array = false;
                    e.printStackTrace();
                }

            } else {

                // show the server's error message without a title
                String title = null;
                AlertDialogManager alertDialogManager = new AlertDialogManager();
                alertDialogManager.showAlertDialog(MapActivity.this, title,
                        message, false);
            }
            // Both branches end here, so the spinner is always hidden and refresh is allowed again
            // after each load.
            progressBar.setVisibility(View.GONE);
            isRefresh = true;
        }

    }

}
