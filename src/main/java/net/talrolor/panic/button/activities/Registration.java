/*
 * Registration screen: it collects the user's name, email, mobile, farm, nearest town, region,
 * radius, home location, profile photo and up to 34 phone numbers, checks them, and posts them as
 * a multipart form to the registration URL. onCreate starts the location service, the Google API
 * client, an optional billing bind and a company lookup, and prefills the form from the server
 * through GetUserDetails when a connection exists. Submitting runs register, then validate,
 * Check_box and UploadDataToURl. Its background step saves the profile to shared preferences, and
 * its finish texts newly added numbers through SMSSender, then opens PressButton or closes.
 * Activity-result request codes route picked contacts and cropped images back into the matching
 * fields. The typed values live in fields that all these methods share.
 */
package net.talrolor.panic.button.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import net.talrolor.panic.button.Connectivity;
import net.talrolor.panic.button.GPSLocationService;
import net.talrolor.panic.button.R;
import net.talrolor.panic.button.RestApi;
import net.talrolor.panic.button.SmsDeliveredReceiver;
import net.talrolor.panic.button.SmsSentReceiver;
import net.talrolor.panic.button.async.GetCompaniesAsync;
import net.talrolor.panic.button.image.MultipartUtility;
import net.talrolor.panic.button.interfaces.GetCompaniesList;
import net.talrolor.panic.button.modal.CompanyDetail;
import net.talrolor.panic.button.util.Constants;
import net.talrolor.panic.button.util.MyVolley;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the Google API client callbacks, focus and click listeners, the map-ready callback
 * and GetCompaniesList, so this activity itself receives the location, map and company-lookup
 * callbacks it registers in onCreate and eventHandling.
 */
