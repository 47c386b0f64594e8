/*
 * Runs the app's main screen: a panic button, a medical emergency button, three sliding panels and
 * a settings menu, all driven from one activity. Starting the panic alert (by button, by an intent
 * from ForegroundService or by an expired countdown) calls the stored company number, sends SMS to
 * saved contacts and starts a handler loop that posts the location to the server every ten
 * seconds. Cancelling reverses each step and sends a cancel SMS. Two booleans hold the shared
 * state: alert is true while no panic alert is active, and alertEmergency is true while no medical
 * alert is active; several buttons check them before acting. Background work goes through
 * AsyncTask subclasses and Runnables posted on mHandler, which onDestroy clears after telling the
 * server the panic alert stopped.
 */
package net.talrolor.panic.button.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.talrolor.panic.button.Connectivity;
import net.talrolor.panic.button.GPSLocationService;
import net.talrolor.panic.button.R;
import net.talrolor.panic.button.RestApi;
import net.talrolor.panic.button.SmsDeliveredReceiver;
import net.talrolor.panic.button.SmsSentReceiver;
import net.talrolor.panic.button.async.SendEmergencyAlert;
import net.talrolor.panic.button.async.SendLocationTrack;
import net.talrolor.panic.button.async.SendPanicAlert;
import net.talrolor.panic.button.async.SendSilentLocationAlert;
import net.talrolor.panic.button.async.StopEmergencyAlert;
import net.talrolor.panic.button.async.StopLocationTrack;
import net.talrolor.panic.button.async.StopPanicAlert;
import net.talrolor.panic.button.async.StopSiletLocationAlert;
import net.talrolor.panic.button.headjack.ForegroundService;
import net.talrolor.panic.button.place.GooglePlaces;
import net.talrolor.panic.button.place.PlaceDetails;
import net.talrolor.panic.button.place.PlacesList;
import net.talrolor.panic.button.util.Constants;
import net.talrolor.panic.button.wear.ShakeService;

import org.json.JSONException;
import org.json.JSONObject;

/*

Main screen: sends the panic and emergency alerts and opens the settings menu
with the profile, language and help screens.
*/


