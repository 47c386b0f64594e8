/*
 * Runs the non-emergency screen, where taps start or stop location reporting, audio recording,
 * alert reporting and the alert map. Most of these act only while the static alert flag is true
 * and testMode is false. Each location fix goes from GPSLocationService into the latitude and
 * longitude fields, then to the panic button URL through SendActivationIMEI. This repeats every
 * six seconds while location_boolean is false and sent_star_boolen is true. Confirming an alert
 * posts SetNewAlert, which starts a repeating broadcast alarm; cancelling or stopping posts
 * StopPanicTask to the deactivate URL. sendSMS picks its text from the alert flag and hands it,
 * with the saved contacts, to a background thread.
 */
package net.talrolor.panic.button;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import net.talrolor.panic.button.activities.MapActivity;
import net.talrolor.panic.button.activities.Registration;
import net.talrolor.panic.button.activities.ReportActivity;
import net.talrolor.panic.button.activities.SpreadWordActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class NonEmergencyActivity extends Activity {

    /**
     * 30000 ms, the repeat interval of the broadcast alarm set by sheduleAlarmForStartingService.
     */
    public static final int PERIOD = 1000 * 30;
    private static final String TAG = "NON EMERGENCY ACTIVITY";
    /**
     * True means idle: the report, record and map buttons and the location toggle act only while
     * it is true. sendSMS sends the cancel text when it is true and the location link when it is
     * false. Being static, it keeps its value when the activity is finished and created again in
     * the same process.
     */
    public static boolean alert = true;
    public static String company_name;
    public static String imei;
    public static AlarmManager mgr;
    public static PendingIntent pi;
    public static boolean serviceStatus;
    /**
     * True means periodic location reporting is off. GetLatLog sets it false after the Play
     * services check passes, and the location_delay loop goes on only while it stays false.
     */
    static boolean location_boolean = true;
    /**
     * Second gate on the location_delay loop. The stop tap and the dialog's Cancel clear it, which
     * ends the loop at its next run.
     */
    static boolean sent_star_boolen = true;
    private MediaRecorder myRecorder;
    private MediaPlayer myPlayer;
    private Runnable runnable;
    private RelativeLayout spread_word_footer;
    private RelativeLayout emergency_header;
    private ImageView viewAlert;
    private ImageView addAlerts;
    /**
     * Only ever false in this class, so every check of !testMode passes.
     */
    private boolean testMode = false;
    ImageView img_audio_recoding;
    GPSLocationService gpsLocationService;
    ImageView imgview_home_location;

    /**
     * Runs the location_delay polling on the main thread.
     */
    private Handler handler = new Handler();
    private String latitude = null;
    private String longitude = null;
    /**
     * Set to 1 each time a location fix is stored.
     */
    int active_stat = 0;
    private Tracker gaTracker = null;
    /**
     * True means the next tap on the record button starts a recording; false means it stops the
     * current one.
     */
    boolean audio_check = true;
    private SharedPreferences preferences = null;
    private Handler mHandler = new Handler();
    private List<String> contacts = null;
    /**
     * Path of the last recording: set by start, read by play, and null until a recording has
     * begun.
     */
    private String outputFile = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.non_emergency_screen);

        initView();
        gaTracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Trimmed, and "not available" when never saved; every server request sends it.
        company_name = preferences.getString("company_name", "not available").trim();

        // Registration is started on top of this screen, but this activity keeps creating and
        // stays below it in the back stack.
        if (!preferences.contains("company_name")) {
            startActivity(new Intent(this, Registration.class));
        }

        // Empty when READ_PHONE_STATE is not granted.
        imei = getIMEI();
        // Created once per activity; getlocation and sendLocationBySMS both read fixes from it.
        gpsLocationService = new GPSLocationService(NonEmergencyActivity.this);
        emergency_header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // Must follow finish so the slide-down animation replaces the default exit; back
                // press does the same.
                overridePendingTransition(R.anim.slide_down_exit, R.anim.slide_down);
            }
        });

        spread_word_footer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(NonEmergencyActivity.this, SpreadWordActivity.class));
                overridePendingTransition(R.anim.slide_up, R.anim.slide_up_exit);
            }
        });

        imgview_home_location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                home_location();
            }
        });

        img_audio_recoding.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                audio_recoding();
            }
        });

        addAlerts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                home_alert();
            }
        });

        viewAlert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                home_view_alert();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * Toggles location reporting, and only when online and alert is true. The first tap sets the
     * flags and calls GetLatLog. The next tap clears sent_star_boolen so the pending
     * location_delay run stops, and tells the server to deactivate.
     */
    public void home_location() {
        Connectivity connectivity = new Connectivity(NonEmergencyActivity.this);

        if (connectivity.isAvailable()) {
            if (alert && !testMode) {
                if (location_boolean == true) {
                    // Must be true before GetLatLog, or the first delayed run of location_delay
                    // would end the loop at once.
                    sent_star_boolen = true;
                    location_boolean = false;
                    Toast.makeText(getApplicationContext(), "Start sending location..", Toast.LENGTH_SHORT).show();
                    GetLatLog();
                    imgview_home_location.setImageResource(R.drawable.follow_active);
                } else {
                    Toast.makeText(getApplicationContext(), "Stop sending location..", Toast.LENGTH_SHORT).show();
                    location_boolean = true;
                    // No callbacks are removed, so reporting ends at the next six-second run of
                    // location_delay, not at once.
                    sent_star_boolen = false;
                    new StopPanicTask().execute();
                    imgview_home_location.setImageResource(R.drawable.follow_inactive);
                }

            }
        } else {
            Toast.makeText(NonEmergencyActivity.this, "Internet connection not available", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Non-cancelable dialog whose OK sets alert false, which blocks the alert-gated buttons and
     * makes sendSMS build the location text.
     */
    public void showTestMessage() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(NonEmergencyActivity.this);
        alertDialogBuilder.setMessage("If you were not in test mode, your emergency contacts would receive an alert SMS and your phone would dial the emergency number provided.");
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(getString(R.string.ok_string), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                alert = false;
            }
        });
        alertDialogBuilder.create().show();
    }

    /**
     * Reads one fix and texts it to the contacts; when the service has no fix, nothing is sent.
     */
    public void sendLocationBySMS() {

        Location location = gpsLocationService.getLocation();

        if (location != null) {
            Log.i(TAG, location.toString());

            this.latitude = location.getLatitude() + "";
            this.longitude = location.getLongitude() + "";

            active_stat = 1;

            if (latitude != null && longitude != null)
                sendSMS();
        }
    }

    /**
     * Yes sets alert false, starts reporting if it is not already running, posts SetNewAlert when
     * online, and logs an analytics event whether online or not. Cancel restores the idle state
     * through setAlert and stops the loop.
     */
    public void showConformation() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(NonEmergencyActivity.this);
        alertDialogBuilder.setMessage("Do you really want to send alert?");
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                mHandler.postDelayed(runnable, 0);
                alert = false;
                Connectivity connectivity = new Connectivity(NonEmergencyActivity.this);

                if (connectivity.isAvailable()) {
                    // A false location_boolean means a location_delay chain is already running, so
                    // calling GetLatLog again would start a second chain posting in parallel.
                    if (location_boolean == true) {
                        sent_star_boolen = true;
                        GetLatLog();
                    }
                    new SetNewAlert().execute();
                } else {
                    Toast.makeText(NonEmergencyActivity.this, "Internet connection not available", Toast.LENGTH_LONG).show();
                }
                gaTracker.send(new HitBuilders.EventBuilder("ui_action", "button_press")
                        .setLabel("Send Alert").build());
            }
        });
        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                setAlert();
                sent_star_boolen = false;
            }
        });
        alertDialogBuilder.create().show();
    }

    /**
     * When the Play services check fails, an error dialog is shown and the flags stay as they
     * were. Once it passes, location_boolean is set false even when offline; online, one fix is
     * sent at once and the six-second loop is scheduled.
     */
    public void GetLatLog() {
        Connectivity connectivity_check = new Connectivity(NonEmergencyActivity.this);

        boolean enabled = isGooglePlayServicesAvailable();

        if (enabled) {

            location_boolean = false;
            if (connectivity_check.isAvailable()) {
                getlocation();
                location_delay();
            } else {
                Toast.makeText(NonEmergencyActivity.this, "Internet connection not available", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Each run checks Play services and both flags, sends one fix and schedules itself again 6000
     * ms later. Example: started at 0 s, fixes go out at 0 s from GetLatLog, then at 6 s, 12 s and
     * so on. After a flag flips, the next run sends nothing and does not reschedule.
     */
    public void location_delay() {
        handler.postDelayed(new Runnable() {
            public void run() {
                boolean enabled = isGooglePlayServicesAvailable();
                if (enabled) {
                    if (location_boolean != true) {
                        if (sent_star_boolen == true) {

                            getlocation();
                            location_delay();
                        }
                    }
                }
            }
        }, 6000);
    }


    /**
     * Opens the report screen only while idle.
     */
    public void home_alert() {
        if (alert && !testMode) {
            Intent i = new Intent(NonEmergencyActivity.this, ReportActivity.class);
            startActivity(i);
        }
    }

    /**
     * Starts or stops recording by audio_check, only while idle.
     */
    public void audio_recoding() {
        if (alert && !testMode) {
            if (audio_check == true) {
                start();
            } else {
                stop();
            }
        }
    }

    /**
     * Opens the map of alerts only while idle.
     */
    public void home_view_alert() {
        if (alert && !testMode) {
            Intent i = new Intent(NonEmergencyActivity.this, MapActivity.class);
            startActivity(i);
        }
    }

    /**
     * Back to idle: alert and location_boolean true, so any running loop ends. The panic marker is
     * shown and the server is told to deactivate.
     */
    private void setAlert() {
        alert = true;
        location_boolean = true;
        ((ImageView) findViewById(R.id.active_panic_img)).setVisibility(View.VISIBLE);
        new StopPanicTask().execute();
    }

    /**
     * Hides the panic marker and sets alert false.
     */
    private void setStop() {
        ((ImageView) findViewById(R.id.active_panic_img)).setVisibility(View.INVISIBLE);
        alert = false;
    }

    /**
     * Any status other than SUCCESS shows the Play services error dialog and returns false. In
     * location_delay a false result ends the loop, so the dialog is shown once there.
     */
    private boolean isGooglePlayServicesAvailable() {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (status == ConnectionResult.SUCCESS) {
            return true;
        } else {
            GooglePlayServicesUtil.getErrorDialog(status, this, 0).show();
            return false;
        }
    }

    /**
     * alert false gives the security text plus a map place link with the stored coordinates; alert
     * true gives the cancel text.
     */
    public void sendSMS() {


        String message;
        if (!alert) {
            LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
            boolean enable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            // Only the GPS provider is checked: when it is off, the link carries 0.0000,0.0000
            // instead of the stored coordinates.
            if (enable) {
                message = getString(R.string.security_message_part1) + "\n " +
                        "https://www.google.co.in/maps/place/" + latitude + "," + longitude;
            } else {
                message = getString(R.string.security_message_part1) + "\n " +
                        "https://www.google.co.in/maps/place/" + "0.0000,0.0000";
            }

            alert = false;
        } else {
            message = getString(R.string.alert_cancel);

            alert = true;
        }

        // Five saved contact slots are read in order, and empty ones are skipped.
        String contact1 = preferences.getString("contact1", "");
        String contact2 = preferences.getString("contact2", "");
        String contact3 = preferences.getString("contact3", "");
        String contact4 = preferences.getString("contact4", "");
        String contact5 = preferences.getString("contact5", "");

        // A new list is built on each call, so a sender thread started earlier keeps walking its
        // own list.
        contacts = new ArrayList<String>();
        if (!contact1.equalsIgnoreCase("")) {
            contacts.add(contact1);
        }

        if (!contact2.equalsIgnoreCase("")) {
            contacts.add(contact2);
        }

        if (!contact3.equalsIgnoreCase("")) {
            contacts.add(contact3);
        }

        if (!contact4.equalsIgnoreCase("")) {
            contacts.add(contact4);
        }

        if (!contact5.equalsIgnoreCase("")) {
            contacts.add(contact5);
        }

        boolean notifyus = preferences.getBoolean("notify_us", false);

        // When notify_us is set, a fixed number is added after the saved contacts. Example:
        // contact1 and contact3 filled and notify_us true give three recipients, texted 30 s
        // apart.
        if (notifyus) {
            contacts.add("0700000000");
        }

        SMSSender sender = new SMSSender(this, message, contacts);
        // Sending runs on its own thread, because SMSSender sleeps between recipients.
        sender.start();

    }

    /**
     * Stores one fix as strings and posts SendActivationIMEI. With no fix, this tick sends
     * nothing, but location_delay still schedules the next run.
     */
    public void getlocation() {

        Location location = gpsLocationService.getLocation();

        if (location != null) {
            Log.i(TAG, location.toString());

            this.latitude = location.getLatitude() + "";
            this.longitude = location.getLongitude() + "";

            float accuracy = location.getAccuracy();
            String provider = location.getProvider();
            double altitude = location.getAltitude();

            String report = "Latitude: " + latitude + "\nLongitude: " + longitude + "\nAltitude: " + altitude + "\nAccuracy: " + accuracy +
                    "\nProvider: " + provider + "\n";

            active_stat = 1;

            if (latitude != null && longitude != null)
                new SendActivationIMEI().execute();
        }
    }


    /**
     * Records AMR-NB audio in a 3GPP file with a timestamped name in a BullHorn folder on external
     * storage. audio_check changes only after start succeeds, so a failure releases the recorder and
     * leaves the button ready to start again.
     */
    public void start() {
        try {

            // Fourteen digits that sort by time; two starts within the same second produce the
            // same file name.
            String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());

            String extState = Environment.getExternalStorageDirectory().toString();
            File folder = new File(extState + "/BullHorn/");
            if (!folder.exists()) {
                folder.mkdir();
            }

            outputFile = folder.getAbsolutePath() + "/" + timeStamp + "audio.3gpp";

            // MediaRecorder needs this order: source, format, encoder and file, then prepare and
            // start; a different order throws IllegalStateException.
            myRecorder = new MediaRecorder();
            myRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            myRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            myRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            myRecorder.setOutputFile(outputFile);

            myRecorder.prepare();
            myRecorder.start();
            // Flipped only after start returns, so a failed start leaves the next tap trying to
            // start again.
            audio_check = false;
            img_audio_recoding.setImageResource(R.drawable.record_active);
            Toast.makeText(getApplicationContext(), "Start recording...", Toast.LENGTH_SHORT).show();
        } catch (IllegalStateException e) {
            myRecorder.release();
            e.printStackTrace();
        } catch (IOException e) {
            myRecorder.release();
            e.printStackTrace();
        }
    }

    /**
     * The recorder is released and nulled even when stop throws, so the next tap starts a new
     * recording.
     */
    public void stop() {
        try {
            // The icon is reset first, so it shows inactive even when stop throws.
            img_audio_recoding.setImageResource(R.drawable.record_inactive);
            myRecorder.stop();
            Toast.makeText(getApplicationContext(), "Stop recording...", Toast.LENGTH_SHORT).show();
        } catch (IllegalStateException e) {
            //  it is called before start()
            e.printStackTrace();
        } catch (RuntimeException e) {
            // no valid audio/video data has been received
            e.printStackTrace();
        } finally {
            myRecorder.release();
            myRecorder = null;
            audio_check = true;
        }
    }

    /**
     * Plays the last recorded file. outputFile is null before any recording, and any error is only
     * printed. The player of the previous tap is released first.
     */
    public void play(View v) {
        try {
            if (myPlayer != null) {
                myPlayer.release();
            }
            myPlayer = new MediaPlayer();
            myPlayer.setDataSource(outputFile);
            myPlayer.prepare();
            myPlayer.start();

            Toast.makeText(getApplicationContext(), "Start play the recording...", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns "" when READ_PHONE_STATE is not granted, as the main screen and registration do.
     */
    private String getIMEI() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {

            return "";
        }
        // Reached only when READ_PHONE_STATE is granted.
        return telephonyManager.getDeviceId();
    }

    /**
     * ELAPSED_REALTIME_WAKEUP with a trigger of 0 is already past, so the first broadcast fires at
     * once and then every PERIOD, waking the device.
     */
    private void sheduleAlarmForStartingService() {
        Log.d(TAG, "Boot reciver called...");
        mgr = (AlarmManager) getSystemService(ALARM_SERVICE);
        // Request code 0 and flags 0 give back the same PendingIntent on each call, so scheduling
        // again replaces the earlier repeating alarm rather than adding one.
        pi = PendingIntent.getBroadcast(NonEmergencyActivity.this, 0,
                new Intent(NonEmergencyActivity.this, OnAlarmReceiver.class), 0);
        // mgr and pi are static, so they remain reachable beyond this instance.
        mgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 0,
                PERIOD, pi);

        Log.d(TAG, "scheduling alarm...");
    }


    /**
     * Sends imei, company name and new=1 to panic_button_url. It then schedules the repeating alarm
     * whether or not the request succeeded.
     */
    class SetNewAlert extends AsyncTask<Context, Integer, Boolean> {
        private JSONObject jsonObject;
        private String url;
        private HashMap<String, String> pair;
        private String successCode;

        protected void onPreExecute() {
            // onPreExecute runs on the UI thread and reads imei and company_name as they are at
            // that moment.
            url = getResources().getString(R.string.panic_button_url);
            pair = new HashMap<String, String>();

            pair.put("imei", imei.trim());
            pair.put("security_company_name", company_name.trim());
            pair.put("new", "1");
            Log.e("TAG", "request--------" + pair.toString());

            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Context... params) {
            try {
                String response = new RestApi().getResponseNew(url, pair);

                Log.e("TAG", "response----PanicButton Stop task----" + response);

                // A parse failure is only printed, and the task goes on to onPostExecute.
                jsonObject = new JSONObject(response);
                successCode = jsonObject.getString("success");

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Always null, so onPostExecute cannot tell whether the request succeeded.
            return null;
        }

        protected void onPostExecute(Boolean result) {
            // Runs on the UI thread after the request, whatever the response was.
            sheduleAlarmForStartingService();
            super.onPostExecute(result);
        }
    }


    /**
     * Posts one location report: imei, the stored coordinates, company, new=1 and the local send
     * time.
     */
    class SendActivationIMEI extends AsyncTask<Context, Integer, Boolean> {
        private JSONObject jsonObject;
        private String url;
        private HashMap<String, String> pair;
        private String successCode;

        protected void onPreExecute() {
            url = getResources().getString(R.string.panic_button_url);
            pair = new HashMap<String, String>();


            gpsLocationService.getLocation();
            pair.put("imei", imei.trim());
            // String.valueOf turns a null coordinate into the text null rather than throwing.
            pair.put("latitude", String.valueOf(latitude).trim());
            pair.put("longitude", String.valueOf(longitude).trim());
            pair.put("security_company_name", company_name.trim());
            pair.put("new", "1");

            // Formatted in the device's default time zone, for example in the form yyyy-MM-dd
            // HH:mm:ss.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = new Date();

            pair.put("panic_log_time", format.format(date).trim());
            Log.e("TAG", "requestlink:" + url + "--------" + pair.toString());

            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Context... params) {
            try {
                String response = new RestApi().getResponseNew(url, pair);

                Log.e("TAG", "response--SendActivationIMEI taask------" + response);

                jsonObject = new JSONObject(response);
                successCode = jsonObject.getString("success");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
        }
    }


    /**
     * Same request as SetNewAlert, but to the deactivate URL and without scheduling an alarm. It
     * is posted by the stop tap and by setAlert.
     */
    class StopPanicTask extends AsyncTask<Context, Integer, Boolean> {
        private JSONObject jsonObject;
        private String url;
        private HashMap<String, String> pair;
        private String successCode;

        protected void onPreExecute() {
            url = getResources().getString(R.string.panic_button_deactivate_url);
            pair = new HashMap<String, String>();

            pair.put("imei", imei.trim());
            pair.put("security_company_name", company_name.trim());
            pair.put("new", "1");
            Log.e("TAG", "request--------" + pair.toString());

            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Context... params) {
            try {
                String response = new RestApi().getResponseNew(url, pair);

                Log.e("TAG", "response----PanicButton Stop task----" + response);

                jsonObject = new JSONObject(response);
                successCode = jsonObject.getString("success");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Texts each recipient in list order from a background thread.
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
                    sendSMS(contacts.get(i).toString().trim(), message);

                    // The sleep comes after each send, so three contacts are texted at 0, 30 and
                    // 60 s, and the thread ends 30 s after the last one. An interrupt or other
                    // exception ends the loop and skips the rest.
                    Thread.sleep(30000);
                    System.out.println(contacts.get(i));
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Splits the text into SMS parts and sends them as one multipart message, then writes a copy
     * to the sent box. A failure is printed, so the sender thread moves on to the next number.
     */
    private void sendSMS(String number,String message) {
        ArrayList<PendingIntent> sentPIs = new ArrayList<PendingIntent>();

        ArrayList<PendingIntent> deliveredPIs = new ArrayList<PendingIntent>();

        // Request code 0 and flags 0 give the same PendingIntent each time, so every part reports
        // to the same receivers.
        PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, new Intent(NonEmergencyActivity.this, SmsSentReceiver.class), 0);
        PendingIntent deliveredPI = PendingIntent.getBroadcast(this, 0, new Intent(NonEmergencyActivity.this, SmsDeliveredReceiver.class), 0);

        try {
            SmsManager smsManager = SmsManager.getDefault();
            ArrayList<String> messages = smsManager.divideMessage(message);

            for(int i = 0; i < messages.size(); i++){
                sentPIs.add(i, sentPI);
                deliveredPIs.add(i, deliveredPI);
            }

            smsManager.sendMultipartTextMessage(number, null, messages, sentPIs, deliveredPIs);

        // Save to the sent messages
            ContentValues values = new ContentValues();
            values.put("address", number);
            values.put("body", message);
            getContentResolver().insert(Uri.parse("content://sms/sent"), values);



        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * ACTION_DIAL only fills in the dialer and places no call; with an empty number, the dialer
     * opens blank.
     */
    public  void openDialerWithNumber (View view){
        String phoneNum = "";

        Intent intent  = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + phoneNum));
        startActivity(intent);

    }

    /**
     * Must run after setContentView, or each findViewById returns null and the listener setup in
     * onCreate would fail.
     */
    public void initView() {
        emergency_header = (RelativeLayout) findViewById(R.id.emergency_header);
        spread_word_footer = (RelativeLayout) findViewById(R.id.spread_word_footer);
        imgview_home_location = (ImageView) findViewById(R.id.imgview_home_location);
        img_audio_recoding = (ImageView) findViewById(R.id.img_audio_recoding);
        addAlerts = (ImageView) findViewById(R.id.addAlerts);
        viewAlert = (ImageView) findViewById(R.id.viewAlert);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        finish();
        // The same slide-down exit as the header tap.
        overridePendingTransition(R.anim.slide_down_exit, R.anim.slide_down);
    }

}