@SuppressLint("SimpleDateFormat")
public class Registration extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, View.OnFocusChangeListener, View.OnClickListener, OnMapReadyCallback, GetCompaniesList {
    /**
     * Billing service stub, set when the bind from setUpMonthlySubscription connects and cleared
     * on disconnect; onDestroy unbinds only while this is non-null.
     */
    IInAppBillingService mService;
    /**
     * Request bundle holding the product ids under ITEM_ID_LIST, and the response bundle returned
     * by getSkuDetails.
     */
    private Bundle querySkus, skuDetails;
    /**
     * Connection callbacks for the billing bind; onServiceConnected builds the product-id request
     * and schedules the detail query, and onServiceDisconnected drops the stub.
     */
    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);

            ArrayList<String> skuList = new ArrayList<>();
            skuList.add("premium_upgrade");
            skuList.add("gas");
            querySkus = new Bundle();
            querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

            // Query the product details shortly after binding
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        skuDetails = mService.getSkuDetails(3, getPackageName(), "inapp", querySkus);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                    // Entries are read only when RESPONSE_CODE equals BILLING_RESPONSE_RESULT_OK
                    // (0); each DETAILS_LIST entry is a JSON string whose productId and price are
                    // read, and a malformed entry is logged and skipped without stopping the loop.
                    if (skuDetails.getInt("RESPONSE_CODE") == BILLING_RESPONSE_RESULT_OK) {
                        for (String thisResponse : skuDetails.getStringArrayList("DETAILS_LIST")) {
                            try {
                                JSONObject object = new JSONObject(thisResponse);
                                String sku = object.getString("productId");
                                String price = object.getString("price");
                                // Only an entry whose productId is monthlySubscription sets the
                                // price; any other entry leaves mMonthlySubscriptionPrice as it
                                // was.
                                if (sku.equals("monthlySubscription")) {
                                    mMonthlySubscriptionPrice = price;
                                }
                                Log.d(TAG, "onServiceConnected: mMonthlySubscriptionPrice:>" + mMonthlySubscriptionPrice);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, 100);
        }
    };
    /**
     * Map handed over by onMapReady; locationByMarker and the map click listener draw on it, so
     * both depend on getMapAsync having called back first.
     */
    GoogleMap map;
    SupportMapFragment mySupportMapFragment;
    FragmentManager myFragmentManager;
    private TextView declineButton;
    private TextView clear_map;
    private TextView text_tital;
    private TextView text_title;
    /**
     * Map dialog built once in dialogMap and reused by every locationByMarker call.
     */
    Dialog dialog;
    /**
     * 1 when the panic SMS checkbox is ticked at submit time, else 0; set by Check_box.
     */
    int sendPanicSMS;
    /**
     * Billing result code that marks a successful detail query.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private CheckBox notifyUsersCB, sent_notification, sound_notification, shareMyLocation, recieveLocationNotification,
            isShakeActivated;
    private String provider;
    /**
     * Checkbox states turned into 1 or 0 by Check_box so they can be sent as form fields.
     */
    private int sendNotificationInt;
    private int countrySpinnerCount;
    private int companySpinnerCount;
    private boolean isCountryPopupOpened;
    private Spinner countrySpinner, companySpinner, spinnerRange, spinnerProvince;
    private EditText otherCompanyName;
    private EditText otherCompanyNo;
    private int shareMyLocationInt;
    private int recieveLocationNotificationInt;
    private boolean flagCompanySpinner;
    private TextView tvCurrentLocation;
    private TextView tvMapLocation;
    private View fadeLayoutContacts;
    private View fadeLayoutSendPanicSMS;
    private LinearLayout locationByGps, locationByMap;
    private LinearLayout locationLayout;
    private LinearLayout mapLocationLayout;
    private UiSettings mapUiSettings;
    private ProgressBar locationProgressBar;
    private AutoCompleteTextView contact1ET, contact2ET, contact3ET, contact4ET, contact5ET, insertContact1ET, insertContact2ET,
            insertContact3ET, insertContact4ET;
    private EditText fnameET, lnameET, emailET, cemailET, mobileET, farmNameET, nearestTownEt,
            companyNumberET;
    private ImageView addImage;
    private Context context;
    /**
     * Gate for map taps: onMapClick copies the tapped coordinates into lat_ and log_ only while
     * this is true, and draws the marker either way.
     */
    private boolean check_location = false;
    private boolean my_location_check = true;
    private ProgressBar progressBarOnSubmit, progressBarSmall, addImgProgressBar;
    private int chooserType;
    private File mediaStorageDir;
    private String filePath;
    private String thumbnailFilePath;
    private String originalFilePath;
    private String thumbnailSmallFilePath;
    /**
     * Restored from the instance state; when true, onRestoreInstanceState calls populateData to
     * reload the thumbnail.
     */
    private boolean isActivityResultOver = false;
    /**
     * True while the server photo is being fetched in setValuesToForm; captureImage refuses to
     * start the cropper until the Picasso callback clears it.
     */
    private boolean isDownloadingImage;

    GoogleApiClient mGoogleApiClient;
    /**
     * Device id from getDeviceDetails, or an empty string when READ_PHONE_STATE is not granted;
     * sent as user_imei in both the lookup and the registration request.
     */
    private String imei_no;
    private String device_name;
    /**
     * Form values copied from the text fields by register just before validate reads them; radius
     * is filled by the range spinner listener.
     */
    private String fname, lname, email, cemail, mobile, userID, farmName, nearestTown, radius = "";
    private String contact1, contact2, contact3, contact4, contact5;
    /**
     * Defaults until processList supplies the first company; register then overwrites
     * companyNumber with whatever the emergency-number field holds.
     */
    private String companyName = "Sample Company";
    private String companyNumber = "0100000000", countrySelected = "", regId = "";

    /**
     * Its checked state enables or disables the five contact fields and decides whether validate
     * demands the first contact.
     */
    private CheckBox sendPanicCB = null;

    private ArrayList<String> companyList, radiusList, provinceList;
    private ArrayList<String> companyNumbersList, companyNameList;

    /**
     * Number of visible extra contact rows, from 0 to otherContactLimit; it is also the index of
     * the next row to reveal in the three parallel arrays below.
     */
    public int otherContactCount = 0;
    public int otherContactLimit = 25;
    /**
     * Extra-row numbers joined with commas by register, and split again after upload or when
     * prefilling from the server.
     */
    public String otherContacts = "";
    /**
     * Parallel arrays: index i holds the container, picker icon and number field of extra row i,
     * so all three must keep the same length and order as otherContactLimit (25).
     */
    public int[] otherContactLayoutArray = {R.id.other_layout1, R.id.other_layout2, R.id.other_layout3, R.id.other_layout4,
            R.id.other_layout5, R.id.other_layout6, R.id.other_layout7, R.id.other_layout8, R.id.other_layout9,
            R.id.other_layout10, R.id.other_layout11, R.id.other_layout12, R.id.other_layout13, R.id.other_layout14,
            R.id.other_layout15, R.id.other_layout16, R.id.other_layout17, R.id.other_layout18, R.id.other_layout19,
            R.id.other_layout20, R.id.other_layout21, R.id.other_layout22, R.id.other_layout23, R.id.other_layout24,
            R.id.other_layout25};

    public int[] otherContactImageArray = {R.id.add_other_cont1, R.id.add_other_cont2, R.id.add_other_cont3, R.id.add_other_cont4,
            R.id.add_other_cont5, R.id.add_other_cont6, R.id.add_other_cont7, R.id.add_other_cont8, R.id.add_other_cont9,
            R.id.add_other_cont10, R.id.add_other_cont11, R.id.add_other_cont12, R.id.add_other_cont13, R.id.add_other_cont14,
            R.id.add_other_cont15, R.id.add_other_cont16, R.id.add_other_cont17, R.id.add_other_cont18, R.id.add_other_cont19,
            R.id.add_other_cont20, R.id.add_other_cont21, R.id.add_other_cont22, R.id.add_other_cont23, R.id.add_other_cont24,
            R.id.add_other_cont25};
    public int[] otherConatctArray = {
            R.id.other_contact1, R.id.other_contact2, R.id.other_contact3, R.id.other_contact4, R.id.other_contact5, R.id.other_contact6,
            R.id.other_contact7, R.id.other_contact8, R.id.other_contact9, R.id.other_contact10, R.id.other_contact11, R.id.other_contact12,
            R.id.other_contact13, R.id.other_contact14, R.id.other_contact15, R.id.other_contact16, R.id.other_contact17, R.id.other_contact18,
            R.id.other_contact19, R.id.other_contact20, R.id.other_contact21, R.id.other_contact22, R.id.other_contact23, R.id.other_contact24,
            R.id.other_contact25
    };
    /**
     * Four further number fields, picked with request codes 31 to 34 and joined into
     * extraEmergencyContacts.
     */
    public int[] extraConatctArray = {
            R.id.actv_contact1, R.id.actv_contact2, R.id.actv_contact3, R.id.actv_contact4
    };
    private CheckBox notifyResponder;
    private int notifyResponderNotificationInt;
    /**
     * Permission request codes; onRequestPermissionsResult acts only on REQUEST_READ_PHONE_STATE.
     */
    private final int REQUEST_READ_PHONE_STATE = 100;
    private final int REQUEST_ACCESS_FINE_LOCATION = 200;
    private final int REQUEST_READ_EXTERNAL_STORAGE = 101;

    /**
     * Filled from the GPS fix in isLocaitonAvailable and only logged.
     */
    private double altitude;
    private float accuracy;

    /**
     * Bitmap that UploadDataToURl writes to a PNG and sends when photoTaken is true.
     */
    private Bitmap photo;
    /**
     * Set true by any successful image load (cropped file or server photo) and restored from the
     * instance state.
     */
    private boolean photoTaken;
    /**
     * Numbers that receive the welcome SMS; built in the upload background step from the submitted
     * numbers that were not in savedNumbers.
     */
    private List<String> contactsList;
    /**
     * Snapshot of the numbers saved by the last successful registration, read once in onCreate so
     * that only newly added numbers are texted.
     */
    private Set<String> savedNumbers;
    private String network_provider;
    private String extraEmergencyContacts;
    /**
     * File location of the last cropped image; onResume, loadImage and the instance state use it
     * to show and keep the photo.
     */
    private Uri mImageCaptureUri;
    private String TAG = Registration.class.getSimpleName();
    /**
     * Country names with a leading hint entry, alpha codes, code-to-name and name-to-number maps,
     * all filled by loadCountryFromCsv.
     */
    private ArrayList<String> countryList;
    private ArrayList<String> countryAlpha;
    private String countryName = "South Africa";
    private String registration_date;
    private String photo_url;
    /**
     * Home coordinates as decimal strings; null means no location chosen, and validate accepts the
     * form once either of the two is set.
     */
    private String lat_, log_;
    private HashMap<String, String> countryNameHashMap;
    private HashMap<String, String> countryNumberHashMap;
    private boolean cancelDownload;
    private String mMonthlySubscriptionPrice;
    private LocationRequest mLocationRequest;
    /**
     * Text of the selected region spinner entry, including a placeholder label, which validate
     * rejects.
     */
    private String province;

    /**
     * Order matters here: preferences must exist before initializeUi restores checkbox states,
     * setUpDistanceList must fill radiusList before eventHandling builds the radius adapter, and
     * the views must be bound before GetUserDetails can prefill them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);

        context = Registration.this;

        //Getting GPS Location

        gpsLocationService = new GPSLocationService(Registration.this);
        // Asks the location service for a fix at once; isLocaitonAvailable later calls getLocation
        // on the same instance when the user taps the GPS option.
        gpsLocationService.getLocation();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        setupToolBar();

        // Also sets device_name and network_provider, but only when READ_PHONE_STATE is already
        // granted; otherwise all three stay unset or empty.
        imei_no = getDeviceDetails();

        buildGoogleApiClient();

        registration_date = getRegistrationDate();

        //Getting Last Accessed Numbers
        savedNumbers = preferences.getStringSet("numbers", null);
        // Null when no registration has been saved yet; an empty set lets the later contains
        // checks run without a null test.
        if (savedNumbers == null) {
            savedNumbers = new HashSet<String>();
        }

        //Getting Radius List
        setUpDistanceList();

        //Getting Country List
        loadCountryFromCsv(context);

        initializeUi();
        eventHandling();
        dialogMap();

        provinceList = new ArrayList<String>();
        provinceList.addAll(Arrays.asList(getResources().getStringArray(R.array.province_names)));

        Connectivity connectivity = new Connectivity(Registration.this);
        // Without a connection the popup's only button closes the activity, so the form is never
        // shown empty of server data.
        if (connectivity.isAvailable())
            new GetUserDetails().execute();
        else
            showInternetErrorPopup();

        // The billing bind is made only while isPurchased is false in preferences.
        if (!preferences.getBoolean("isPurchased", false))
            setUpMonthlySubscription(getIntent());

        // The lookup reports back through processList, which fills the emergency number and
        // companyName; GetUserDetails has already run its onPreExecute, so it sent companyName's
        // initial value, not the looked-up one.
        final GetCompaniesAsync getCompaniesAsync = new GetCompaniesAsync(Registration.this, getString(R.string.responder_get_companies_url), imei_no);
        getCompaniesAsync.getCompaniesList = this;
        getCompaniesAsync.execute();
    }

    /**
     * Replaces the standard action bar title with the custom actionbar_activity view and shows the
     * activation title in the registration colour.
     */
    private void setupToolBar() {
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.actionbar_activity);

        text_title = (TextView) findViewById(R.id.ab_title);
        text_title.setVisibility(View.VISIBLE);
        text_title.setText(R.string.activation);
        text_title.setTextColor(ContextCompat.getColor(this, R.color.header_bar_registration));

    }


    /**
     * Binds to the Play billing service by action and package with BIND_AUTO_CREATE; the product
     * query happens in mServiceConn once the bind connects, and onDestroy releases it.
     */
    private void setUpMonthlySubscription(Intent intent) {
        Intent serviceIntent =
                new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }


    /**
     * Reads the bundled CSV line by line: field 0 is the country name and field 1 its alpha code;
     * when a line has more than two fields, the last field is stored as the number for that name.
     * For a line "Name,XX,111" it adds Name to countryList, XX to countryAlpha, XX→Name and
     * Name→111.
     */
    private List<String[]> loadCountryFromCsv(Context context) {
        countryList = new ArrayList<>();
        countryList.add("Select country from list");
        countryAlpha = new ArrayList<>();
        countryNameHashMap = new HashMap<>();
        countryNumberHashMap = new HashMap<>();
        ArrayList<String[]> countryList = new ArrayList<>();
        AssetManager assetManager = context.getAssets();
        String line = "";
        InputStreamReader is = null;
        try {
            is = new InputStreamReader(assetManager.open("emergency_number_list_tidied.csv"));
            BufferedReader reader = new BufferedReader(is);
            try {
                while ((line = reader.readLine()) != null) {
                    String[] temps = line.split(",");
                    // Writes go to the countryList field, whose first entry is the hint added
                    // above, so country names start at index 1.
                    this.countryList.add(temps[0].trim());
                    countryAlpha.add(temps[1].trim());
                    countryNameHashMap.put(temps[1].trim(), temps[0].trim());
                    if (temps.length > 2) {
                        countryNumberHashMap.put(temps[0].trim(), temps[temps.length - 1].trim());
                    }
                }
            } catch (IOException e) {
            } finally {
                // The reader is closed in finally so a read error part way through still releases
                // the asset stream.
                try {
                    is.close();
                } catch (IOException e) {

                }
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        return countryList;
    }

    /**
     * Index 0 is a hint label, and the range listener turns it into a 5 km radius; setValuesToForm
     * finds the server's radius by text, so "20" selects index 5.
     */
    private void setUpDistanceList() {
        radiusList = new ArrayList<>();
        radiusList.add("Select Radius (KM)");
        radiusList.add("1");
        radiusList.add("3");
        radiusList.add("5");
        radiusList.add("10");
        radiusList.add("20");
        radiusList.add("50");
        radiusList.add("100");
        radiusList.add("200");
        radiusList.add("300");


    }


    /**
     * Builds a GoogleApiClient. Uses the {@code #addApi} method to request the
     * LocationServices API.
     */
    private void buildGoogleApiClient() {
        // Guard so repeated calls never build a second client.
        if (mGoogleApiClient != null) return;
        // enableAutoManage ties the client to this activity's lifecycle, and this activity
        // receives the connection-failure callback.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .enableAutoManage(this, this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
    }

    /**
     * Binds views and restores each checkbox from preferences, with defaults used when a key was
     * never written: contact notification, send notification and panic SMS default to checked,
     * mute and shake to unchecked.
     */
    private void initializeUi() {
        notifyUsersCB = ((CheckBox) findViewById(R.id.notify_contact));
        sent_notification = (CheckBox) findViewById(R.id.send_notification);
        sound_notification = (CheckBox) findViewById(R.id.sound_notification);
        isShakeActivated = (CheckBox) findViewById(R.id.isShakeActivated);
        shareMyLocation = (CheckBox) findViewById(R.id.share_my_location);
        recieveLocationNotification = (CheckBox) findViewById(R.id.recieve_panic_notification);
        sendPanicCB = ((CheckBox) findViewById(R.id.send_panic_contact));

        notifyUsersCB.setChecked(preferences.getBoolean("notify_contact", true));
        sent_notification.setChecked(preferences.getBoolean("send_notification", true));
        sound_notification.setChecked(preferences.getBoolean("muteAlerts", false));
        isShakeActivated.setChecked(preferences.getBoolean("isShakeActivated", false));
        sendPanicCB.setChecked(preferences.getBoolean("send_panic_contact", true));

        sound_notification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Mute and shake states are committed the moment they change, so they persist even
                // if the registration is never submitted.
                preferences.edit().putBoolean("muteAlerts", isChecked).commit();
            }
        });

        isShakeActivated.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                preferences.edit().putBoolean("isShakeActivated", isChecked).commit();
            }
        });


        // The confirmation dialog appears only when the box is ticked and shareMyLocation is not
        // yet true in preferences; its "not agree" button unticks the box again.
        shareMyLocation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (!preferences.getBoolean("shareMyLocation", false)) {
                        showShareLocationConfirmationDialog();
                    }
                }
            }
        });

        tvCurrentLocation = (TextView) findViewById(R.id.tv_current_location);
        tvMapLocation = (TextView) findViewById(R.id.tv_map_location);
        locationByGps = (LinearLayout) findViewById(R.id.ll_location_bygps);
        locationByMap = (LinearLayout) findViewById(R.id.ll_location_bymap);

        locationProgressBar = (ProgressBar) findViewById(R.id.progress_bar_small);

        // Label colours show the method used last time: isLocaitonAvailable sets current_text, and
        // the map dialog's OK button sets map_text.
        if (preferences.getBoolean("map_text", false))
            tvMapLocation.setTextColor(getResources().getColor(R.color.header_bar_registration));

        if (preferences.getBoolean("current_text", false))
            tvCurrentLocation.setTextColor(getResources().getColor(R.color.header_bar_registration));

        contact1ET = (AutoCompleteTextView) findViewById(R.id.contact1);
        contact2ET = (AutoCompleteTextView) findViewById(R.id.contact2);
        contact3ET = (AutoCompleteTextView) findViewById(R.id.contact3);
        contact4ET = (AutoCompleteTextView) findViewById(R.id.contact4);
        contact5ET = (AutoCompleteTextView) findViewById(R.id.contact5);

        insertContact1ET = (AutoCompleteTextView) findViewById(R.id.actv_contact1);
        insertContact2ET = (AutoCompleteTextView) findViewById(R.id.actv_contact2);
        insertContact3ET = (AutoCompleteTextView) findViewById(R.id.actv_contact3);
        insertContact4ET = (AutoCompleteTextView) findViewById(R.id.actv_contact4);


        fnameET = (EditText) findViewById(R.id.firstName);
        lnameET = (EditText) findViewById(R.id.lastName);
        emailET = (EditText) findViewById(R.id.email);
        cemailET = (EditText) findViewById(R.id.confirm_email);

        mobileET = (EditText) findViewById(R.id.mobile);
        farmNameET = (EditText) findViewById(R.id.farm_name);

        companyNumberET = (EditText) findViewById(R.id.emergency_number);
        nearestTownEt = (EditText) findViewById(R.id.nearest_town);

        addImage = (ImageView) findViewById(R.id.thumbnail);
        addImgProgressBar = (ProgressBar) findViewById(R.id.progbar_add_image);

        progressBarOnSubmit = (ProgressBar) findViewById(R.id.probar_onsubmit);
        progressBarSmall = (ProgressBar) findViewById(R.id.progressBarSmall);

        spinnerRange = (Spinner) findViewById(R.id.spinnerRange);
        spinnerProvince = (Spinner) findViewById(R.id.spinnerProvince);

        btnRegisterUser = (Button) findViewById(R.id.btn_save_details);

        fadeLayoutContacts = findViewById(R.id.sms_fade_layout);
        fadeLayoutSendPanicSMS = findViewById(R.id.sms_fade_layout_notifyContact);

        // Applies the saved panic-SMS state to the contact fields before the listener is attached,
        // because the earlier setChecked ran without a listener.
        if (preferences.getBoolean("send_panic_contact", true))
            enableContacts();
        else
            disableContacts();

        // Ticking or unticking the box switches the contact fields on or off immediately.
        sendPanicCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    enableContacts();
                else
                    disableContacts();
            }
        });
    }


    /**
     * Wires the two location options to onClick, fills the radius spinner and tracks the spinner
     * choices in radius and province; initializeUi must already have bound these views.
     */
    private void eventHandling() {
        locationByGps.setOnClickListener(this);
        locationByMap.setOnClickListener(this);


        ArrayAdapter<String> dataAdapterRadius;
        dataAdapterRadius = new ArrayAdapter<String>(getApplicationContext(), R.layout.item_adapter, radiusList);
        spinnerRange.setAdapter(dataAdapterRadius);

        spinnerRange.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the "Select Radius (KM)" hint, so radius falls back to "5";
                // choosing "20" at position 5 yields "20".
                if (position == 0) {
                    radius = "5";
                } else {
                    radius = spinnerRange.getSelectedItem().toString();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spinnerProvince.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Both branches store the label, so the placeholder text can reach province and is
                // later rejected by validate.
                if (position == 0) {
                    province = spinnerProvince.getSelectedItem().toString();
                } else {
                    province = spinnerProvince.getSelectedItem().toString();
                    Log.d(TAG, "onItemSelected: " + province);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        btnRegisterUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register(v);
            }
        });
    }

    /**
     * Submit button, bound in initializeUi and wired to register in eventHandling.
     */
    private Button btnRegisterUser;

    /**
     * Shows the contact hint, hides both fade overlays and enables the notify checkbox and the
     * five contact fields.
     */
    private void enableContacts() {
        Log.d(TAG, "enableContacts: ");
        ((TextView) findViewById(R.id.add_contact_hint)).setVisibility(View.VISIBLE);

        fadeLayoutSendPanicSMS.setVisibility(View.GONE);

        notifyUsersCB.setEnabled(true);

        fadeLayoutContacts.setVisibility(View.GONE);


        ((AutoCompleteTextView) findViewById(R.id.contact1)).setEnabled(true);
        ((AutoCompleteTextView) findViewById(R.id.contact2)).setEnabled(true);
        ((AutoCompleteTextView) findViewById(R.id.contact3)).setEnabled(true);
        ((AutoCompleteTextView) findViewById(R.id.contact4)).setEnabled(true);
        ((AutoCompleteTextView) findViewById(R.id.contact5)).setEnabled(true);
    }

    /**
     * Besides disabling the fields, it unticks the notify checkbox, so Check_box later saves
     * notify_contact as false and onPostExecute sends no SMS.
     */
    private void disableContacts() {
        Log.d(TAG, "disableContacts: ");
        ((TextView) findViewById(R.id.add_contact_hint)).setVisibility(View.GONE);


        notifyUsersCB.setEnabled(false);
        notifyUsersCB.setChecked(false);

        fadeLayoutContacts.setVisibility(View.VISIBLE);
        fadeLayoutSendPanicSMS.setVisibility(View.VISIBLE);

        ((AutoCompleteTextView) findViewById(R.id.contact1)).setEnabled(false);
        ((AutoCompleteTextView) findViewById(R.id.contact2)).setEnabled(false);
        ((AutoCompleteTextView) findViewById(R.id.contact3)).setEnabled(false);
        ((AutoCompleteTextView) findViewById(R.id.contact4)).setEnabled(false);
        ((AutoCompleteTextView) findViewById(R.id.contact5)).setEnabled(false);
    }

    /**
     * Reads the push registration token from the separate successive_firebase preferences; it is
     * null when absent, and the upload then omits device_token.
     */
    public void gcm_id() {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("successive_firebase", Context.MODE_PRIVATE);
        regId = prefs.getString("regId", null);
    }

    /**
     * Worker thread that texts one message to each number in order, pausing five seconds after
     * each send; any exception ends the loop silently, so numbers after the failing one are not
     * texted.
     */
    class SMSSender extends Thread {
        Context context = null;
        String message = null;
        List<String> contacts = null;

        public SMSSender(Context context, String message, List<String> contacts) {
            this.context = context;
            this.message = message;
            this.contacts = contacts;
        }

        public void run() {
            try {
                for (int i = 0; i < contacts.size(); i++) {
                    // sendSMS belongs to the outer activity but runs on this worker thread.
                    sendSMS(contacts.get(i).toString().trim(), message);

                    Thread.sleep(Constants.MESSAGE_SLEEP_TIME);
                    System.out.println(contacts.get(i));
                }
            } catch (Exception ex) {

            }
        }
    }

    /**
     * Today's date as day-month-year (dd-MM-yyyy); the upload sends its own yyyy-MM-dd HH:mm:ss
     * timestamp as registration_date instead.
     */
    private String getRegistrationDate() {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
        String formattedDate = df.format(c.getTime());
        return formattedDate;
    }

    /**
     * SIM operator name from the telephony service; this is sent as network_provider.
     */
    private String getNetwork() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return manager.getSimOperatorName();
    }

    /**
     * ISO country code of the SIM, as reported by the telephony service.
     */
    private String getCountryAlpha() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager.getSimCountryIso();
    }


    /**
     * Upper-cases the first letter of the manufacturer and appends the model, so "acme" with model
     * "X1" gives "Acme X1".
     */
    private String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        String deviceName = manufacturer.substring(0, 1).toUpperCase() + manufacturer.substring(1) + " " + model;


        return deviceName;
    }

    /**
     * Returns an empty string, without touching device_name or network_provider, when
     * READ_PHONE_STATE is missing; the permission result handler only re-runs the user lookup.
     */
    private String getDeviceDetails() {

        String deviceId = "";

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {

            return "";
        }

        deviceId = telephonyManager.getDeviceId();

        device_name = getDeviceName();
        network_provider = getNetwork();

        return deviceId;
    }

    /**
     * Copies the form into fields, gathers the extra rows, then uploads only if validate passes;
     * Check_box and gcm_id run after validation so the saved settings and token match what is
     * sent.
     */
    private void register(View v) {

        fname = fnameET.getText().toString().trim();
        lname = lnameET.getText().toString().trim();
        email = emailET.getText().toString().trim();
        cemail = cemailET.getText().toString().trim();
        mobile = mobileET.getText().toString().trim();
        farmName = farmNameET.getText().toString().trim();
        nearestTown = nearestTownEt.getText().toString().trim();
        companyNumber = companyNumberET.getText().toString().trim();

        // Called for its side effect of copying the five contact fields into contact1 to contact5;
        // its result is ignored, so contacts 2 to 5 may be empty here.
        validateContacts();
        // Joins the non-empty extra rows: rows "111", "" and "222" give ",111,222", and
        // replaceFirst drops the leading comma to leave "111,222".
        if (otherContactCount > 0) {
            otherContacts = "";
            for (int i = 0; i < otherContactCount; i++) {
                String temp = ((EditText) findViewById(otherConatctArray[i])).getText().toString().trim();

                if (!temp.equals("")) {
                    otherContacts = otherContacts + "," + ((EditText) findViewById(otherConatctArray[i])).getText().toString();
                }
            }
            otherContacts = otherContacts.trim().replaceFirst(",", "");
        }

        boolean check = validate();
        if (check) {

            Check_box();
            gcm_id();

            getExtraEmergencyContacts();

            Log.d(TAG, lat_ + ":" + log_ + " regid:" + regId);
            new UploadDataToURl().execute();
        }
    }

    /**
     * Joins the four extra fields the same way: "a", "", "b", "" becomes ",a,b" and then "a,b";
     * all empty gives "".
     */
    private void getExtraEmergencyContacts() {
        extraEmergencyContacts = "";
        for (int i : extraConatctArray) {
            AutoCompleteTextView tv = (AutoCompleteTextView) findViewById(i);

            if (!tv.getText().toString().isEmpty()) {
                extraEmergencyContacts = extraEmergencyContacts + ",";
                extraEmergencyContacts = extraEmergencyContacts + tv.getText().toString().trim();
            }
        }

        extraEmergencyContacts = extraEmergencyContacts.trim().replaceFirst(",", "");
        Log.d(TAG, "getExtraEmergencyContacts: "+extraEmergencyContacts);
    }

    /**
     * Checks run in a fixed order; the first failure focuses its field (where there is one), shows
     * a popup and returns false, so the user sees one error at a time.
     */
    private boolean validate() {

        if (fname.length() == 0) {
            fnameET.requestFocus();
            showErrorPopup("First name required !");
            return false;
        } else if (lname.length() == 0) {
            lnameET.requestFocus();
            showErrorPopup("Surname required !");
            return false;
        } else if (email.length() == 0) {
            emailET.requestFocus();
            showErrorPopup("Email required !");
            return false;
        } else if (!validEmail(email)) {
            emailET.requestFocus();
            showErrorPopup("Email not valid !");
            return false;
        } else if (cemail.length() == 0) {
            cemailET.requestFocus();
            showErrorPopup("Confirm email !");
            return false;
        } else if (!validEmail(cemail)) {
            cemailET.requestFocus();
            showErrorPopup("Email not valid !");
            return false;
        } else if (!cemail.equals(email)) {
            cemailET.requestFocus();
            showErrorPopup("Confirm email not matched !");
            return false;
        } else if (mobile.length() == 0) {
            mobileET.requestFocus();
            showErrorPopup("Mobile number required !");
            return false;
        } else if (!validPhoneNumber(mobile)) {
            mobileET.requestFocus();
            showErrorPopup("Please enter correct Mobile number required !");
            return false;
        } else if (farmName.length() == 0) {
            farmNameET.requestFocus();
            showErrorPopup("Farm name required !");
            return false;
        } else if (nearestTown.length() == 0) {
            nearestTownEt.requestFocus();
            showErrorPopup("Nearest Town required !");
            return false;
        } else if (province == null || province.equalsIgnoreCase("Kies Landstreek*") || province.equalsIgnoreCase("Choose Region*")) {
            showErrorPopup("Please select a region !");
            return false;
        } else if (sendPanicCB.isChecked() && contact1ET.getText().toString().equals("")) {
            contact1ET.requestFocus();
            showErrorPopup("First contact is required !");
            return false;
        } else if (lat_ != null || log_ != null) {
            return true;
        } else {
            tvCurrentLocation.requestFocus();
            showErrorPopup("Please Select Location");
            return false;
        }

    }

    /**
     * Returns false only for a non-empty string made entirely of '0': "000" fails, while "0821"
     * and "" pass, and validate already rejects the empty case.
     */
    public boolean validPhoneNumber(String phoneNo) {
        if (phoneNo.length() == 0)
            return true;
        for (int i = 0; i < phoneNo.length(); i++) {
            if (phoneNo.charAt(i) != '0')
                return true;
        }
        return false;
    }

    /**
     * Uses the platform email pattern, which must match the whole string.
     */
    private boolean validEmail(String email) {
        Pattern pattern = Patterns.EMAIL_ADDRESS;
        return pattern.matcher(email).matches();
    }

    /**
     * Maps the tapped picker icon to a request code: 1 to 5 for the main contacts and 31 to 34 for
     * the four extra fields; codes 6 to 30 come from addMoreContacts.
     */
    public void openContactList(View v) {

        switch (v.getId()) {
            case R.id.add_cont1:
                callContactPicker(1);
                break;
            case R.id.add_cont2:
                callContactPicker(2);
                break;
            case R.id.add_cont3:
                callContactPicker(3);
                break;
            case R.id.add_cont4:
                callContactPicker(4);
                break;
            case R.id.add_cont5:
                callContactPicker(5);
                break;
            case R.id.img_insert_cont1:
                callContactPicker(31);
                break;
            case R.id.img_insert_cont2:
                callContactPicker(32);
                break;
            case R.id.img_insert_cont3:
                callContactPicker(33);
                break;
            case R.id.img_insert_cont4:
                callContactPicker(34);
                break;
        }
    }

    /**
     * The request code doubles as the id of the field to fill, which onActivityResult decodes.
     */
    private void callContactPicker(int numberOfContact) {
        Intent contactShareIntent = new Intent(Intent.ACTION_PICK,
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI);

        startActivityForResult(contactShareIntent, numberOfContact);
    }

    /**
     * Reads the number and name from the first row of the picked phone entry and writes the number
     * with spaces removed; any failure, such as a cancelled pick with no data, is logged and
     * leaves the field unchanged.
     */
    private void getPickedContact(Intent data, EditText et) {
        try {
            Uri uri = data.getData();

            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            cursor.moveToFirst();

            int phoneIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            int nameIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);

            String phoneNumber = cursor.getString(phoneIndex);
            String name = cursor.getString(nameIndex);
            cursor.close();
            et.setText(phoneNumber.replace(" ", ""));
            Log.d(TAG, "getPickedContactTAG: " + name + ":" + et.getText());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(TAG, "OnActivityResult");
        // Request codes 6..30 belong to the additional contact fields
        if (requestCode > 5 && requestCode <= 30) {
            // Maps the code back to an extra row: code 9 gives index 3, the fourth extra field,
            // which is filled, focused and has its cursor put at the end.
            int i = otherConatctArray[requestCode - 6];

            getPickedContact(data, (EditText) findViewById(i));

            findViewById(otherConatctArray[requestCode - 6]).requestFocus();
            ((EditText) findViewById(otherConatctArray[requestCode - 6])).setSelection(((EditText) findViewById(otherConatctArray[requestCode - 6])).getText().length());
        }


        // After returning with request code 2001, if no location provider is on, the GPS option
        // reappears and both labels go back to white.
        if (requestCode == Constants.REQUEST_CHECK_SETTINGS) {
            if (isGpsEnabled() == false) {
                locationProgressBar.setVisibility(View.GONE);
                locationByGps.setVisibility(View.VISIBLE);
                tvMapLocation.setTextColor(getResources().getColor(R.color.white));
                tvCurrentLocation.setTextColor(getResources().getColor(R.color.white));
            }

        }

        // A cancelled pick leaves the main and extra fields untouched.
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    getPickedContact(data, contact1ET);
                    contact1ET.requestFocus();
                    contact1ET.setSelection(contact1ET.getText().length());
                }
                break;
            case 2:
                if (resultCode == RESULT_OK) {
                    getPickedContact(data, contact2ET);
                    contact2ET.requestFocus();
                    contact2ET.setSelection(contact2ET.getText().length());
                }
                break;
            case 3:
                if (resultCode == RESULT_OK) {
                    getPickedContact(data, contact3ET);
                    contact3ET.requestFocus();
                    contact3ET.setSelection(contact3ET.getText().length());
                }
                break;
            case 4:
                if (resultCode == RESULT_OK) {
                    getPickedContact(data, contact4ET);
                    contact4ET.requestFocus();
                    contact4ET.setSelection(contact4ET.getText().length());
                }
                break;
            case 5:
                if (resultCode == RESULT_OK) {
                    getPickedContact(data, contact5ET);
                    contact5ET.requestFocus();
                    contact5ET.setSelection(contact5ET.getText().length());
                }
                break;
            case 31:
                if (resultCode == RESULT_OK) {
                    getPickedContact(data, insertContact1ET);
                    insertContact1ET.requestFocus();
                    insertContact1ET.setSelection(insertContact1ET.getText().length());
                }
                break;
            case 32:
                if (resultCode == RESULT_OK) {
                    getPickedContact(data, insertContact2ET);
                    insertContact2ET.requestFocus();
                    insertContact2ET.setSelection(insertContact2ET.getText().length());
                }
                break;
            case 33:
                if (resultCode == RESULT_OK) {
                    getPickedContact(data, insertContact3ET);
                    insertContact3ET.requestFocus();
                    insertContact3ET.setSelection(insertContact3ET.getText().length());
                }
                break;
            case 34:
                if (resultCode == RESULT_OK) {
                    getPickedContact(data, insertContact4ET);
                    insertContact4ET.requestFocus();
                    insertContact4ET.setSelection(insertContact4ET.getText().length());
                }
                break;
        }

        Log.d(TAG, "File Path : " + filePath);
        Log.d(TAG, "Chooser Type: " + chooserType);


        // A successful crop stores the result URI and loads it into the thumbnail; a crop error is
        // shown as a toast and the previous photo stays.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                mImageCaptureUri = result.getUri();
                loadImage(addImage, mImageCaptureUri.getPath(), addImgProgressBar);

                Log.d(TAG, "onActivityResult: " + "Cropping Successful");
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Toast.makeText(this, "Cropping failed: " + result.getError(), Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Toasts on focus changes of the five contact fields; because contact2 to contact4 fall
     * through, losing focus on contact2 shows four toasts.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()) {
            case R.id.contact1:
                if (!hasFocus) {
                    Toast.makeText(this, "loss focus", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.contact2:
                if (!hasFocus) {
                    Toast.makeText(this, "loss focus", Toast.LENGTH_SHORT).show();
                }
                // falls through
            case R.id.contact3:
                if (!hasFocus) {
                    Toast.makeText(this, "loss focus", Toast.LENGTH_SHORT).show();
                }
                // falls through
            case R.id.contact4:
                if (!hasFocus) {
                    Toast.makeText(this, "loss focus", Toast.LENGTH_SHORT).show();
                }
                // falls through
            case R.id.contact5:
                if (hasFocus) {
                    Toast.makeText(this, "hasFocus", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "loss focus", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }


    /**
     * Location helper created in onCreate and queried again whenever the GPS option is tapped.
     */
    private GPSLocationService gpsLocationService;

    /**
     * Succeeds only with a network connection, an enabled location provider, and a fix whose
     * latitude is not 0. It then stores the coordinates and remembers GPS as the chosen method;
     * every failure hides the progress bar and explains itself in a toast.
     */
    private boolean isLocaitonAvailable() {

        Connectivity connectivity = new Connectivity(Registration.this);
        if (connectivity.isAvailable()) {
            Location location = gpsLocationService.getLocation();

            if (isGpsEnabled() == true) {

                // A latitude of exactly 0 is treated the same as no fix.
                if (location != null && location.getLatitude() != 0) {
                    lat_ = String.valueOf(location.getLatitude());
                    log_ = String.valueOf(location.getLongitude());
                    accuracy = location.getAccuracy();
                    altitude = location.getAltitude();
                    provider = location.getProvider();

                    String msg = "Latitude: " + lat_ + "\n" +
                            "Longitude: " + log_ + "\n" +
                            "Altitude: " + altitude + "\n" +
                            "Accuracy: " + accuracy + "\n" +
                            "Provider: " + provider + "\n";

                    Log.d(TAG, "isLocaitonAvailable:" + msg);
                    locationProgressBar.setVisibility(View.GONE);
                    locationByGps.setVisibility(View.VISIBLE);

                    // Saving current_text true and map_text false makes initializeUi colour the
                    // GPS label on the next visit.
                    editor = preferences.edit();

                    editor.putBoolean("current_text", true);
                    editor.putBoolean("map_text", false);
                    editor.commit();


                    tvMapLocation.setTextColor(getResources().getColor(R.color.white));

                    tvCurrentLocation.setTextColor(getResources().getColor(R.color.header_bar_registration));
                    Toast.makeText(this, "Location Update !", Toast.LENGTH_SHORT).show();

                    return true;
                } else {
                    locationProgressBar.setVisibility(View.GONE);
                    Toast.makeText(this, "Please try again!", Toast.LENGTH_SHORT).show();

                    return false;
                }
            }
            else {
                locationProgressBar.setVisibility(View.GONE);
                Toast.makeText(this, "Please check location setting.Location Not Available!", Toast.LENGTH_SHORT).show();
                return false;
            }
        } else {

            Toast.makeText(this, "Internet connection not available", Toast.LENGTH_LONG).show();
            return false;
        }
    }



    /**
     * Shows the map dialog, marking and zooming to any coordinates already chosen (zoom level 16).
     * The OK and cancel listeners are set again on every call, replacing the previous ones.
     */
    private void locationByMarker() {
        dialog.show();
        check_location = true;


        if (lat_ != null && log_ != null) {

            LatLng latLng = new LatLng(Double.parseDouble(lat_), Double.parseDouble(log_));
            map.addMarker(new MarkerOptions().position(latLng));
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
        }

        declineButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // OK remembers the map as the chosen method and swaps the label colours; the
                // coordinates themselves are written by the map click listener, not here.
                if (dialog.isShowing()) {
                    editor = preferences.edit();
                    editor.putBoolean("map_text", true);
                    editor.putBoolean("current_text", false);
                    editor.commit();

                    tvMapLocation.setTextColor(getResources().getColor(R.color.header_bar_registration));

                    tvCurrentLocation.setTextColor(getResources().getColor(R.color.white));
                    dialog.dismiss();
                }

            }

        });


        clear_map.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Cancel only closes the dialog, so coordinates written by earlier map taps are
                // kept.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }


            }
        });

    }


    /**
     * Builds the untitled map dialog once and requests the map asynchronously; onMapReady later
     * sets map and the tap listener.
     */
    private void dialogMap() {


        dialog = new Dialog(this);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.map_dialog);


        declineButton = (TextView) dialog.findViewById(R.id.ok);
        clear_map = (TextView) dialog.findViewById(R.id.cancel);
        myFragmentManager = getSupportFragmentManager();
        mySupportMapFragment = (SupportMapFragment) myFragmentManager.findFragmentById(R.id.map_id);
        mySupportMapFragment.getMapAsync(this);

    }


    /**
     * True when either the GPS or the network provider is enabled; an exception from either check
     * counts as that provider being off.
     */
    private boolean isGpsEnabled() {
        boolean gps_enabled = false;
        boolean network_enabled = false;
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        try {
            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }


        try {
            network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        if (!gps_enabled && !network_enabled) {
            return false;
        } else {
            return true;
        }

    }

    /**
     * Turns four checkboxes into the 1/0 ints used as form fields and commits all seven states to
     * preferences; it always returns true.
     */
    private boolean Check_box() {
        editor = preferences.edit();
        sendNotificationInt = sent_notification.isChecked() ? 1 : 0;
        shareMyLocationInt = shareMyLocation.isChecked() ? 1 : 0;
        recieveLocationNotificationInt = recieveLocationNotification.isChecked() ? 1 : 0;
        sendPanicSMS = sendPanicCB.isChecked() ? 1 : 0;

        Log.d(TAG, "Check_box: sendNotificationInt:" + sendNotificationInt + "-shareMyLocationInt:" + shareMyLocationInt + "-recieveLocationNotificationInt:" + recieveLocationNotificationInt + ":");
        editor.putBoolean("send_notification", sent_notification.isChecked());
        editor.putBoolean("muteAlerts", sound_notification.isChecked());
        editor.putBoolean("notify_contact", notifyUsersCB.isChecked());
        editor.putBoolean("send_panic_contact", sendPanicCB.isChecked());
        editor.putBoolean("shareMyLocation", shareMyLocation.isChecked());
        editor.putBoolean("recieveLocationNotification", recieveLocationNotification.isChecked());
        editor.putBoolean("isShakeActivated", isShakeActivated.isChecked());
        editor.commit();

        return true;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.registration, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Only the exit item finishes the activity; every selection is reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.exit) {
            finish();
        }
        return true;
    }

    /**
     * Intentionally left empty: coordinates come from GPSLocationService and the map, not from
     * this client's callbacks.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * The GPS option shows the progress bar and tries isLocaitonAvailable, whitening the GPS label
     * on failure; the map option opens the map dialog.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_location_bygps:
                locationProgressBar.setVisibility(View.VISIBLE);
                if (!isLocaitonAvailable())
                    tvCurrentLocation.setTextColor(getResources().getColor(R.color.white));
                break;
            case R.id.ll_location_bymap:
                locationByMarker();
                break;
        }
    }


    /**
     * Submits the registration: onPreExecute prepares the photo file on the UI thread,
     * doInBackground posts the form and saves the profile on success, and onPostExecute texts
     * contacts and leaves the screen.
     */
    public class UploadDataToURl extends AsyncTask<Context, Integer, Boolean> {
        MultipartUtility multipartUtility;
        Uri imageToSendUri;

        @Override
        protected void onPreExecute() {

            progressBarOnSubmit.setVisibility(View.VISIBLE);


            String externalPath;
            FileOutputStream out = null;
            // The photo is written to myBitamp.png in the app's cache directory; imageToSendUri
            // points to it only when photoTaken is true.
            externalPath = Registration.this.getCacheDir().getAbsolutePath();
            try {
                // From Android M on, the write permission is requested when missing. The cache
                // directory needs none, so the output stream is opened either way.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    String[] WRITE_EXTERNAL_STORAGE = {
                            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE
                    };


                    if (checkSelfPermission(WRITE_EXTERNAL_STORAGE[0]) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(Registration.this, new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE
                        }, REQUEST_READ_EXTERNAL_STORAGE);
                    }
                    out = new FileOutputStream(externalPath + "/myBitamp.png");

                } else
                    out = new FileOutputStream(externalPath + "/myBitamp.png");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }


            if (photoTaken) {
                photo.compress(Bitmap.CompressFormat.PNG, 100, out);
                imageToSendUri = Uri.parse(externalPath + "/myBitamp.png");
            }

            super.onPreExecute();

        }


        /**
         * Builds the form in one try block, so an exception while adding fields stops the
         * remaining fields and is only logged; finish is still attempted below.
         */
        @Override
        protected Boolean doInBackground(Context... contexts) {

            try {
                multipartUtility = new MultipartUtility(getString(R.string.registration_url), "UTF-8");

                if (photoTaken) {
                    Log.d("Photo found----", "yes");
                    try {
                        multipartUtility.addFilePart("file", new File(imageToSendUri.getPath()));
                        Log.d("imageToSendUri", "" + imageToSendUri.getPath());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    System.gc();
                }

                multipartUtility.addFormField("user_imei", imei_no);
                multipartUtility.addFormField("device_name", device_name);
                multipartUtility.addFormField("network_provider", network_provider);
                String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                multipartUtility.addFormField("registration_date", date);
                multipartUtility.addFormField("user_fname", fname);
                multipartUtility.addFormField("user_lname", lname);
                multipartUtility.addFormField("user_mobile_no", mobile);
                multipartUtility.addFormField("user_email", email);
                multipartUtility.addFormField("farm_name", farmName);
                multipartUtility.addFormField("nearest_town", nearestTown);
                multipartUtility.addFormField("user_province", province);
                multipartUtility.addFormField("emergency_no", companyNumber);
                multipartUtility.addFormField("first_contact", contact1);
                multipartUtility.addFormField("second_contact", contact2);
                multipartUtility.addFormField("third_contact", contact3);
                multipartUtility.addFormField("fourth_contact", contact4);
                multipartUtility.addFormField("fifth_contact", contact5);
                multipartUtility.addFormField("other_contact", otherContacts);
                multipartUtility.addFormField("country_name", countryName);
                // String concatenation turns a null coordinate into the text "null".
                multipartUtility.addFormField("home_latitude", "" + lat_);
                multipartUtility.addFormField("home_longitude", "" + log_);

                multipartUtility.addFormField("crime_notification", "" + sendNotificationInt);
                // is_trial and is_activated are sent as fixed values, whatever the checkboxes show.
                multipartUtility.addFormField("share_my_location", "" + shareMyLocationInt);
                multipartUtility.addFormField("receive_ppp_notification", "" + recieveLocationNotificationInt);
                multipartUtility.addFormField("is_trial", "0");
                multipartUtility.addFormField("is_activated", "0");

                multipartUtility.addFormField("extra_emergency_contacts", extraEmergencyContacts);

                // The token field is sent only when gcm_id found a non-empty token.
                if (regId != null && !regId.equals("")) {
                    multipartUtility.addFormField("device_token", regId);
                }

                multipartUtility.addFormField("radius", radius);

                if (companyName != null) {
                    multipartUtility.addFormField("security_company_name", companyName);
                    Log.d("security_company_name", companyName);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            String jsonStr = null;
            try {
                jsonStr = multipartUtility.finish();
                Log.d(TAG, "response::>> " + jsonStr);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Stays null when there was no response or the JSON could not be parsed, which skips
            // all the saving below.
            String successCode = null;

            try {
                JSONObject jsonObject = new JSONObject(jsonStr);
                successCode = jsonObject.getString("success");
                if (Integer.parseInt(successCode) == 1) {
                    userID = jsonObject.getString("user_id");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // On success, the profile and contacts are saved so later screens can read them
            // without another request.
            if (successCode != null && successCode.equalsIgnoreCase("1")) {
                editor = preferences.edit();

                editor.putBoolean("valid_user", true);
                editor.putBoolean("is_trial", true);
                editor.putBoolean("is_activated", true);
                editor.putString("countryName", countryName);
                editor.putString("company_number", companyNumber);
                editor.putString("company_name", companyName);

                // Writes through the same editor field assigned above and commits it, so the
                // values put so far are committed here and the rest at the commit below.
                setCompanyName(context, "company_name", companyName);

                editor.putString("contact1", contact1);
                editor.putString("contact2", contact2);
                editor.putString("contact3", contact3);
                editor.putString("contact4", contact4);
                editor.putString("contact5", contact5);
                editor.putString("fname", fname);
                editor.putString("lname", lname);
                editor.putString("farm_name", farmName);
                editor.putString("nearest_town", nearestTown);
                editor.putString("province", province);
                editor.putString("lat", lat_);
                editor.putString("log", log_);

                // A set removes duplicates: if contact1 and contact3 are the same number, it is
                // stored and texted once.
                Set<String> numbers = new HashSet<>();

                if (!contact1.equalsIgnoreCase("")) {
                    numbers.add(contact1);
                }

                if (!contact2.equalsIgnoreCase("")) {
                    numbers.add(contact2);
                }
                if (!contact3.equalsIgnoreCase("")) {
                    numbers.add(contact3);
                }
                if (!contact4.equalsIgnoreCase("")) {
                    numbers.add(contact4);
                }
                if (!contact5.equalsIgnoreCase("")) {
                    numbers.add(contact5);
                }

                // The literal "null" is skipped; splitting also resets otherContactCount to the
                // number of saved extra numbers.
                if (otherContacts != null && !otherContacts.equals("") && !otherContacts.equals("null")) {
                    String[] temp = otherContacts.split(",");
                    otherContactCount = temp.length;
                    for (int i = 0; i < otherContactCount; i++)
                        numbers.add(temp[i]);
                }
                //Saving string set

                editor.putStringSet("numbers", numbers);

                editor.putString("user_id", userID);

                Log.d(TAG, "doInBackground: userID:" + userID);
                editor.commit();

                contactsList = new ArrayList<>();


                // Only numbers not saved before get notified
                Iterator<String> e = numbers.iterator();
                // Saved {A, B} and submitted {A, C} give contactsList [C], so numbers already
                // texted at an earlier registration are not texted again.
                while (e.hasNext()) {
                    String temp = e.next();
                    if (!savedNumbers.contains(temp)) {
                        contactsList.add(temp);
                    }
                }
            }


            // True only when the server accepted the registration.
            return successCode != null && successCode.equalsIgnoreCase("1");
        }

        /**
         * Hides the progress bar. A failed upload asks to try again and keeps the form. Otherwise
         * it deletes the temporary photo, logs a completed-registration event, may start
         * SMSSender and then leaves the screen.
         */
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            progressBarOnSubmit.setVisibility(View.INVISIBLE);
            if (!aBoolean) {
                Toast.makeText(Registration.this, "Please try again!", Toast.LENGTH_SHORT).show();
                return;
            }
            // The message is built from the name and farm just saved in preferences.
            String message = String.format(getString(R.string.contact_mentioned_message_part1),
                    preferences.getString("fname", "") + " " + preferences.getString("lname", ""),
                    preferences.getString("farm_name", ""));

            Log.d(TAG, "onPostExecute: Message to send::" + message);

            if (photoTaken && imageToSendUri != null) {

                String path = imageToSendUri.getPath();
                File fdelete = new File(path);
                fdelete.delete();
            }
            AppEventsLogger logger = AppEventsLogger.newLogger(Registration.this);

            logger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION);

            // The notify_contact preference, last written by Check_box, decides whether SMSSender
            // starts.
            if (preferences.getBoolean("notify_contact", true)) {
                Log.d(TAG, "onPostExecute: SMS Preference " + preferences.getBoolean("notify_contact", true));

                SMSSender smsSender = new SMSSender(Registration.this, message, contactsList);
                smsSender.start();
            }

            // check_load marks that PressButton has been opened from here once; later
            // registrations just close this screen.
            if (!preferences.getBoolean("check_load", false)) {
                editor = preferences.edit();
                Intent intent = new Intent(Registration.this, PressButton.class);
                intent.putExtra("FROM_REGISTRATION", true);
                editor.putBoolean("check_load", true).commit();
                startActivity(intent);
                finish();
            } else {
                finish();
            }

            super.onPostExecute(aBoolean);
        }
    }


    /**
     * Reads the key from the activity's preferences with an empty default; the context argument
     * plays no part.
     */
    public String getCompanyName(Context context, String key) {
        SharedPreferences prefs = preferences;
        String name = prefs.getString(key, "");
        return name;
    }

    /**
     * Writes through the shared editor field, so editor must have been assigned by
     * preferences.edit() beforehand, as the upload step does just before calling it.
     */
    public void setCompanyName(Context context, String key, String name) {

        editor.putString(key, name);
        editor.commit();
    }

    /**
     * Opens the cropper with guidelines shown on touch and a 1:1 aspect ratio; the result arrives
     * in onActivityResult under CropImage's request code.
     */
    public void captureImage(View v) {
        if (!isDownloadingImage)
            CropImage.activity(null)
                    .setGuidelines(CropImageView.Guidelines.ON_TOUCH)
                    .setAspectRatio(1, 1)
                    .start(Registration.this);
        else
            Toast.makeText(this, "Please wait!Image downloading in progress.", Toast.LENGTH_LONG).show();
    }


    /**
     * Reveals the next extra row only when contacts 2 to 5 are filled and, after the first row,
     * the last visible row is not empty; otherContactCount then points to the next row, up to the
     * limit of 25.
     */
    public void addMoreContacts(View v) {
        if (validateContacts()) {
            if (otherContactCount == 0) {
                findViewById(otherContactImageArray[otherContactCount]).setTag(otherContactCount);

                ((ImageView) findViewById(otherContactImageArray[otherContactCount])).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d(TAG, "onClick: " + (int) v.getTag());
                        // The icon's tag is its row index, so row 2 launches the picker with
                        // request code 8, which onActivityResult maps back to index 2.
                        callContactPicker((int) v.getTag() + 6);
                    }
                });

                findViewById(otherContactLayoutArray[otherContactCount]).setVisibility(View.VISIBLE);
                ((EditText) findViewById(otherConatctArray[otherContactCount])).setHint(String.format("Contact #%1$d number", otherContactCount + 6));
                findViewById(otherConatctArray[otherContactCount]).requestFocus();

                //Setting Key Listener on enter
                ((EditText) findViewById(otherConatctArray[otherContactCount])).setOnKeyListener(new View.OnKeyListener() {
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                            Toast.makeText(Registration.this, "" + v.getTag(), Toast.LENGTH_SHORT).show();
                            return true;
                        }
                        return false;
                    }
                });
                otherContactCount++;
            } else if (otherContactCount < otherContactLimit) {
                // An empty last row gets an error message instead of a new row.
                if (((EditText) findViewById(otherConatctArray[otherContactCount - 1])).getText().toString().trim().equals("")) {
                    ((EditText) findViewById(otherConatctArray[otherContactCount - 1])).setError("Please provide the number to add more");
                } else {
                    findViewById(otherContactImageArray[otherContactCount]).setTag(otherContactCount);
                    findViewById(otherContactImageArray[otherContactCount]).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.d(TAG, "onClick: " + (int) v.getTag());
                            callContactPicker((int) v.getTag() + 6);
                        }
                    });

                    findViewById(otherContactLayoutArray[otherContactCount]).setVisibility(View.VISIBLE);
                    ((EditText) findViewById(otherConatctArray[otherContactCount])).setHint(String.format("Contact #%1$d number", otherContactCount + 6));
                    findViewById(otherConatctArray[otherContactCount]).requestFocus();

                    findViewById(otherConatctArray[otherContactCount]).setOnKeyListener(new View.OnKeyListener() {
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                                Toast.makeText(Registration.this, "" + v.getTag(), Toast.LENGTH_SHORT).show();
                                return true;
                            }
                            return false;
                        }
                    });

                    otherContactCount++;
                }
            } else {
                Toast.makeText(context, "Contact limit reached!", Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(context, "Please provide the contact in above fields before accessing more!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Copies the five main contact fields into contact1 to contact5 and returns false when any of
     * contacts 2 to 5 is empty; contact1 is not checked here.
     */
    private boolean validateContacts() {
        contact1 = contact1ET.getText().toString().trim();
        contact2 = contact2ET.getText().toString().trim();
        contact3 = contact3ET.getText().toString().trim();
        contact4 = contact4ET.getText().toString().trim();
        contact5 = contact5ET.getText().toString().trim();

        if (contact2.equals("") || contact3.equals("") || contact4.equals("") || contact5.equals(""))
            return false;

        return true;
    }

    /**
     * Takes the first company of a non-empty list as the emergency number and company name; a null
     * or empty list keeps the current values.
     */
    @Override
    public void processList(final ArrayList<CompanyDetail> companyList) {
        if (companyList != null && companyList.size() > 0) {
            companyNumberET.setText(companyList.get(0).getSecurityNumber());
            companyName = companyList.get(0).getCompanyName();
        }

    }

    /**
     * With Play services available, it enables zoom, compass and the my-location button and
     * installs the tap listener; otherwise it shows the library's error dialog with request code
     * 10.
     */
    @Override
    public void onMapReady(GoogleMap mMap) {
        map = mMap;
        int error = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);

        if (error == ConnectionResult.SUCCESS) {
            if (map != null) {
                mapUiSettings = map.getUiSettings();
                mapUiSettings.setZoomControlsEnabled(true);
                mapUiSettings.setCompassEnabled(true);
                mapUiSettings.setMyLocationButtonEnabled(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    String[] PERMISSIONS = {
                            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
                    };


                    // From Android M on, the my-location layer is turned on only once fine
                    // location is granted; otherwise the permission is requested and the layer
                    // stays off.
                    if (checkSelfPermission(PERMISSIONS[0]) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(Registration.this, new String[]{
                                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
                        }, REQUEST_ACCESS_FINE_LOCATION);
                    } else {
                        map.setMyLocationEnabled(true);
                    }

                } else
                    map.setMyLocationEnabled(true);

                map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

                    @Override
                    public void onMapClick(LatLng latLng) {


                        // Clearing first keeps exactly one marker on the map.
                        map.clear();
                        map.addMarker(new MarkerOptions().position(latLng));
                        if (check_location) {
                            lat_ = latLng.latitude + "";
                            log_ = latLng.longitude + "";
                        }

                        map.getMaxZoomLevel();
                    }
                });

            }
        } else {
            int requestCode = 10;
            Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(this, error, requestCode);
            dialog.show();
        }

    }

    /**
     * Not cancelable; its only button closes the activity.
     */
    private void showInternetErrorPopup() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage("Please check your internet connection!");
        alertDialog.setCancelable(false);


        alertDialog.setPositiveButton(getString(R.string.ok_string), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        alertDialog.show();
    }

    /**
     * Not cancelable, so the user must agree or decline; declining unticks shareMyLocation.
     */
    private void showShareLocationConfirmationDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage(getString(R.string.shareLocationConfirm));
        alertDialog.setCancelable(false);


        alertDialog.setPositiveButton(getString(R.string.i_agree), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.setNegativeButton(getString(R.string.not_agree), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                shareMyLocation.setChecked(false);
                dialog.dismiss();

            }
        });
        alertDialog.show();
    }

    /**
     * Shown when the user lookup did not return success, to explain how to add contacts.
     */
    private void showInformationPopup() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage(getString(R.string.add_contacts_hint));
        alertDialog.setCancelable(false);


        alertDialog.setPositiveButton(getString(R.string.ok_string), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });


        alertDialog.show();
    }

    /**
     * Non-cancelable popup with one OK button that only closes it; validate uses it for each
     * failed check.
     */
    private void showErrorPopup(String message) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage("" + message);
        alertDialog.setCancelable(false);


        alertDialog.setPositiveButton(getString(R.string.ok_string), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });


        alertDialog.show();
    }

    /**
     * Splits the message into SMS parts and sends them as one multipart message. The same sent and
     * delivered broadcasts are attached to every part. A copy is then written to the sent SMS
     * provider, and any failure is only logged.
     */
    private void sendSMS(String toPhoneNumber, String smsMessage) {

        ArrayList<PendingIntent> sentPendingIntents = new ArrayList<PendingIntent>();
        ArrayList<PendingIntent> deliveredPendingIntents = new ArrayList<PendingIntent>();

        // Request code 0 and flags 0 for both broadcasts, one entry per message part.
        PendingIntent sentPI = PendingIntent.getBroadcast(this, 0,
                new Intent(this, SmsSentReceiver.class), 0);

        PendingIntent deliveredPI = PendingIntent.getBroadcast(this, 0,
                new Intent(this, SmsDeliveredReceiver.class), 0);

        try {
            SmsManager smsManager = SmsManager.getDefault();
            ArrayList<String> mSMSMessage = smsManager.divideMessage(smsMessage);
            for (int i = 0; i < mSMSMessage.size(); i++) {
                sentPendingIntents.add(i, sentPI);
                deliveredPendingIntents.add(i, deliveredPI);
            }
            smsManager.sendMultipartTextMessage(toPhoneNumber, null, mSMSMessage, sentPendingIntents, deliveredPendingIntents);

            ContentValues values = new ContentValues();
            values.put("address", toPhoneNumber);
            values.put("body", smsMessage);

            getContentResolver().insert(Uri.parse("content://sms/sent"), values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Fetches an existing record for this device id and prefills the form. successCode starts at
     * "0", so a failed request or parse falls through to the information popup.
     */
    class GetUserDetails extends AsyncTask<Context, Integer, Boolean> {

        private JSONObject jsonObject;

        HashMap<String, String> requestParams = new HashMap<String, String>();
        /**
         * Initialised when the task object is created, on the UI thread in onCreate or the
         * permission handler.
         */
        String url = getResources().getString(R.string.get_user_details_url);
        String successCode = "0";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            requestParams.put("user_imei", imei_no);
            requestParams.put("security_company_name", companyName);
            Log.d("GetUserDetails_params", requestParams.toString());
            progressBarOnSubmit.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Context... contexts) {
            RestApi restApi = new RestApi();
            try {
                String result = restApi.getResponseNew(url, requestParams);
                Log.d("GetUserDetails", "" + result);
                jsonObject = new JSONObject(result);
                successCode = jsonObject.getString("success");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Returns null; onPostExecute decides from successCode alone.
            return null;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            progressBarOnSubmit.setVisibility(View.INVISIBLE);
            if (successCode.equalsIgnoreCase("1")) {
                setValuesToForm(jsonObject);
            } else {
                showInformationPopup();
            }
        }

        /**
         * Reads the nested user_info object and fills the spinners, text fields, extra rows,
         * sharing flags, coordinates, photo and extra contacts; any missing key stops the rest of
         * the fill at the outer catch.
         */
        private void setValuesToForm(JSONObject jsonObject) {
            if (jsonObject != null) {
                try {
                    jsonObject = jsonObject.getJSONObject("user_info");

                    int indexCountry = countryList.indexOf(countryName.toString());
                    // The radius is looked up as text in radiusList, and an unknown value selects
                    // the hint at index 0.
                    int indexRadius = radiusList.indexOf(jsonObject.getString("radius").trim());

                    Log.d("Index", "" + indexCountry);
                    if (indexRadius != -1) {
                        spinnerRange.setSelection(indexRadius);
                    } else {
                        spinnerRange.setSelection(0);
                    }

                    int indexProvince = provinceList.indexOf(jsonObject.getString("user_province").trim());

                    Log.d("indexProvince", "" + indexProvince);

                    if (indexProvince != -1) {
                        spinnerProvince.setSelection(indexProvince);
                    } else {
                        spinnerProvince.setSelection(0);
                    }


                    fnameET.setText(jsonObject.getString("user_fname"));
                    lnameET.setText(jsonObject.getString("user_lname"));
                    emailET.setText(jsonObject.getString("user_email"));
                    cemailET.setText(jsonObject.getString("user_email"));
                    mobileET.setText(jsonObject.getString("user_mobile_no"));
                    farmNameET.setText(jsonObject.getString("farm_name"));

                    String str = jsonObject.getString("nearest_town");

                    // The server may send the literal text "null", which is shown as an empty
                    // field.
                    if (str.equalsIgnoreCase("null")) {
                        nearestTownEt.setText("");
                    } else
                        nearestTownEt.setText(str);

                    companyNumberET.setText(jsonObject.getString("emergency_no"));

                    contact1ET.setText(jsonObject.getString("first_contact"));
                    contact2ET.setText(jsonObject.getString("second_contact"));
                    contact3ET.setText(jsonObject.getString("third_contact"));
                    contact4ET.setText(jsonObject.getString("fourth_contact"));
                    contact5ET.setText(jsonObject.getString("fifth_contact"));

                    otherContacts = jsonObject.getString("other_contact");

                    if (otherContacts != null && !otherContacts.equals("") && !otherContacts.equals("null")) {
                        // Rebuilds the extra rows from the saved list and sets otherContactCount,
                        // so register reads these rows back on submit.
                        String[] temp = otherContacts.split(",");
                        otherContactCount = temp.length;
                        for (int i = 0; i < otherContactCount; i++) {

                            findViewById(otherContactImageArray[i]).setTag(i);

                            ((ImageView) findViewById(otherContactImageArray[i])).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Log.d(TAG, "onClick: " + (int) v.getTag());
                                    callContactPicker((int) v.getTag() + 6);
                                }
                            });

                            findViewById(otherContactLayoutArray[i]).setVisibility(View.VISIBLE);
                            ((EditText) findViewById(otherConatctArray[i])).setHint(String.format("Contact #%1$d number", i + 6));
                            ((EditText) findViewById(otherConatctArray[i])).setText(temp[i]);
                        }
                    }


                    // Any value other than "0" counts as on; the preference is committed and the
                    // checkbox set together so they agree.
                    if (jsonObject.has("share_my_location")) {
                        preferences.edit().putBoolean("shareMyLocation", !jsonObject.getString("share_my_location").equals("0")).commit();
                        shareMyLocation.setChecked(!jsonObject.getString("share_my_location").equals("0"));
                    }

                    if (jsonObject.has("receive_ppp_notification")) {
                        preferences.edit().putBoolean("recieveLocationNotification", !jsonObject.getString("receive_ppp_notification").equals("0")).commit();
                        recieveLocationNotification.setChecked(!jsonObject.getString("receive_ppp_notification").equals("0"));
                    }

                    // Empty coordinates become null, so validate asks for a location again.
                    if (jsonObject.getString("home_latitude").equals("") || jsonObject.getString("home_longitude").equals("")) {
                        lat_ = null;
                        log_ = null;
                    } else {
                        lat_ = jsonObject.getString("home_latitude");
                        log_ = jsonObject.getString("home_longitude");

                    }

                    // While the server photo loads, isDownloadingImage blocks the cropper; on
                    // success the shown bitmap becomes photo and will be uploaded.
                    if (jsonObject.has("user_photo")) {
                        photo_url = jsonObject.getString("user_photo");
                        addImgProgressBar.setVisibility(View.VISIBLE);
                        isDownloadingImage = true;
                        Picasso.with(Registration.this)
                                .load(photo_url)
                                .fit()
                                .placeholder(R.drawable.notavailable)
                                .centerInside()
                                .into(addImage, new Callback() {
                                    @Override
                                    public void onSuccess() {
                                        isDownloadingImage = false;
                                        addImgProgressBar.setVisibility(View.GONE);
                                        photoTaken = true;
                                        photo = ((BitmapDrawable) addImage.getDrawable()).getBitmap();
                                        Log.d(TAG, "Picasso Success Loading Thumbnail - 16842794");
                                    }

                                    @Override
                                    public void onError() {
                                        isDownloadingImage = false;
                                        addImgProgressBar.setVisibility(View.GONE);
                                        Log.d(TAG, "Picasso Error Loading Thumbnail Small - 16842794");
                                    }
                                });
                    } else {
                        addImgProgressBar.setVisibility(View.INVISIBLE);
                    }

                    extraEmergencyContacts = jsonObject.getString("extra_emergency_contacts");

                    // A list longer than the four fields runs past extraConatctArray; the inner
                    // catch keeps the fields already filled and lets the rest of the method
                    // finish.
                    try {
                        if (extraEmergencyContacts != null && !extraEmergencyContacts.equals("")) {
                            String[] temp = extraEmergencyContacts.split(",");

                            for (int i = 0; i < temp.length; i++) {
                                ((AutoCompleteTextView) findViewById(extraConatctArray[i])).setText(temp[i]);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reconnects the API client, applies the saved language (default "za") and marks the screen as
     * in front. It then shows the cropped image, the server photo, or the placeholder, in that
     * order of preference.
     */
    @Override
    protected void onResume() {
        super.onResume();

        try {
            mGoogleApiClient.connect();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Utility.changeLanguage(this, preferences.getString("lang", "za"));
        preferences.edit().putBoolean("in_front", true).commit();

        AppEventsLogger.activateApp(this);

        if (mImageCaptureUri != null) {
            Log.d(TAG, "onResume: " + mImageCaptureUri.getPath());
            photo = decodeMyFile(new File(mImageCaptureUri.getPath()));
            addImage.setImageBitmap(photo);
            loadImage(addImage, mImageCaptureUri.getPath(), addImgProgressBar);

        } else if (photo_url != null) {
            Log.d(TAG, "onResume: " + photo_url);
            addImgProgressBar.setVisibility(View.VISIBLE);
            Picasso.with(this)
                    .load(photo_url)
                    .fit()
                    .placeholder(R.drawable.notavailable)
                    .centerInside()
                    .into(addImage, new Callback() {
                        @Override
                        public void onSuccess() {
                            addImgProgressBar.setVisibility(View.GONE);
                            photoTaken = true;
                            photo = ((BitmapDrawable) addImage.getDrawable()).getBitmap();
                            Log.d(TAG, "Picasso Success Loading Thumbnail - 16842794");
                        }

                        @Override
                        public void onError() {
                            addImgProgressBar.setVisibility(View.GONE);
                            Log.d(TAG, "Picasso Error Loading Thumbnail Small - 16842794");
                        }
                    });
        } else
            addImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.notavailable));
    }


    /**
     * Clears in_front after the superclass pause, so it matches the flag set in onResume.
     */
    @Override
    protected void onPause() {
        Constants.APP_SECURITY_ID = "2131689527";

        super.onPause();

        preferences.edit().putBoolean("in_front", false).commit();
    }

    /**
     * Disconnects the API client on stop, ignoring errors, and sets cancelDownload.
     */
    @Override
    protected void onStop() {
        super.onStop();

        try {
            mGoogleApiClient.disconnect();
        } catch (Exception e) {

        }
        cancelDownload = true;
    }

    /**
     * Only the first grant result is checked; a granted phone-state permission re-runs the user
     * lookup, or shows the connection popup when offline.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            //resume tasks needing this permission

            if (requestCode == REQUEST_READ_PHONE_STATE) {
                Log.v(TAG,
                        "RC_PERMISSION_WRITE_EXTERNAL_STORAGE: " +
                                permissions[0] + "was " + grantResults[0]);

                Connectivity connectivity = new Connectivity(Registration.this);
                if (connectivity.isAvailable())
                    new GetUserDetails().execute();
                else
                    showInternetErrorPopup();
            }
        }
    }


    /**
     * Decodes in two passes: the first reads only the bounds, and the second decodes at a
     * power-of-two sample size and rotates by the EXIF orientation. A missing file returns null.
     */
    private Bitmap decodeMyFile(File file) {
        try {
            //Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(new FileInputStream(file), null, o);

            Bitmap bitmap = null;
            Matrix matrix = new Matrix();

            final int REQUIRED_SIZE = 300;


            //Find the correct scale value. It should be the power of 2.
            int scale = 1;
            // Halves while both halved sides stay at least 300: a 2000×1500 image gives scale 4
            // (about 500×375); the scale <= 8 test caps the result at 16.
            while (o.outWidth / scale / 2 >= REQUIRED_SIZE && o.outHeight / scale / 2 >= REQUIRED_SIZE && scale <= 8) {
                scale *= 2;
            }


            //Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;

            // EXIF rotations of 90, 180 and 270 degrees are turned upright with a matrix; any
            // other value decodes unrotated.
            ExifInterface ei = new ExifInterface(file.toString());
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.postRotate(90);
                    bitmap = BitmapFactory.decodeStream(new FileInputStream(file), null, o2);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    return bitmap;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.postRotate(180);
                    bitmap = BitmapFactory.decodeStream(new FileInputStream(file), null, o2);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    return bitmap;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.postRotate(270);
                    bitmap = BitmapFactory.decodeStream(new FileInputStream(file), null, o2);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    return bitmap;

                default:
                    matrix.postRotate(0);
                    bitmap = BitmapFactory.decodeStream(new FileInputStream(file), null, o2);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    return bitmap;
            }


        } catch (FileNotFoundException e) {
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Keeps the cropped image URI, the photo flag and the media paths so a recreated activity can
     * show the same photo.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.

        savedInstanceState.putParcelable("uri", mImageCaptureUri);
        savedInstanceState.putBoolean("photoTaken", photoTaken);

        Log.d(TAG, "Saving Stuff");
        Log.d(TAG, "File Path: " + filePath);
        Log.d(TAG, "Chooser Type: " + chooserType);

        savedInstanceState.putBoolean("activity_result_over", isActivityResultOver);
        savedInstanceState.putInt("chooser_type", chooserType);
        savedInstanceState.putString("media_path", filePath);

        savedInstanceState.putString("orig", originalFilePath);
        savedInstanceState.putString("thumb", thumbnailFilePath);
        savedInstanceState.putString("thumbs", thumbnailSmallFilePath);

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Restore UI state from the savedInstanceState.
        // This bundle has also been passed to onCreate.

        mImageCaptureUri = savedInstanceState.getParcelable("uri");
        // Redecodes the cropped file straight into the thumbnail.
        if (mImageCaptureUri != null) {
            photo = decodeMyFile(new File(mImageCaptureUri.getPath()));
            addImage.setImageBitmap(photo);
        }

        photoTaken = savedInstanceState.getBoolean("photoTaken");

        // Each value is restored only if its key was saved; the three file paths are restored
        // together with activity_result_over.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("chooser_type")) {
                chooserType = savedInstanceState.getInt("chooser_type");
            }
            if (savedInstanceState.containsKey("media_path")) {
                filePath = savedInstanceState.getString("media_path");
            }
            if (savedInstanceState.containsKey("activity_result_over")) {
                isActivityResultOver = savedInstanceState.getBoolean("activity_result_over");
                originalFilePath = savedInstanceState.getString("orig");
                thumbnailFilePath = savedInstanceState.getString("thumb");
                thumbnailSmallFilePath = savedInstanceState.getString("thumbs");
            }
        }

        Log.d(TAG, "Restoring Stuff");
        Log.d(TAG, "File Path: " + filePath);
        Log.d(TAG, "Chooser Type: " + chooserType);
        Log.d(TAG, "Activity Result Over: " + isActivityResultOver);

        if (isActivityResultOver) {
            populateData();
        }
    }

    /**
     * Reloads the thumbnail from the saved thumbnail path.
     */
    private void populateData() {
        Log.d(TAG, "Populating Data");
        loadImage(addImage, thumbnailFilePath, addImgProgressBar);
    }

    /**
     * Loads a local file into the view through Picasso; on success it marks photoTaken and takes
     * the displayed bitmap as the photo to upload, while failure only hides the progress bar.
     */
    private void loadImage(final ImageView imageView, final String path, final ProgressBar progressBar) {
        addImgProgressBar.setVisibility(View.VISIBLE);
        Picasso.with(this)
                .load(Uri.fromFile(new File(path)))
                .fit()
                .placeholder(R.drawable.notavailable)
                .centerInside()
                .into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        progressBar.setVisibility(View.GONE);
                        photoTaken = true;
                        photo = ((BitmapDrawable) addImage.getDrawable()).getBitmap();
                        Log.d(TAG, "Picasso Success Loading Thumbnail - " + path);
                    }

                    @Override
                    public void onError() {
                        progressBar.setVisibility(View.GONE);
                        Log.d(TAG, "Picasso Error Loading Thumbnail Small - " + path);
                    }
                });
    }

    /**
     * Cancelled in onDestroy when set.
     */
    AsyncTask<Void, Void, Void> mRegisterTask;

    /**
     * Cancels any pending task, then unbinds the billing service if it is still connected.
     */
    @Override
    protected void onDestroy() {
        if (mRegisterTask != null) {
            mRegisterTask.cancel(true);
        }
        super.onDestroy();

        if (mService != null)
            unbindService(mServiceConn);
    }
}