public class PressButton extends Activity implements LocationListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    /**
     * Length of every panel slide in milliseconds. The follow-up Runnables that resize header text
     * and swap arrows are posted with the same delay, so they run once the slide ends.
     */
    private static final long ANIM_DURATION = 500;
    private int actualHeight;
    private int toolbarHeight;
    private int screenHeight;
    /**
     * Y position that leaves only a panel header visible at the bottom of the screen: screenHeight
     * minus the toolbarSize dimension, set in onCreate.
     */
    private float footerHeight;
    /**
     * Header text size in pixels, read from nonEmergencyHeaderTxt. The focused panel's header gets
     * textSize + 10 px and the other headers get textSize.
     */
    private float textSize;
    private float heightOfNonEmergencyFrame;
    public static AlarmManager mgr;
    public static PendingIntent pi;
    private static final int RC_PERMISSION_WRITE_EXTERNAL_STORAGE = 101;
    private ImageView left_emergency_arrow;
    private ImageView left_non_emergency_arrow;
    private ImageView left_spread_word_arrow;
    private ImageView right_emergency_arrow;
    private ImageView right_non_emergency_arrow;
    private ImageView right_spread_word_arrow;
    private static final String NOTIFICATION_CHANNEL_ID = "911Security";
    private static final String TAG = PressButton.class.getSimpleName();
    /**
     * Countdown length for both CountDownTimers. Each one-second tick shows the remaining
     * milliseconds divided by 1000 and truncated, so 19,600 ms shows as 19.
     */
    private static final long HOME_COUNTER_INTERVAL = 20000;// in milliseconds
    /**
     * Delay between repeated posts of the panic, tracking, silent tracking and emergency
     * runnables, and the delay before a loop's first send when that send is scheduled rather than
     * run directly.
     */
    private static final long UPDATE_INTERWAL = 10000;// in miliseconds
    private static final long TRACK_LOCAITON_INTERVAL = 60000;// in miliseconds
    /**
     * One hour (3,600,000 ms). silentTrackingRunnable stops once this much time has passed since
     * followTimeStamp.
     */
    private static final int PANIC_FOLLOW_DELAY = 3600000;// in miliseconds
    public static final int PERIOD = 30000;
    /**
     * Search radius and place type passed to GooglePlaces.search when listing police stations to
     * dial.
     */
    private double mRadius = 5000;
    private String mTypes = "police";
    /**
     * Most recent instance, set in onCreate. It is used as the Context for dialogs, permission
     * checks and several server tasks in this class.
     */
    public static PressButton pressButtonCtx = null;
    private ProgressBar carProgressBar;
    private RelativeLayout emergencyActivateBtn;
    private boolean isHomeCounterDialogRunning;
    private ProgressBar timerProgressBar;
    private Animation slide_up, slide_down, slide_up_exit, slide_down_exit;
    private int countValue;
    private int appCounter;
    private SharedPreferences counterPreferences;
    private boolean isHomeCounterRunning;
    public static boolean serviceStatus = false;
    private ImageView hornImageView, textImageView;
    private ImageView bgImageView;
    private ImageView carRegistrationBtn;
    private ImageView homeAlertButtonIV;

    /**
     * showTimerDialogBool makes onResume show the shake countdown dialog once; onResume and
     * onPause both clear it.
     */
    public static boolean isShakeActivated;
    public static boolean isShakeDialogRunning;
    public static boolean showTimerDialogBool;
    public static boolean isAddAlert;
    public static boolean isActivityRunning;
    public static String company_name;
    /**
     * Device identifier from getIMEI, sent with every server request. It is empty when
     * READ_PHONE_STATE is not granted.
     */
    public static String imei;
    /**
     * Rebuilt in onResume, where it starts or stops ShakeService according to the isShakeActivated
     * preference.
     */
    public static Intent shakeServiceIntent;

    private float accuracy;
    private double altitude;
    private String provider;
    private ImageView activePanicImg;
    private ImageView addAlertsBtn;
    private boolean alertResponder;
    private ImageView audioRecordingBtn;
    private ImageView buyBtn;
    private Runnable callingRunnable;
    private Button cancelBtn;
    private TextView cancelTxt;
    private String country_name;
    private ImageView dialFireNumber;
    private ImageView dialMedicalNumber;
    private ImageView dialPoliceNumber;
    private TextView distanceTxt;
    private TextView emergencyHeaderTxt;
    private RelativeLayout emergency_button_layout;
    private RelativeLayout emergency_layout_header;
    private FrameLayout emergency_screen;
    /**
     * Time in ms of the last panic stop (setUiForIdeal). silentTrackingRunnable measures its
     * one-hour limit from here; the value is 0 until the first stop.
     */
    private long followTimeStamp;
    private ImageView forSecurityMsgBtn;
    private FrameLayout frame_non_emergency;
    private FrameLayout frame_panic_screen;
    private FrameLayout frame_spread_word;
    GoogleApiClient googleClient;
    GPSLocationService gpsLocationService;
    private TextView homeCounterTxt;
    private RelativeLayout homeCounterView;
    private AlertDialog.Builder homeTimerBuilder;
    private AlertDialog homeTimeralertDialog;
    private TextView inputTxt;
    private boolean isResponderPartner;
    private ImageView likeBtn;
    private double mLatitude;
    private double mLongitude;
    private String message;
    private MediaPlayer myPlayer;
    private MediaRecorder myRecorder;
    private TextView nonEmergencyHeaderTxt;
    private RelativeLayout non_emergency_footer;
    private RelativeLayout non_emergency_header;
    private ScrollView non_emergency_layout;
    private FrameLayout non_emergency_screen;
    private AlertDialog.Builder normalBuilder;
    private AlertDialog normalalertDialog;
    private ImageView panicButtonImg;
    private ImageView rateAppBtn;
    private ImageView responderLocFrame;
    private ImageView responderNumImage;
    private LinearLayout rootLayout;
    private ImageView settingsBtn;
    private ImageView shareAppBtn;
    private TextView spreadWordHeaderTxt;
    private RelativeLayout spread_word_footer;
    private RelativeLayout spread_word_header;
    private ScrollView spread_word_layout;
    private FrameLayout spread_word_screen;
    private PendingIntent stopPI;
    private TextView stopTxt;
    /**
     * Whole seconds left, written by both countdown timers and shown in timerTxt.
     */
    private int tickValue;
    /**
     * Points at the timer text of whichever countdown dialog was built last, since both dialog
     * builders reassign it.
     */
    private TextView timerTxt;
    private RelativeLayout toolbar;
    private ImageView trackLocationBtn;
    private String urlPPP;
    public Vibrator vibrate;
    private ImageView viewAlertBtn;
    private Intent wearIntent;
    private ImageView whatsappMsgBtn;

    /**
     * True while no panic alert is active. It becomes false from the moment the panic alert starts
     * until stopAlert runs. sendSMS, the buttons and the settings menu branch on it.
     */
    private boolean alert = true;
    private Handler mHandler = null;
    private SharedPreferences preferences = null;
    private List<String> contacts = null;
    private Tracker gaTracker = null;
    private String outputFile = null;
    /**
     * True when no recording is running. start clears it and stopRecording sets it again.
     */
    boolean audio_check = true;
    private boolean location_boolean = true;
    private boolean sent_star_boolen = true;
    int active_stat = 0;
    private String isPanic = "";
    private String latitude = null;
    private String longitude = null;
    private String previousLatitude = "";
    private String previousLongitude = "";
    private boolean isTrackingActive = false;
    private boolean isFromRegistration = false;
    private boolean isFromResponder = false;
    public boolean isResponseFromPayment = false;
    /**
     * True while no medical emergency alert is active; setEmergencyStop clears it and
     * setEmergencyAlert sets it. While it is false, calls and SMS leave alert unchanged, and
     * sendSMS always sends the alert text.
     */
    private boolean alertEmergency = true;
    private boolean isStartedByPanicAlert = false;
    /**
     * Guards callTrackingSilently so that only one silentTrackingRunnable loop is scheduled at a
     * time. The runnable clears it when it stops.
     */
    private boolean isSilentTrackingActive = false;
    private boolean isFromLanguage = false;

    /**
     * Intents delivered to the running screen go through the same action check as the launch
     * intent in onCreate. This lets the start and stop actions toggle the panic alert without
     * recreating the activity.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("onNewIntent", "onNewIntent");
        checkIntentAction(intent);
    }
    /**
     * The start action toggles the panic alert only when ForegroundService.isStartedByHeadjack is
     * set, and clears that flag so a repeat of the same intent does nothing. The stop action
     * toggles it every time. An intent without an action is ignored.
     */
    private void checkIntentAction(Intent intent){
        if (intent.getAction()!=null){
            if (intent.getAction().equals(Constants.ACTION.STARTFOREGROUND_ACTION)) {
                if (ForegroundService.isStartedByHeadjack){
                    alert_alarm_from_headset();
                    ForegroundService.isStartedByHeadjack = false;
                }
            }

        }
        if (intent.getAction()!=null){
            if (intent.getAction().equals(Constants.ACTION.STOPFOREGROUND_ACTION)) {
                alert_alarm_from_headset();
            }

        }

    }
    /**
     * Toggles the panic alert without a confirmation dialog. When idle, it posts callingRunnable,
     * turns the screen red and, if a fix is available, starts the repeating location sends. The
     * alert is marked active even without a fix, in which case only the call runs. When active, it
     * stops the alert first so alert is true again, then sendSMSWithLocation sends the cancel
     * text, unless the medical alert is also active.
     */
    private void alert_alarm_from_headset() {
            Log.d(TAG, "alert_alarm_from_headset:alert:"+alert);
            if (alert) {
                // postDelayed with 0 queues the call behind the current message, so the background
                // change and the first location send below happen before dialing starts.
                mHandler.postDelayed(callingRunnable, 0);
                alert = false;
                changeBackground();
                if(isLocationAvailable()) {
                    isPanic = "1";
                    sendPanicLocationRunnable.run();
                }
                gaTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("ui_action").setAction("button_press")
                        .setLabel("Send Alert").build());
            } else {
                stopAlert();
                sendSMSWithLocation();
            }
    }

    /**
     * Sets up the screen in a fixed order: location and API clients, the foreground service, then
     * the IMEI, which every server task below needs. After that come the trial check, preferences,
     * the views and the listeners. The launch intent is handled last, once mHandler and
     * callingRunnable exist, because the toggle uses both.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_press_button);
        pressButtonCtx = this;
        isActivityRunning = true;
        if (getIntent().getExtras() != null) {
            isFromRegistration = getIntent().getBooleanExtra("FROM_REGISTRATION", false);
            isFromLanguage = getIntent().getBooleanExtra("FROM_LANGUAGE", false);

        }
        // Requesting for Location
        gpsLocationService = new GPSLocationService(PressButton.this);
        // Getting Current Location
        gpsLocationService.getLocation();

        // The client is connected in onStart and disconnected in onStop; onConnected then
        // broadcasts company_name through SendToWear.
        googleClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();


        vibrate = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        startAudioService();

        // Get the IMEI
        imei = getIMEI();
        // Runs with the IMEI just read. Its result either opens InAppActivity or shows the panic
        // countdown dialog.
        new GetTrialPeriodStatus(this).execute(imei);
        if (isFromRegistration) {
            showInAppPurchaseDialog(pressButtonCtx);
        }

        preferences = PreferenceManager
                .getDefaultSharedPreferences(this);
        company_name = "911 Security";
        country_name = "South Africa";

        // Needs imei set above, because it sends a stop request for the panic alert.
        intializeUI();

        // App-open counter kept under the preference key "key": a stored 4 is read, becomes 5 and
        // is written back.
        LoadInt();
        appCounter = countValue;
        appCounter++;
        SaveInt("key", appCounter);



        textSize = nonEmergencyHeaderTxt.getTextSize();
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Usable height below the status bar. For example, a 1920 px display with a 72 px status
        // bar gives screenHeight 1848, while actualHeight stays 1920.
        screenHeight = (metrics.heightPixels - getStatusBarHeight());
        actualHeight = metrics.heightPixels;

        // The toolbar reports height 0 until it has been laid out, so its height is read 500 ms
        // later instead of now.
        toolbar.postDelayed(new Runnable() {
            @Override
            public void run() {
                toolbarHeight = toolbar.getHeight();
            }
        }, 500);

        // At 480 dpi, 50 dp is 150 px, so with screenHeight 1848 this gives 1698.
        heightOfNonEmergencyFrame = screenHeight - (convertDpToPixel(50, getApplicationContext()));
        footerHeight = screenHeight
                - (getResources().getDimensionPixelSize(R.dimen.toolbarSize));

        // Starting layout: the panic panel sits 50 dp down, the non-emergency panel starts at the
        // bottom edge, and the spread-word panel starts 50 dp below that, off screen.
        frame_panic_screen.setY(convertDpToPixel(50, getApplicationContext()));
        frame_non_emergency.setY(screenHeight);
        frame_spread_word.setY(screenHeight + (convertDpToPixel(50, getApplicationContext())));


        // Without a connection the user only gets a popup whose OK button closes the screen. With
        // one, GetUserDetails may send the user to registration.
        if (new Connectivity(this).isAvailable()) {
            new GetUserDetails().execute();
        } else {
            showInternetErrorPopup();
        }
        // Every repeating sender and callingRunnable is posted on this handler; onDestroy clears
        // it with removeCallbacksAndMessages(null).
        mHandler = new Handler();

        if (gaTracker == null)
            gaTracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);

        // Dials company_number from preferences once CALL_PHONE and READ_PHONE_STATE are granted.
        // Below Android O, the call is started for a result and the SMS goes out in
        // onActivityResult. From O on, the SMS is sent right after the call starts. In both cases
        // alert becomes false unless the medical alert is active.
        callingRunnable = new Runnable() {
            @Override
            public void run() {
                String number = preferences.getString(
                        "company_number", "");
                if (number != null) {

                    // checkPermissionStatus asks for any missing permissions and returns false, so
                    // this attempt makes no call. The answer goes to onRequestPermissionsResult,
                    // which does not post callingRunnable again.
                    if (checkPermissionStatus()) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                            String uri = "tel:" + number;
                            Intent intent = new Intent(Intent.ACTION_CALL);
                            // ACTION_CALL places the call at once, unlike ACTION_DIAL, which is
                            // why CALL_PHONE is checked again right before starting it.
                            intent.setData(Uri.parse(uri));
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M && ActivityCompat.checkSelfPermission(PressButton.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                                return;
                            }
                            startActivityForResult(intent, Constants.CALLING_REQUEST_CODE);
                        }
                    }
                    if (checkPermissionStatus()) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            Intent callIntent = new Intent(Intent.ACTION_CALL);
                            callIntent.setData(Uri.parse("tel:" + number));
                            if (ActivityCompat.checkSelfPermission(PressButton.this,
                                    Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                                return;
                            }
                            startActivity(callIntent);
                            // Drops any further queued posts of this runnable, so a second post
                            // does not dial again.
                            mHandler.removeCallbacks(callingRunnable);
                            // A call for the medical alert leaves the panic state as it was.
                            if (alertEmergency) {
                                alert = false;
                            }
                            sendSMSWithLocation();
                        }
                    }

                }
            }
        };
        preferences.getBoolean(
                "FirstLaunch", true);

        // Panic button: needs a usable location fix first. It then asks to start the alert when
        // idle, or to cancel it when active.
        panicButtonImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isLocationAvailable()) {

                    if(alert) {
                        showPanicConfirmation();


                    }
                    else{
                        showCancelConfirmation();
                    }
                }
            }
        });
        likeBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                onReviewAppClicked(v);
            }

        });

        // The menu opens only while neither the panic alert nor the medical alert is active.
        settingsBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (alert) {
                    if (alertEmergency) {
                        popupemenu();
                    }
                }
            }

        });
        emergency_layout_header.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                onClickEmergencyHeaderLayout(v);
            }

        });
        non_emergency_header.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                onClickNonEmergencyHeaderLayout(v);
            }

        });
        // Tapping the spread-word header moves that panel up, through
        // onClickSpreadWordFooterLayout.
        spread_word_header.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                onClickSpreadWordFooterLayout(v);
            }

        });

        // Follow-me needs a location fix before it can be turned on or off.
        trackLocationBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (isLocationAvailable()) {
                    trackLocation(v);
                }
            }

        });




        // Recording starts or stops only while no panic alert is active. A first start without
        // storage permission requests it and shows a toast, so the user must tap again after
        // granting.
        audioRecordingBtn.setOnClickListener(new View.OnClickListener() {


            public void onClick(View v) {


                if (alert) {

                    if (audio_check) {
                        if (isStoragePermissionGranted())
                            start(v);
                        else
                            Toast.makeText(PressButton.this, "Permission not granted.", Toast.LENGTH_SHORT).show();

                    } else {
                        stopRecording(v);

                    }

                }
            }

        });

        // The report and map screens open only while no panic alert is active.
        addAlertsBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (alert) {
                    Intent intent = new Intent(PressButton.this, ReportActivity.class);
                    startActivity(intent);
                }
            }

        });
        viewAlertBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (alert) {
                    Intent intent = new Intent(PressButton.this, MapActivity.class);
                    startActivity(intent);
                }
            }

        });

        // Police needs a nearby-station search. Medical and fire dial fixed numbers from string
        // resources.
        dialPoliceNumber.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                openDialerForPolice();
            }

        });
        dialMedicalNumber.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                openDialerForMedical();
            }

        });
        dialFireNumber.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                openDialerForfire();
            }

        });
        whatsappMsgBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                shareOnWhatsApp(v);
            }

        });

        rateAppBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                onReviewAppClicked(v);
            }

        });
        shareAppBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                onShareAppClicked(v);
            }

        });

        // Handles an action in the launching intent, as onNewIntent does for later intents.
        checkIntentAction(getIntent());

        // ShakeService starts on every create. onResume, which runs next, stops it again when
        // isShakeActivated is false.
        shakeServiceIntent = new Intent(getApplicationContext(), ShakeService.class);
        startService(shakeServiceIntent);
    }

    /**
     * Shown when onCreate finds no connection. It cannot be dismissed except by OK, which closes
     * this screen.
     */
    private void showInternetErrorPopup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(pressButtonCtx);
        builder.setMessage("Please Check your internet connection!");
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                finish();
            }
        });

        AlertDialog alert11 = builder.create();
        alert11.show();
    }

    /**
     * Returns true below Android M, where permissions come with the install. From M on, it returns
     * true only if READ_PHONE_STATE and CALL_PHONE are both granted. Otherwise it requests just
     * the missing ones under MULTIPLE_PERMISSIONS_ID and returns false.
     */
    private boolean checkPermissionStatus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Marshmallow+
            int readPhonePermissionCheck = ContextCompat.checkSelfPermission(pressButtonCtx, Manifest.permission.READ_PHONE_STATE);
            int callPhonePermissionCheck = ContextCompat.checkSelfPermission(pressButtonCtx, Manifest.permission.CALL_PHONE);
            List<String> permissions = new ArrayList<>();
            if (readPhonePermissionCheck != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_PHONE_STATE);
            }
            if (callPhonePermissionCheck != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.CALL_PHONE);
            }
            if (!permissions.isEmpty()) {
                String[] params = permissions.toArray(new String[permissions.size()]);
                ActivityCompat.requestPermissions(PressButton.this, params, MULTIPLE_PERMISSIONS_ID);
                return false;
            }
            return true;
        } else {
            return true;
        }
    }

    /**
     * Starts ForegroundService with the start action, unless
     * ForegroundService.isHeadSetPermissionAsked is already set.
     */
    private void startAudioService() {
        if (!ForegroundService.isHeadSetPermissionAsked) {
            // start your service
            Intent startIntent = new Intent(this, ForegroundService.class);
            startIntent.setAction(Constants.ACTION.STARTFOREGROUND_ACTION);
            startService(startIntent);
        }
    }

    /**
     * Settings menu. Play audio opens AudioActivity only when the recordings folder holds at least
     * one file. Change language starts LanguageSelectionActivity and finishes this screen, which
     * runs onDestroy and its stop request.
     */
    public void popupemenu() {
        PopupMenu popup = new PopupMenu(this, settingsBtn);
        MenuInflater inflater = popup.getMenuInflater();

        inflater.inflate(R.menu.main_menu, popup.getMenu());

        // Setting the Listener on menu items

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {

                switch (item.getItemId()) {

                    case R.id.how_to:
                        startActivity(new Intent(PressButton.this, HowToUse.class));

                        break;

                    case R.id.about:
                        startActivity(new Intent(PressButton.this,
                                About.class));
                        break;

                    case R.id.play_audio:
                        File audioFile = new File(Environment
                                .getExternalStorageDirectory()
                                + "/911Security/");
                        // listFiles returns null when the folder does not exist, and that case is
                        // treated like an empty folder.
                        File[] files = audioFile.listFiles();
                        if (files != null && files.length > 0) {
                            Intent callIntent = new Intent(PressButton.this, AudioActivity.class);
                            startActivity(callIntent);
                        } else {
                            Toast.makeText(PressButton.this,
                                    "No audio file available !", Toast.LENGTH_SHORT)
                                    .show();
                        }
                        break;



                    case R.id.policy:
                        startActivity(new Intent(PressButton.this,
                                PrivacyPolicy.class));
                        break;
                    case R.id.update_profile:
                        startActivity(new Intent(PressButton.this,
                                Registration.class));
                        break;
                    case R.id.change_language:
                        startActivity(new Intent(PressButton.this,
                                LanguageSelectionActivity.class).putExtra("returnToCall", "return"));
                        finish();
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        popup.show();
    }

    /**
     * Sends to contacts only when send_panic_contact is true, which is its default. sendSMS then
     * chooses between the alert text and the cancel text from the current alert flags, so callers
     * must set those flags first.
     */
    public void sendSMSWithLocation() {
        Log.d(TAG, "sendSMS: sendSMSWithLocation");
        active_stat = 1;

        if (preferences.getBoolean("send_panic_contact", true))
            sendSMS();
    }

    /**
     * Returns true only with a connection, an enabled GPS or network provider, and a fix whose
     * latitude is not exactly 0.0. On success it stores the fix in latitude/longitude (strings for
     * server calls), in mLatitude/mLongitude (for the places search) and in
     * previousLatitude/previousLongitude. Every failure shows a toast, including on each repeated
     * send that finds no fix.
     */
    private boolean isLocationAvailable() {
        if (new Connectivity(PressButton.this).isAvailable()) {
            Location location = gpsLocationService.getLocation();
            if (isGPSEnable()) {

                // A latitude of exactly 0.0 is treated as no fix.
                if (location != null && location.getLatitude() != 0.0) {
                    active_stat = 1;

                    latitude = String.valueOf(location.getLatitude());
                    longitude = String.valueOf(location.getLongitude());
                    mLatitude = location.getLatitude();
                    mLongitude = location.getLongitude();
                    accuracy = location.getAccuracy();
                    altitude = location.getAltitude();
                    provider = location.getProvider();

                    String myLocation = "Latitude: " + latitude + "\n" +
                            "Longitude: " + longitude + "\n" +
                            "Altitude: " + altitude + "\n" +
                            "Accuracy: " + accuracy + "\n" +
                            "Provider: " + provider + "\n";
                    Log.d(TAG, "isLocationAvailable:" + myLocation);
                    if (Double.parseDouble(latitude) != 0.0) {
                        previousLatitude = latitude;
                        previousLongitude = longitude;
                        return true;
                    } else {
                        return false;
                    }
                } else {

                    Toast.makeText(PressButton.this, "Please try again!", Toast.LENGTH_SHORT).show();
                    return false;
                }
            } else {
                Toast.makeText(PressButton.this, "Please check location setting.Location Not Available!", Toast.LENGTH_SHORT).show();
                return false;
            }
        } else {
            Toast.makeText(PressButton.this, "Internet connection not available", Toast.LENGTH_LONG).show();
            return false;
        }
    }

    /**
     * On anything but SUCCESS it shows the library's error dialog and returns false; the repeating
     * runnables then stop rescheduling themselves.
     */
    private boolean isGooglePlayServicesAvailable() {
        int status = GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(pressButtonCtx);

        if (status == ConnectionResult.SUCCESS) {
            return true;
        } else {
            GoogleApiAvailability.getInstance().getErrorDialog(this, status, 0)
                    .show();
            return false;
        }
    }

    public void buy_click(View view) {
        startActivity(new Intent(PressButton.this, BuyActivity.class));
    }

    public void onReviewAppClicked(View v) {
        AppRater ar = new AppRater();
        ar.showRateDialog(PressButton.this);
    }

    /**
     * Returns the telephony device ID, or ANDROID_ID when that is null. It returns an empty string
     * when READ_PHONE_STATE is not granted or the lookup throws, and server requests then send
     * that empty value.
     */
    private String getIMEI() {
        String imei = "";
        try {
            /*
             * This will give you the IMEI number of the device
             */

            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                if (telephonyManager.getDeviceId() != null) {
                    imei = telephonyManager.getDeviceId();
                } else {
                    imei = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                }
            }
        } catch (Exception ex) {

        }


        return imei;
    }

    /**
     * Chooses the text from the state flags. If either alert is active, it sends the alert text.
     * With a provider on and a fix, GetPPPUrl fetches a link and sends when it returns; with a
     * provider on but no fix, nothing is sent. With both providers off, it sends at once with
     * 0.0000,0.0000 as the map position. If both alerts are idle, it sends the cancel text.
     */
    private void sendSMS() {

        String message = "";
        if (!alert || !alertEmergency) {
            if (((LocationManager) getSystemService(LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || ((LocationManager) getSystemService(LOCATION_SERVICE)).isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {

                if (isLocationAvailable()) {
                    new GetPPPUrl().execute();
                    Log.d(TAG, "GetPPPUrl Called ");
                }
            } else {
                message = String.format(getString(R.string.security_message_part1),
                        preferences.getString("fname", "") + ' '
                                + preferences.getString("lname", ""), preferences.getString("farm_name", ""));

                message += "\n" + " https://www.google.co.in/maps/place/" + "0.0000" + ","
                        + "0.0000";
                Log.d(TAG, "sendSMS: " + message);
                sendSMSToContacts(message);

            }
            // Marks the panic alert active after an alert SMS, unless the medical alert is active.
            if (alertEmergency) {
                alert = false;
            }
        } else {
            message = String.format(getString(R.string.alert_cancel),
                    preferences.getString("fname", "") + ' '
                            + preferences.getString("lname", ""));
            Log.d(TAG, "sendSMS: " + message);
            sendSMSToContacts(message);

        }
    }

    /**
     * Copies the saved "numbers" set into a list, in the set's iteration order, and sends on a
     * separate thread so that the pauses between messages do not block the UI. An empty set starts
     * a thread that sends nothing.
     */
    private void sendSMSToContacts(String message) {
        contacts = new ArrayList<String>();
        Set<String> contact = preferences.getStringSet("numbers", new HashSet<String>());
        for (String str : contact) {
            contacts.add(str);
        }

        // Initializing SMSSender Thread and starting sending sms //
        SMSSender sender = new SMSSender(PressButton.this, message, contacts);
        sender.start();
    }

    /**
     * Looks up the views, hides both emergency header arrows and enlarges the emergency header
     * text by 10 px, since the panic panel starts in focus. Because alert is still true when
     * onCreate calls this, it also resets the idle look and sends StopPanicAlert; latitude and
     * longitude are still null at that point.
     */
    private void intializeUI() {
        rootLayout = findViewById(R.id.root_layout);

        frame_panic_screen = findViewById(R.id.frame_panic_screen);
        frame_non_emergency = findViewById(R.id.frame_non_emergency);
        frame_spread_word = findViewById(R.id.frame_spread_word);

        non_emergency_header = findViewById(R.id.non_emergency_header);
        emergency_layout_header = findViewById(R.id.emergency_layout_header);
        spread_word_header = findViewById(R.id.spread_word_header);
        panicButtonImg = findViewById(R.id.deactive_panic_img);
        activePanicImg = findViewById(R.id.active_panic_img);

        toolbar = findViewById(R.id.toolbar);

        buyBtn = findViewById(R.id.btn_buy);

        likeBtn = findViewById(R.id.likeBtn);

        settingsBtn = findViewById(R.id.settingsBtn);

        left_emergency_arrow = findViewById(R.id.left_emergency_arrow);
        left_emergency_arrow.setVisibility(View.GONE);
        right_emergency_arrow = findViewById(R.id.right_emergency_arrow);
        right_emergency_arrow.setVisibility(View.GONE);
        left_spread_word_arrow = findViewById(R.id.left_spread_word_arrow);
        right_spread_word_arrow = findViewById(R.id.right_spread_word_arrow);
        left_non_emergency_arrow = findViewById(R.id.left_non_emergency_arrow);
        right_non_emergency_arrow = findViewById(R.id.right_non_emergency_arrow);

        addAlertsBtn = findViewById(R.id.addAlertsBtn);
        viewAlertBtn = findViewById(R.id.viewAlertBtn);
        trackLocationBtn = findViewById(R.id.iv_follow_me);
        audioRecordingBtn = findViewById(R.id.audioRecordingBtn);
        dialPoliceNumber = findViewById(R.id.local_police_img_btn);
        dialMedicalNumber = findViewById(R.id.medical_img_btn);
        dialFireNumber = findViewById(R.id.fire_img_btn);
        whatsappMsgBtn = findViewById(R.id.whatsappMsgBtn);
        forSecurityMsgBtn = findViewById(R.id.forSecurityMsgBtn);
        rateAppBtn = findViewById(R.id.rateAppBtn);
        shareAppBtn = findViewById(R.id.shareAppBtn);

        emergencyHeaderTxt = findViewById(R.id.emergencyHeaderTxt);
        spreadWordHeaderTxt = findViewById(R.id.spreadWordHeaderTxt);
        nonEmergencyHeaderTxt = findViewById(R.id.nonEmergencyHeaderTxt);

        if (!alert) {
            changeBackground();
        } else {
            alert = true;
            Log.d(TAG, "setUiForIdeal: location bool-1301" + location_boolean);
            location_boolean = true;
            if (alertEmergency && alert) {
                rootLayout.setBackgroundColor(ContextCompat.getColor(PressButton.this,
                        R.color.black));
            }
            activePanicImg.setVisibility(View.VISIBLE);
            new StopPanicAlert(pressButtonCtx).execute(imei,
                    latitude,
                    longitude, company_name);
        }

        Log.d(TAG, "headerTxtSize_big:"+getResources().getDimension(R.dimen.headerTxtSize_big));
        emergencyHeaderTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                (getResources().getDimension(R.dimen.headerTxtSize_big))+10);
    }

    /**
     * True when either the GPS or the network provider is enabled. An exception from either check
     * counts as that provider being off.
     */
    private boolean isGPSEnable() {
        LocationManager lm = (LocationManager) pressButtonCtx
                .getSystemService(Context.LOCATION_SERVICE);

        boolean gpsOn = false;
        boolean nwLoc = false;
        try {
            gpsOn = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }
        try {
            nwLoc = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }
        return gpsOn || nwLoc;
    }

    /**
     * Starts the medical emergency alert: marks it active, turns the screen red, shows the active
     * button and schedules the first emergency send 10 seconds later.
     */
    private void setEmergencyStop() {

        Log.d(TAG, "setEmergencyStop: ");

        alertEmergency = false;
        rootLayout.setBackgroundColor(ContextCompat.getColor(PressButton.this,
                R.color.red));

        findViewById(R.id.emergency_button_active)
                .setVisibility(View.VISIBLE);

        mHandler.postDelayed(sendEmergencyAlertRunnable, UPDATE_INTERWAL);
    }

    /**
     * Ends the medical emergency alert: marks it idle and hides the active button. It restores
     * black only if no panic alert is active, tells the server, and removes the queued emergency
     * send.
     */
    private void setEmergencyAlert() {

        Log.d(TAG, "setEmergencyAlert: ");
        alertEmergency = true;
        findViewById(R.id.emergency_button_active)
                .setVisibility(View.INVISIBLE);

        if (alertEmergency && alert) {
            rootLayout.setBackgroundColor(ContextCompat.getColor(PressButton.this,
                    R.color.black));
        }

        new StopEmergencyAlert(PressButton.this).execute(imei,
                latitude,
                longitude, company_name);

        mHandler.removeCallbacks(sendEmergencyAlertRunnable);
    }

    /**
     * When idle, starts the medical alert and calls the company number at once. Because
     * alertEmergency is already false when callingRunnable runs, that call leaves the panic state
     * unchanged and its SMS carries the alert text. When active, it asks before stopping.
     */
    public void alertEmergency(View v) {
        if (alertEmergency) {
            setEmergencyStop();
            mHandler.postDelayed(callingRunnable, 0);
        } else {
            showEmergencyCancelConfirmation();
        }

    }

    /**
     * Turns the screen red before asking, so the Cancel button of showPanicConfirmation has to
     * restore the black background. changeBackground also marks the alert active before the user
     * answers.
     */
    public void alert_alarm(View v) {
        if (alert) {
            changeBackground();
            showPanicConfirmation();

        } else {
            showCancelConfirmation();
        }

    }

    /**
     * Shown after registration. setCancelable(false) leaves the OK text as the only way to close
     * it.
     */
    private void showInAppPurchaseDialog(Context context) {
        final AlertDialog dialogBuilder = new AlertDialog.Builder(context).create();
        dialogBuilder.setCancelable(false);
        LayoutInflater inflater = this.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_in_app_purchase, null);
        dialogBuilder.setView(dialogView);
        TextView tv_ok_btn = (TextView) dialogView.findViewById(R.id.tv_ok);
        tv_ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogBuilder.dismiss();
            }
        });
        dialogBuilder.show();
    }

    /**
     * Shows the countdown dialog started by the shake service; stopping it
     * cancels the pending alert.
     */

    public void shakeServiceTimerDialog(Context context) {



        // The timer's ticks arrive as handler messages after this method returns, by which time
        // timerTxt below points at this dialog's text.
        isShakeDialogRunning = true;
        shakeServiceTimer.start();
        normalBuilder = new AlertDialog.Builder(context);

        normalBuilder.setCancelable(false);
        LayoutInflater inflater = this.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_home_counter, null);
        normalBuilder.setView(dialogView);
        timerTxt = (TextView) dialogView.findViewById(R.id.tv_timer);
        inputTxt = (TextView) dialogView.findViewById(R.id.text_timer_message);
        stopTxt = (TextView) dialogView.findViewById(R.id.tv_stop);
        timerProgressBar = (ProgressBar) dialogView.findViewById(R.id.progress_bar_counter);
        timerProgressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(context, R.color.box_red), android.graphics.PorterDuff.Mode.MULTIPLY);
        // Stop cancels both countdowns, and stops the vibration only when shake detection is off.
        stopTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shakeServiceTimer.cancel();
                panicCounter.cancel();
                if (!preferences.getBoolean("isShakeActivated", false)) {
                    vibrate.cancel();
                }
                isShakeDialogRunning = false;
                normalalertDialog.dismiss();

            }
        });
        normalalertDialog = normalBuilder.create();
        normalalertDialog.show();

    }

    /**
     * Builds the countdown dialog for panicCounter. isHomeCounterDialogRunning keeps panicCounter
     * from building a second dialog on later ticks. It shares timerTxt and the other dialog view
     * fields with shakeServiceTimerDialog.
     */
    private void showPanicTimerDialog(Context context) {

        isHomeCounterDialogRunning = true;
        homeTimerBuilder = new AlertDialog.Builder(context);
        homeTimerBuilder.setCancelable(false);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_home_counter, null);
        homeTimerBuilder.setView(dialogView);
        inputTxt = (TextView) dialogView.findViewById(R.id.text_timer_message);
        timerTxt = (TextView) dialogView.findViewById(R.id.tv_timer);
        stopTxt = (TextView) dialogView.findViewById(R.id.tv_stop);
        timerProgressBar = (ProgressBar) dialogView.findViewById(R.id.progress_bar_counter);
        timerProgressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(context, R.color.box_red), android.graphics.PorterDuff.Mode.MULTIPLY);
        // Stop dismisses the dialog and cancels panicCounter, so its onFinish never toggles the
        // alert.
        stopTxt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                homeTimeralertDialog.dismiss();
                panicCounter.cancel();
                if (!preferences.getBoolean("isShakeActivated", false)) {
                    vibrate.cancel();
                }
                isHomeCounterDialogRunning = false;
            }
        });
        homeTimeralertDialog = homeTimerBuilder.create();
        homeTimeralertDialog.show();

    }



    /**
     * Logs a Base64 SHA digest of each signing certificate of the named package. A missing package
     * or digest algorithm is ignored.
     */
    private void printOutKeyHash() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    "net.talrolor.panic.button",
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }

        } catch (PackageManager.NameNotFoundException e) {

        } catch (NoSuchAlgorithmException e) {

        }
    }

    /**
     * CALLING_REQUEST_CODE marks the return from the call started below Android O. The queued call
     * is dropped, the panic alert is marked active unless the medical alert is, and the SMS goes
     * out. For REQUEST_CHECK_SETTINGS, if no location provider is on afterwards, the panic alert
     * stops and every queued runnable on mHandler is removed, including the tracking loops.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == Constants.CALLING_REQUEST_CODE) {
            mHandler.removeCallbacks(callingRunnable);
            if (alertEmergency) {
                alert = false;
            }
            sendSMSWithLocation();
        }

        if (requestCode == Constants.REQUEST_CHECK_SETTINGS) {
            if (!isGPSEnable()) {
                stopAlert();
                mHandler.removeCallbacksAndMessages(null);
            }
        }
    }

    /**
     * Turns the screen red and starts the repeating panic sends, but only when a fix is available.
     */
    private void GetLatLog() {
        if (isLocationAvailable()) {
            changeBackground();
            sendPanicLocationRunnable.run();
        }
    }

    /**
     * Starts the silent loop once. Later calls do nothing until silentTrackingRunnable stops and
     * clears the flag.
     */
    private void callTrackingSilently() {

        if (!isSilentTrackingActive) {
            isSilentTrackingActive = true;
            mHandler.postDelayed(silentTrackingRunnable, UPDATE_INTERWAL);
        }


    }

    /**
     * Toggles follow-me. Turning it off tells the server and removes the queued send. Turning it
     * on waits for OK; the first send then goes out 10 seconds later and repeats every 10 seconds.
     * Without a connection, neither happens.
     */
    private void trackLocation(View v) {
         if (!new Connectivity(this).isAvailable()) {
            Toast.makeText(this,"Internet connection not available",Toast.LENGTH_LONG).show();
        }
        else if(isTrackingActive) {
            isTrackingActive = false;
            new StopLocationTrack(pressButtonCtx).execute(imei,
                    latitude,
                    longitude, company_name);
            // Removes only the queued post; a send task already started still completes.
            mHandler.removeCallbacks(sendLocationTrackRunnable);

            trackLocationBtn.setImageResource(R.drawable.follow_inactive);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(PressButton.this);
            builder.setMessage("Your location is now being recorded.");
            builder.setCancelable(false);
            builder.setPositiveButton("Ok",
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                            mHandler.postDelayed(sendLocationTrackRunnable, UPDATE_INTERWAL);
                            isTrackingActive = true;
                            Log.d(TAG, "trackLocation: Start sending locaiton");
                            trackLocationBtn.setImageResource(R.drawable.follow_active);
                        }
                    });
            builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Opens ReportActivity without the alert check that the addAlertsBtn listener makes.
     */
    private void home_alert(View v) {
            Intent intent = new Intent(PressButton.this, ReportActivity.class);
            startActivity(intent);
    }

    /**
     * The same toggle as the recording button's listener in onCreate.
     */
    private void audio_recoding(View v) {
        if (alert) {

            if (audio_check) {
                if (isStoragePermissionGranted())
                    start(v);
                else
                    Toast.makeText(this, "Permission not granted.", Toast.LENGTH_SHORT).show();

            } else {
                stopRecording(v);

            }

        }

    }

    /**
     * The same as the viewAlertBtn listener: the map opens only while the panic alert is idle.
     */
    private void home_view_alert(View v) {
        if (alert) {
            Intent intent = new Intent(PressButton.this, MapActivity.class);
            startActivity(intent);
        }

    }
    /**
     * OK marks the panic alert active without a call, an SMS or a server request.
     */
    private void showTestMessage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(pressButtonCtx);
        builder.setMessage("If you were not in test mode, your emergency contacts would receive an alert SMS and your phone would dial the emergency number provided.");
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.ok_string),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        alert = false;
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * Yes stops the alert before sending, so alert is true when sendSMS runs and the cancel text
     * goes out, unless the medical alert is still active.
     */
    private void showCancelConfirmation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                PressButton.this);
        builder.setMessage(getResources().getString(R.string.panic_alert_stop));
        builder.setCancelable(false);
        builder.setPositiveButton("Yes",
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {


                        dialog.dismiss();
                        stopAlert();
                        sendSMSWithLocation();

                        serviceStatus = false;
                    }
                });
        builder.setNegativeButton("No",
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * Yes ends the medical alert first. sendSMS then sends the cancel text when no panic alert is
     * active, and the alert text when one still is.
     */
    private void showEmergencyCancelConfirmation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                PressButton.this);
        builder.setMessage(getResources().getString(R.string.medical_emergency_alert_stop));
        builder.setCancelable(false);
        builder.setPositiveButton("Yes",
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {


                        dialog.dismiss();
                        setEmergencyAlert();
                        sendSMSWithLocation();
                        serviceStatus = false;
                    }
                });
        builder.setNegativeButton("No",
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Show a dialog to confirm if the user wants to send the alert
     *
     *
     */
    private void showPanicConfirmation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                PressButton.this);
        builder.setMessage("Do you really want to send alert?");
        builder.setCancelable(false);
        builder.setPositiveButton("Yes",
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

                        // Without a fix nothing is started and the alert stays idle, though the
                        // analytics event below is sent either way.
                        if(isLocationAvailable()) {
                            // mHandler is normally set in onCreate; the else branch creates one if
                            // it is missing.
                            if (mHandler != null) {
                                mHandler.postDelayed(callingRunnable, 0);
                            } else {
                                mHandler = new Handler();
                                mHandler.postDelayed(callingRunnable, 0);
                            }
                            alert = false;
                            changeBackground();
                            // run() is called directly, so the first send happens now and later
                            // sends follow every 10 seconds.
                            sendPanicLocationRunnable.run();
                            isPanic = "1";
                        }

                        gaTracker
                                .send(new HitBuilders.EventBuilder()
                                        .setCategory("ui_action")
                                        .setAction("button_press")
                                        .setLabel("Send Alert").build());
                    }

                });
        // Cancel undoes the red background that alert_alarm set before asking. stopAlert also
        // sends a stop request to the server.
        builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                stopAlert();
                rootLayout.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.black));

            }

        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Stops alert from and to the server
     */
    private void stopAlert() {
        setUiForIdeal();
    }

    /**
     * Returns to idle: alert becomes true, the background turns black unless the medical alert is
     * active, a stop request goes to the server, and queued panic sends are removed. It also
     * stamps followTimeStamp, from which silentTrackingRunnable counts its hour.
     */
    private void setUiForIdeal() {
        alert = true;
        Log.d(TAG, "setUiForIdeal: location bool-1301" + location_boolean);
        location_boolean = true;
        if (alertEmergency && alert) {
            rootLayout.setBackgroundColor(ContextCompat.getColor(PressButton.this,
                    R.color.black));
        }
        activePanicImg.setVisibility(View.VISIBLE);
        new StopPanicAlert(pressButtonCtx).execute(imei,
                latitude,
                longitude, company_name);

        mHandler.removeCallbacks(sendPanicLocationRunnable);
        mHandler.removeCallbacksAndMessages(sendPanicLocationRunnable);

        followTimeStamp = System.currentTimeMillis();
    }

    /**
     * Changes the main background to red
     *
     */
    private void changeBackground() {
        rootLayout.setBackgroundColor(ContextCompat.getColor(PressButton.this,
                R.color.red));
        activePanicImg.setVisibility(View.INVISIBLE);
        // Any caller of this method has therefore marked the panic alert active.
        alert = false;
    }

    /**
     * Sends the given message to the given number and stores it in the sent SMS box.
     *
     * @param number
     *            the recipient's phone number
     * @param message
     *            the text to send
     */
    @SuppressWarnings("unused")
    private void sendSMS(final String number, String message) {

        // ---when the SMS has been sent---
        ArrayList<PendingIntent> sentpis = new ArrayList<PendingIntent>();
        ArrayList<PendingIntent> deliverpis = new ArrayList<PendingIntent>();
        // Both PendingIntents use request code 0 and the same intent for every part, so all parts
        // of a message report to one SmsSentReceiver broadcast and one SmsDeliveredReceiver
        // broadcast.
        PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, new Intent(
                this, SmsSentReceiver.class), 0);

        // ---when the SMS has been delivered---
        PendingIntent deliveredPI = PendingIntent.getBroadcast(this, 0,
                new Intent(this, SmsDeliveredReceiver.class), 0);

        // Called by SMSSender on its worker thread, once per contact.
        try {

            SmsManager smsManager = SmsManager.getDefault();
            // divideMessage splits text that does not fit one SMS; for example, a 200-character
            // GSM text becomes two parts.
            ArrayList<String> mSMSMessage = smsManager
                    .divideMessage(message);
            for (int i = 0; i < mSMSMessage.size(); i++) {
                sentpis.add(i, sentPI);
                deliverpis.add(i, deliveredPI);

            }

            smsManager.sendMultipartTextMessage(number, null, mSMSMessage,
                    sentpis, deliverpis);
            // After sending, a copy is inserted into the sent box. Any exception in sending or
            // inserting is printed, and the caller goes on to the next contact.
            ContentValues values = new ContentValues();
            values.put("address", number);
            values.put("body", message);
            Log.d(TAG, "sendSMS: send thread");
            getContentResolver().insert(Uri.parse("content://sms/sent"), values);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Connected on every start; onStop disconnects it if connected.
        googleClient.connect();
    }

    @Override
    protected void onResume() {
        super.onResume();

        company_name = "911 Security";
        country_name = "South Africa";
        // Records in_front as true, which onPause sets back to false, and applies the saved
        // language on every return to the screen.
        preferences.edit().putBoolean("in_front", true).commit();
        Utility.changeLanguage(pressButtonCtx, preferences.getString("lang", "za"));

        // Shows the shake countdown once per request: the flag is cleared first, so another resume
        // does not show it again.
        if (showTimerDialogBool && !isFromRegistration && !isFromLanguage) {

            showTimerDialogBool = false;
            isFromRegistration = false;
            isFromLanguage = false;
            shakeServiceTimerDialog(pressButtonCtx);
        }

        // Starts panicCounter only while the panic alert is idle, no shake dialog is pending, and
        // the screen was not opened from registration or language selection.
        if (alert && !showTimerDialogBool && !isFromRegistration && !isFromLanguage) {
            if (isResponseFromPayment) {
                panicCounter.start();
            }
        }

        shakeServiceIntent = new Intent(getApplicationContext(), ShakeService.class);
        // This runs after onCreate's unconditional start, so the preference decides whether
        // ShakeService keeps running.
        if (preferences.getBoolean("isShakeActivated", false)) {
            startService(shakeServiceIntent);
        } else {
            stopService(shakeServiceIntent);
        }

    }

    @Override
    protected void onStop() {
        if (googleClient != null && googleClient.isConnected()) {
            googleClient.disconnect();
        }
        super.onStop();
    }

    @Override
    protected void onPause() {
        Constants.APP_SECURITY_ID = "2131689527";
        super.onPause();
        // Marks in_front false and drops any shake dialog request not yet shown.
        preferences.edit().putBoolean("in_front", false).commit();
        showTimerDialogBool = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs on every destroy, including the finish after choosing a new language. The server is
        // told the panic alert stopped whenever this screen goes away, and the repeating senders end.
        new StopPanicAlert(pressButtonCtx).execute(imei,
                latitude,
                longitude, company_name);
        mHandler.removeCallbacksAndMessages(null);
    }

    /* The Background Job -Location Updates */
    public void onLocationChanged(Location location) {
        String msg = location.getLatitude() + ":" + location.getLongitude();
        Log.d(TAG, msg);
    }

    /**
     * Runs after googleClient connects in onStart, so company_name is broadcast on every start.
     */
    @Override
    public void onConnected(Bundle bundle) {
        new SendToWear("/message_path", company_name).start();
    }


    public void onConnectionSuspended(int i) {

    }

    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Thread that broadcasts message as the "message" extra of an ACTION_SEND intent through
     * LocalBroadcastManager, so only receivers registered inside this app get it.
     */
    private class SendToWear extends Thread {
        String path;
        String message;

        // Constructor to send a message to the data layer
        SendToWear(String p, String msg) {
            path = p;
            message = msg;
        }

        public void run() {
            LocalBroadcastManager.getInstance(PressButton.this)
                    .sendBroadcast(new Intent(Intent.ACTION_SEND).putExtra("message", message));
        }
    }

    @Override
    public void onProviderDisabled(String arg0) {

    }

    @Override
    public void onProviderEnabled(String arg0) {

    }

    @Override
    public void onStatusChanged(String arg0, int arg1, Bundle arg2) {

    }

    // Start recording action method

    private void start(View v) {
        // Records from the microphone into the app's folder on external storage, in a file named
        // with a 14-digit timestamp plus audio.3gpp. mkdir creates only the last folder level. On
        // failure the recorder is released and audio_check stays true, so the next tap tries
        // again.
        try {
            String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss")
                    .format(new Date());
            String file_path = Environment.getExternalStorageDirectory()
                    .toString();
            File file = new File(file_path + "/911Security/");
            if (!file.exists()) {
                file.mkdir();
            }
            outputFile = (file.getAbsolutePath()) + "/" + timeStamp
                    + "audio.3gpp";
            myRecorder = new MediaRecorder();
            myRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            myRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            myRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            myRecorder.setOutputFile(outputFile);

            myRecorder.prepare();
            myRecorder.start();
            // Set only after start succeeds, so the button shows active only while a recording is
            // running.
            audio_check = false;
            audioRecordingBtn.setImageResource(R.drawable.record_active);

            Toast.makeText(getApplicationContext(), "Start recording...",
                    Toast.LENGTH_SHORT).show();

        } catch (IllegalStateException e) {
            // start:it is called before prepare()
            // prepare: it is called after start() or before setOutputFormat()
            myRecorder.release();
            e.printStackTrace();
        } catch (IOException e) {
            // prepare() fails
            myRecorder.release();
            e.printStackTrace();
        }
    }

    // Stop recording action method
    private void stopRecording(View v) {

        try {
            // The button shows inactive and the recorder is released even if stop throws.
            // MediaRecorder.stop throws a RuntimeException when no valid audio was captured, for
            // example right after starting.
            audioRecordingBtn.setImageResource(R.drawable.record_inactive);
            myRecorder.stop();

            Toast.makeText(getApplicationContext(), "Stop recording...",
                    Toast.LENGTH_SHORT).show();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (RuntimeException stopException) {
            stopException.printStackTrace();
        } finally {
            // Releasing in finally leaves myRecorder null, so the next start builds a new
            // recorder.
            myRecorder.release();
            myRecorder = null;
            audio_check = true;
        }
    }

    // Play recording action method
    private void play(View v) {

        // Plays outputFile, the last file recorded by this instance. Before any recording it is
        // null, and the resulting exception is only printed.
        try {
            myPlayer = new MediaPlayer();
            myPlayer.setDataSource(outputFile);
            myPlayer.prepare();
            myPlayer.start();

            Toast.makeText(getApplicationContext(),
                    "Start play the recording...", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public CheckBox checkAddAlert;

    /**
     * Stores FirstLaunch as false and hides the tapped view.
     */
    private void onClickTransparency(View v) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("FirstLaunch", false);
        editor.commit();
        v.setVisibility(View.GONE);
    }


    /**
     * Brings the panic panel into focus below the toolbar. It drops the non-emergency panel to
     * footerHeight so only its header shows, and moves the spread-word panel off screen. Clearing
     * greenClickedBool sends the next tap on the non-emergency header down its first branch.
     */
    private void onClickEmergencyHeaderLayout(View v) {
        int toolBarHeight = toolbar.getHeight();
        int headerHeight = emergency_layout_header.getHeight();

        toolbar.animate().y(0).setDuration(ANIM_DURATION)
                .setInterpolator(new AccelerateDecelerateInterpolator());

        heightCheckBool = true;
        frame_panic_screen.animate().y(toolBarHeight).setDuration(ANIM_DURATION)
                .setInterpolator(new AccelerateDecelerateInterpolator());

        frame_non_emergency.animate().y(footerHeight)
                .setDuration(ANIM_DURATION)
                .setInterpolator(new AccelerateDecelerateInterpolator());

        frame_spread_word.animate().y(screenHeight)
                .setDuration(ANIM_DURATION)
                .setInterpolator(new AccelerateDecelerateInterpolator());

        // A local Handler rather than the field, so onDestroy's removeCallbacksAndMessages(null)
        // does not cancel this post.
        Handler mHandler = new Handler();
        greenClickedBool = false;
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {

                emergencyHeaderTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        (textSize)+10);

                nonEmergencyHeaderTxt.setTextSize(
                        TypedValue.COMPLEX_UNIT_PX,
                        textSize);

                right_emergency_arrow.setVisibility(View.GONE);
                left_emergency_arrow.setVisibility(View.GONE);

                left_non_emergency_arrow.setVisibility(View.VISIBLE);
                right_non_emergency_arrow.setVisibility(View.VISIBLE);

            }
        }, ANIM_DURATION);
    }


    /**
     * heightCheckBool is set by the slide methods. greenClickedBool is true after the spread-word
     * panel was opened, and it picks which slide onClickNonEmergencyHeaderLayout runs.
     */
    private boolean heightCheckBool = false;
    private boolean greenClickedBool = false;

    /**
     * Brings the non-emergency panel into focus. Coming from the panic panel, it moves the panel
     * up under the emergency header, pushes the toolbar out of view, and leaves the spread-word
     * header showing at the bottom. Coming back from the spread-word panel, it brings the
     * emergency header back and, once the slide ends, snaps the spread-word panel off screen. Only
     * onClickEmergencyHeaderLayout clears greenClickedBool.
     */
    @SuppressLint("NewApi")
    public void onClickNonEmergencyHeaderLayout(View v) {
        if (!greenClickedBool) {
            int headerHeight = emergency_layout_header.getHeight();
            float toolBarFinalSize = footerHeight;

            frame_non_emergency.animate().y(headerHeight)
                    .setDuration(ANIM_DURATION)
                    .setInterpolator(new AccelerateDecelerateInterpolator());

            toolbar.animate().y(-headerHeight)
                    .setDuration(ANIM_DURATION)
                    .setInterpolator(new AccelerateDecelerateInterpolator());

            frame_panic_screen.animate().y(0).setDuration(ANIM_DURATION)
                    .setInterpolator(new AccelerateDecelerateInterpolator());

            frame_spread_word.animate().y(toolBarFinalSize)
                    .setDuration(ANIM_DURATION)
                    .setInterpolator(new AccelerateDecelerateInterpolator());

            frame_spread_word.setVisibility(View.VISIBLE);

            Handler mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {

                public void run() {
                    nonEmergencyHeaderTxt.setTextSize(
                            TypedValue.COMPLEX_UNIT_PX,
                            (textSize)+10);

                    emergencyHeaderTxt.setTextSize(
                            TypedValue.COMPLEX_UNIT_PX,
                            textSize);

                    // Rotating by 180 degrees flips the emergency arrows to point the other way
                    // while that panel is out of focus.
                    right_emergency_arrow.setRotation(180);
                    left_emergency_arrow.setRotation(180);

                    right_emergency_arrow.setVisibility(View.VISIBLE);
                    left_emergency_arrow.setVisibility(View.VISIBLE);

                    left_non_emergency_arrow.setVisibility(View.GONE);
                    right_non_emergency_arrow.setVisibility(View.GONE);
                }
            }, ANIM_DURATION);
        } else {
            int headerHeight = non_emergency_header.getHeight();
            emergency_layout_header.setVisibility(View.VISIBLE);
            emergency_layout_header.animate().y(0).setDuration(ANIM_DURATION)
                    .setInterpolator(new AccelerateDecelerateInterpolator());
            heightCheckBool = true;


            frame_non_emergency.animate().y(headerHeight).setDuration(ANIM_DURATION)
                    .setInterpolator(new AccelerateDecelerateInterpolator());

            frame_spread_word.animate().y(footerHeight)
                    .setDuration(ANIM_DURATION)
                    .setInterpolator(new AccelerateDecelerateInterpolator());

            Handler mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {

                public void run() {
                    frame_spread_word.setY(screenHeight);
                    right_non_emergency_arrow.setRotation(0);
                    left_non_emergency_arrow.setRotation(0);

                    nonEmergencyHeaderTxt.setTextSize(
                            TypedValue.COMPLEX_UNIT_PX,
                            (textSize)+10);

                    spreadWordHeaderTxt.setTextSize(
                            TypedValue.COMPLEX_UNIT_PX,
                            textSize);

                    right_non_emergency_arrow.setVisibility(View.GONE);
                    left_non_emergency_arrow.setVisibility(View.GONE);

                    left_spread_word_arrow.setVisibility(View.VISIBLE);
                    right_spread_word_arrow.setVisibility(View.VISIBLE);

                }
            }, ANIM_DURATION);
        }
    }



    /**
     * Brings the spread-word panel into focus. The emergency header slides up out of view, the
     * non-emergency panel moves to the top so only its header shows, and the spread-word panel
     * sits right under that header. The emergency header is hidden once the slide ends.
     */
    private void onClickSpreadWordFooterLayout(View v) {
        greenClickedBool = true;
        int toolBarHeight = non_emergency_header.getHeight();

        emergency_layout_header.animate().y(-toolBarHeight).setDuration(ANIM_DURATION)
                .setInterpolator(new AccelerateDecelerateInterpolator());
        frame_non_emergency.animate().y(0)
                .setDuration(ANIM_DURATION)
                .setInterpolator(new AccelerateDecelerateInterpolator());
        // setY(0) right after starting the animation to 0 puts the panel in place at once;
        // convertDpToPixel(0) is 0 at any density.
        frame_non_emergency.setY(convertDpToPixel(0, getApplicationContext()));

        frame_spread_word.animate().y(toolBarHeight).setDuration(ANIM_DURATION)
                .setInterpolator(new AccelerateDecelerateInterpolator());

        right_non_emergency_arrow.setRotation(180);
        left_non_emergency_arrow.setRotation(180);

        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {

            public void run() {
                spreadWordHeaderTxt.setTextSize(
                        TypedValue.COMPLEX_UNIT_PX,
                        (textSize)+10);
                nonEmergencyHeaderTxt.setTextSize(
                        TypedValue.COMPLEX_UNIT_PX,
                        textSize);

                right_non_emergency_arrow.setVisibility(View.VISIBLE);
                left_non_emergency_arrow.setVisibility(View.VISIBLE);

                left_spread_word_arrow.setVisibility(View.GONE);
                right_spread_word_arrow.setVisibility(View.GONE);

                emergency_layout_header.setVisibility(View.GONE);
            }
        }, ANIM_DURATION);
    }

    /**
     * Opens the dialer with the number filled in rather than calling, so no CALL_PHONE permission
     * is needed.
     */
    private void openDialerForMedical() {
        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        callIntent.setData(Uri.parse("tel:" + getString(R.string.medical)));
        startActivity(callIntent);
    }

    private void openDialerForfire() {
        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        callIntent.setData(Uri.parse("tel:" + getString(R.string.fire)));
        startActivity(callIntent);


    }

    /**
     * Needs a fix because the station search uses mLatitude and mLongitude, which
     * isLocationAvailable sets.
     */
    private void openDialerForPolice() {

        if (isLocationAvailable()) {
            GetPlaceList task = new GetPlaceList();
            task.execute();
        } else {
            Toast.makeText(PressButton.this, "Please check your location settings", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Searches nearby places on a worker thread and lists their names. Any exception leaves
     * placesList null, and onPostExecute then shows a toast instead of the list.
     */
    class GetPlaceList extends AsyncTask<Context, Integer, Boolean> {

        private ProgressDialog progressDialog;
        private PlacesList placesList;

        private ArrayList<String> nameList;

        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(PressButton.this);
            progressDialog.setMessage("Downloading details");
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Context... arg0) {

            try {
                placesList = new GooglePlaces().search(mLatitude, mLongitude,
                        mRadius, mTypes);
                Log.d("Place", placesList.toString());

            } catch (Exception exception) {
                exception.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The search failed, for example without a network.
            if (placesList == null) {
                progressDialog.cancel();
                Toast.makeText(PressButton.this, "Please try again!", Toast.LENGTH_LONG).show();
                return;
            }
            nameList = new ArrayList<String>();
            // nameList keeps the order of placesList.results, so the index picked in
            // showListDialog maps to the same result.
            for (int i = 0; i < placesList.results.size(); i++) {
                Log.d("Place " + i, placesList.results.get(i).toString());
                nameList.add(placesList.results.get(i).name);
            }
            showListDialog(nameList, placesList);
            progressDialog.cancel();
        }
    }

    /**
     * Lists station names with nothing preselected. Tapping one starts GetPlaceDetails with that
     * result's reference, and the list stays open until a number is dialed. The dialog is stored
     * in normalalertDialog, the same field the shake countdown dialog uses.
     */
    private void showListDialog(ArrayList<String> nameList,
                                final PlacesList placesList) {

        String[] nameArray = new String[nameList.size()];

        for (int i = 0; i < nameArray.length; i++) {
            nameArray[i] = nameList.get(i);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Select police station to call");
        builder.setSingleChoiceItems(nameArray, -1,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        GetPlaceDetails task = new GetPlaceDetails(dialog);
                        task.execute(placesList.results.get(which).reference);
                    }
                });

        normalalertDialog = builder.create();

        normalalertDialog.show();

    }

    /**
     * Fetches one place by its reference. doInBackground returns true even after an exception, so
     * onPostExecute checks placeDetails for null instead.
     */
    class GetPlaceDetails extends AsyncTask<String, Integer, Boolean> {

        PlaceDetails placeDetails;

        ProgressDialog progressDialog;
        DialogInterface dialog;

        public GetPlaceDetails(DialogInterface dialog) {
            this.dialog = dialog;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(PressButton.this);
            progressDialog.setMessage("Downloading details");
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... arg0) {

            try {
                GooglePlaces googlePlaces = new GooglePlaces();
                placeDetails = googlePlaces.getPlaceDetails(arg0[0]);
                Log.d("Place", placeDetails.result.toString());

            } catch (Exception exception) {
                exception.printStackTrace();
            }
            return true;
        }

        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The lookup failed; the station list stays open to try again.
            if (placeDetails == null) {
                progressDialog.cancel();
                Toast.makeText(PressButton.this, "Please try again!", Toast.LENGTH_LONG).show();
                return;
            }

            Log.d("Phone", placeDetails.result.formatted_address + "\n"
                    + placeDetails.result.formatted_phone_number);
            if (placeDetails.result.formatted_phone_number != null) {
                // ONLY CALL WHEN THERE IS A NUMBER SAVED
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                callIntent.setData(Uri
                        .parse("tel:" + placeDetails.result.formatted_phone_number));
                startActivity(callIntent);

                // The station list closes only after a number is dialed. Without a number, the
                // list stays open for another choice.
                dialog.cancel();
            } else {
                Toast.makeText(PressButton.this,
                        "Sorry! No Phonenumber is available", Toast.LENGTH_LONG)
                        .show();
            }

            progressDialog.cancel();
        }
    }

    /**
     * Sends the share text to one app package only. If that app is not installed, the start throws
     * and the exception is printed, so the user sees nothing.
     */
    private void shareOnWhatsApp(View v) {
        try {
            Intent whatsappIntent = new Intent();
            whatsappIntent.setAction(Intent.ACTION_SEND);
            whatsappIntent.putExtra(Intent.EXTRA_TEXT,
                    getString(R.string.whats_app_text_share));
            whatsappIntent.setType("text/plain");
            whatsappIntent.setPackage("com.whatsapp");

            startActivity(whatsappIntent);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Any app that accepts plain text can take this share.
     */
    private void onShareAppClicked(View v) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_title));
        shareIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_app_text));
        startActivity(shareIntent);
    }

    /**
     * @return returns current time
     */
    private String getCurrentTime() {
        // Fields are not zero-padded: 9 h 5 min 7 s gives 9:5:7.
        Calendar rightNow = Calendar.getInstance();
        int hour = rightNow.get(Calendar.HOUR_OF_DAY);
        int minute = rightNow.get(Calendar.MINUTE);
        int second = rightNow.get(Calendar.SECOND);
        return hour + ":" + minute + ":" + second;
    }

    /**
     * Uses densityDpi / 160, so 50 dp is 50 px at 160 dpi and 150 px at 480 dpi.
     */
    private float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    /**
     * Divides by scaledDensity, which includes the user's font scale: 48 px at a scaledDensity of
     * 3.0 gives 16 sp.
     */
    private float pixelsToSp(Context context, float px) {
        float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        return px / scaledDensity;
    }

    /**
     * Looks up the platform's status_bar_height dimension and returns 0 when it is not found;
     * screenHeight then equals the full display height.
     */
    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height",
                "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Request code used by checkPermissionStatus; onRequestPermissionsResult has no case for it.
     */
    private static final int MULTIPLE_PERMISSIONS_ID = 2;

    public static boolean isUserAuthorised = true;

    /**
     * Gets the user details from the server
     */
    class GetUserDetails extends AsyncTask<Context, Integer, Boolean> {
        /**
         * Sends the IMEI and the company name. url is read when the task is constructed.
         */
        HashMap<String, String> requestParams = new HashMap<String, String>();
        String url = getResources().getString(R.string.get_user_details_url);
        /**
         * successCode starts as "0", so a reply that fails to parse counts as not registered.
         */
        String response, successCode = "0";
        private JSONObject jsonObject;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            requestParams.put("user_imei", imei);
            requestParams.put("security_company_name", company_name);
        }

        @Override
        protected Boolean doInBackground(Context... arg0) {
            try {
                RestApi api = new RestApi();
                response = api.getResponseNew(url, requestParams);
                Log.d(TAG, "GetUserDetails" + response);
                jsonObject = new JSONObject(response);
                successCode = jsonObject.getString("success");

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // Any code other than "1" opens Registration on top of this screen.
            if (!successCode.equalsIgnoreCase("1")) {
                startActivity(new Intent(PressButton.this, Registration.class));

            }


        }
    }

    /**
     * Each one-second tick vibrates for one second and shows the whole seconds left. If the
     * dialog's Stop is not pressed within 20 seconds, onFinish toggles the panic alert.
     */
    private CountDownTimer shakeServiceTimer = new CountDownTimer(HOME_COUNTER_INTERVAL, 1000) {



        public void onTick(long millisUntilFinished) {

            tickValue = (int) (millisUntilFinished / 1000);
            vibrate.vibrate(1000);
            runOnUiThread(new Runnable() {
                public void run() {
                    timerTxt.setText(tickValue + "");
                }
            });
        }

        public void onFinish() {
            alert_alarm_from_headset();
        }
    };

    /**
     * Works like shakeServiceTimer but with a 500 ms vibration. The first tick opens the countdown
     * dialog, and isHomeCounterRunning together with isHomeCounterDialogRunning keeps later ticks
     * from opening another. onFinish toggles the panic alert, clears isHomeCounterRunning and
     * closes the dialog.
     */
    private CountDownTimer panicCounter = new CountDownTimer(HOME_COUNTER_INTERVAL, 1000) {

        public void onTick(long millisUntilFinished) {

            tickValue = (int) (millisUntilFinished / 1000);
            vibrate = (Vibrator) pressButtonCtx.getSystemService(Context.VIBRATOR_SERVICE);
            vibrate.vibrate(500);
            runOnUiThread(new Runnable() {
                public void run() {
                    if (!isHomeCounterRunning && !isHomeCounterDialogRunning) {
                        showPanicTimerDialog(PressButton.this);
                    }
                    timerTxt.setText(tickValue + "");
                }
            });
            isHomeCounterRunning = true;
        }

        public void onFinish() {
            alert_alarm_from_headset();

            isHomeCounterRunning = false;
            if (homeTimeralertDialog != null)
                homeTimeralertDialog.dismiss();
        }
    };

    // Sends the panic location every UPDATE_INTERWAL while the alert is active
    Runnable sendPanicLocationRunnable = new Runnable() {
        @Override
        public void run() {
            // Reschedules only while Play services are available, so one failed check ends the
            // loop. A tick without a fix skips the send but keeps the loop going.
            if (isGooglePlayServicesAvailable()) {
                if (isLocationAvailable()) {
                    new SendPanicAlert(PressButton.this).execute(imei,
                            latitude,
                            longitude, company_name);
                }
                long currentTime = System.currentTimeMillis();
                Log.d(TAG, "Time" + followTimeStamp + "::" + currentTime);
                mHandler.postDelayed(sendPanicLocationRunnable, UPDATE_INTERWAL);
            }
        }
    };

    // Sends the tracked location every UPDATE_INTERWAL while follow-me is on
    Runnable sendLocationTrackRunnable = new Runnable() {
        @Override
        public void run() {
            // Same rules as the panic loop; trackLocation removes the queued post when follow-me
            // is turned off.
            if (isGooglePlayServicesAvailable()) {
                if (isLocationAvailable()) {
                    new SendLocationTrack(PressButton.this).execute(imei,
                            latitude,
                            longitude, company_name);
                }
                mHandler.postDelayed(sendLocationTrackRunnable, UPDATE_INTERWAL);
            }
        }
    };

    // Sends the location silently and stops after PANIC_FOLLOW_DELAY since the last stop
    public Runnable silentTrackingRunnable = new Runnable() {
        @Override
        public void run() {
            // Unlike the other loops, this one does not check Play services. If followTimeStamp is
            // still 0 because the panic alert was never stopped, the first run already exceeds the
            // hour and stops after one send. Otherwise it sends about 360 times (3,600,000 /
            // 10,000) before stopping.
            if (isLocationAvailable()) {
                new SendSilentLocationAlert(PressButton.this).execute(imei,
                        latitude,
                        longitude, company_name);
            }
            long currentTime = System.currentTimeMillis();
            Log.d(TAG, "Time" + followTimeStamp + "::" + currentTime);
            if (currentTime - followTimeStamp > PANIC_FOLLOW_DELAY) {
                Log.d(TAG, "run: stopping the thread....");
                new StopSiletLocationAlert(PressButton.this).execute(imei,
                        latitude,
                        longitude, company_name);
                Log.d(TAG, "run: Follow me stopped");
                isSilentTrackingActive = false;
                mHandler.removeCallbacks(silentTrackingRunnable);
            } else {
                mHandler.postDelayed(silentTrackingRunnable, UPDATE_INTERWAL);
            }
        }
    };

    // Sends the medical emergency alert every UPDATE_INTERWAL while it is active
    public Runnable sendEmergencyAlertRunnable = new Runnable() {
        @Override
        public void run() {
            // setEmergencyAlert removes the queued post when the medical alert ends.
            if (isGooglePlayServicesAvailable()) {
                if (isLocationAvailable()) {
                    new SendEmergencyAlert(PressButton.this).execute(imei,
                            latitude,
                            longitude, company_name);
                }
                mHandler.postDelayed(sendEmergencyAlertRunnable, UPDATE_INTERWAL);
            }
        }
    };



    /**
     * Sends the message to each contact in turn, pausing Constants.MESSAGE_SLEEP_TIME after each
     * one. Any exception, including an interrupt during the pause, ends the loop silently, and the
     * remaining contacts get nothing.
     */
    class SMSSender extends Thread {
        Context context = null;
        String message = null;
        List<String> contacts = null;

        public SMSSender(Context context, String message, List<String> contacts) {
            super();
            this.context = context;
            this.message = message;
            this.contacts = contacts;
        }

        public void run() {
            try {
                for (int i = 0; i < contacts.size(); i++) {
                    Log.d(TAG, "sendSMS: " + message);
                    // Calls the outer two-argument sendSMS, which also writes the sent box.
                    sendSMS(contacts.get(i).toString().trim(), message);
                    Thread.sleep(Constants.MESSAGE_SLEEP_TIME);
                    System.out.println(contacts.get(i));
                }
            } catch (Exception exception) {
            }
        }
    }

    /**
     * Asks the server for a link to put in the alert SMS, sending the IMEI and an empty user_id.
     * On a success code of "1", the link is appended to the alert text. On any other code or a
     * parse failure, the text gets 0.0000,0.0000 as the map position instead. If the reply has no
     * url field, the exception is printed and no SMS is sent.
     */
    class GetPPPUrl extends AsyncTask<Context, Integer, Boolean> {
        private JSONObject jsonObject;
        private String url;
        private HashMap<String, String> pair;
        private String successCode = null;

        @Override
        protected void onPreExecute() {
            url = getResources().getString(R.string.ppp_url);
            pair = new HashMap<String, String>();
            pair.put("user_id", "");
            pair.put("security_company_name", "911 Security");
            pair.put("imei", imei);
            Log.d(TAG, "request---GetPPPUrl-----" + pair.toString());
            super.onPreExecute();
        }


        @Override
        protected Boolean doInBackground(Context... params) {
            try {

                RestApi api = new RestApi();
                String response = api.getResponseNew(url, pair);
                Log.d(TAG, "response----GetPPPUrl task----" + response);
                jsonObject = new JSONObject(response);

                successCode = jsonObject.getString("success");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (successCode != null && successCode.equals("1")) {
                try {
                    urlPPP = jsonObject.getString("url");
                    Log.d(TAG, "onPostExecute: urlPPP=>"+urlPPP);
                    String message = String.format(getString(R.string.security_message_part1),
                            preferences.getString("fname", "") + ' '
                                    + preferences.getString("lname", ""), preferences.getString("farm_name", ""));
                    message += "\n " + urlPPP;

                    sendSMSToContacts(message);

                    Log.d(TAG, "sendSMS: " + message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                String message = String.format(getString(R.string.security_message_part1),
                        preferences.getString("fname", "") + ' '
                                + preferences.getString("lname", ""), preferences.getString("farm_name", ""))
                        + "\n" + " https://www.google.co.in/maps/place/" + "0.0000"
                        + "," + "0.0000";

                Log.d(TAG, "sendSMS: " + message);

                sendSMSToContacts(message);

            }
        }

    }



    /**
     * Only logs a granted storage permission; nothing is retried, so the user taps the recording
     * button again. Denials and other request codes are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length == 0) {
            return;
        } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case RC_PERMISSION_WRITE_EXTERNAL_STORAGE: {
                    Log.d(TAG, "RC_PERMISSION_WRITE_EXTERNAL_STORAGE: " + permissions[0] + "was " + grantResults[0]);
                    return;
                }
            }
        } else {
            return;
        }
    }

    /**
     * Returns true below Android M. From M on, when WRITE_EXTERNAL_STORAGE is missing, it requests
     * it under RC_PERMISSION_WRITE_EXTERNAL_STORAGE and returns false at once, before the user
     * answers.
     */
    private boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.d("Permission", "Permission is granted");
                return true;
            } else {

                Log.d("Permission", "Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, RC_PERMISSION_WRITE_EXTERNAL_STORAGE);
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            Log.d("Permission", "Permission is granted");
            return true;
        }
    }

    /**
     * Reads APP_OPENED with 0 as the default. This is a different key from the "key" counter that
     * LoadInt and SaveInt keep.
     */
    private int checkAppCounter(int value2) {

        counterPreferences = PreferenceManager
                .getDefaultSharedPreferences(PressButton.this);

        return counterPreferences.getInt("APP_OPENED", 0);
    }



    /**
     * commit writes the value synchronously on the calling thread.
     */
    private void SaveInt(String key, int value) {
        counterPreferences = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = counterPreferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * Loads the open counter into countValue; it is 0 on first launch.
     */
    private void LoadInt() {
        counterPreferences = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        countValue = counterPreferences.getInt("key", 0);


    }

    /**
     * Checks the trial status for the IMEI passed to execute. A Status of "200" counts as active;
     * any other value or a parse failure opens InAppActivity. When the trial is active, the panic
     * alert is idle and no shake dialog, registration or language flag is set, it shows the panic
     * countdown dialog.
     */
    class GetTrialPeriodStatus extends AsyncTask<String, Integer, Boolean> {
        private JSONObject jsonObject;
        private String url;
        private HashMap<String, String> pair;
        private String successCode;

        private Context context;

        public GetTrialPeriodStatus(Context context){
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            url = context.getResources().getString(R.string.get_trial_details);
            pair = new HashMap<String, String>();
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                pair.put("imei", params[0]);
                pair.put("security_company_name", "911 Security");
                Log.d(TAG, "requestGetTrialPeriodStatus-" + url + "--------" + pair.toString());
                RestApi api = new RestApi();
                String response = api.getResponseNew(url, pair);
                Log.d(TAG, "response--GetTrialPeriodStatus task------" + response);
                jsonObject = new JSONObject(response);
                if (jsonObject.getString("Status").equals("200"))
                    return true;
                else
                    return false;

            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            new PressButton().isResponseFromPayment = true;
            if (!result) {
                context.startActivity(new Intent(context, InAppActivity.class));
            } else {
                if (alert && !showTimerDialogBool && !isFromRegistration && !isFromLanguage) {
                    showPanicTimerDialog(this.context);
                }
            }
            super.onPostExecute(result);
        }
    }

}
