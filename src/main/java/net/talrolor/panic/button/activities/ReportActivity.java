/*
 * Collects a crime report and posts it as a multipart form. onCreate starts a GPSLocationService,
 * which onDestroy stops. Tapping the photo view opens the image cropper, and the uri of the
 * cropped image is kept for upload. submit checks the description and the location, builds the
 * fields, and hands them with the optional photo to SendReport, which posts them off the UI thread
 * and closes the screen on success.
 */
package net.talrolor.panic.button.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.theartofdev.edmodo.cropper.CropImage;

import net.talrolor.panic.button.AlertDialogManager;
import net.talrolor.panic.button.GPSLocationService;
import net.talrolor.panic.button.R;
import net.talrolor.panic.button.image.MultipartUtility;
import net.talrolor.panic.button.util.Constants;

import org.json.JSONObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Reports a crime at the current position and time: its type (the types MapActivity draws),
 * description, actual or suspicious, and an optional photo, to ADD_CRIMES_URL.
 */
public class ReportActivity extends AppCompatActivity {
    private Spinner typeSpinner;
    private EditText description;
    private RadioButton actual;
    private ImageView photo;
    private ProgressBar progress;
    /**
     * Set only by a successful crop; while null, no file part is sent.
     */
    private Uri photoUri;
    private GPSLocationService gpsLocationService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        typeSpinner = (Spinner) findViewById(R.id.report_type);
        description = (EditText) findViewById(R.id.report_description);
        actual = (RadioButton) findViewById(R.id.report_actual);
        photo = (ImageView) findViewById(R.id.report_photo);
        progress = (ProgressBar) findViewById(R.id.progressBar);
        gpsLocationService = new GPSLocationService(this);

        photo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Starting the cropper with this activity sends its result back to
                // onActivityResult with CROP_IMAGE_ACTIVITY_REQUEST_CODE.
                CropImage.activity(null).start(ReportActivity.this);
            }
        });
        findViewById(R.id.report_submit).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                submit();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed crop leaves any earlier photo in place.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == RESULT_OK) {
            photoUri = CropImage.getActivityResult(data).getUri();
            photo.setImageURI(photoUri);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        gpsLocationService.stopLocationUpdates();
    }

    private void submit() {
        // A description made only of whitespace counts as empty.
        if (description.getText().toString().trim().length() == 0) {
            description.setError(getString(R.string.field_required));
            return;
        }
        Location location = gpsLocationService.getLocation();
        // With no cached fix and no last-known fix, the report is not sent.
        if (location == null) {
            Toast.makeText(this, R.string.location_not_available, Toast.LENGTH_LONG).show();
            return;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        Date now = new Date();
        HashMap<String, String> fields = new HashMap<>();
        // A null IMEI, when the phone-state permission is missing, is sent as the text "null".
        fields.put("imei", String.valueOf(getIMEI()));
        // An empty string is sent when no company is stored.
        fields.put("security_company_name", preferences.getString("company_name", ""));
        fields.put("type", typeSpinner.getSelectedItem().toString());
        fields.put("description", description.getText().toString().trim());
        fields.put("actual", actual.isChecked() ? "1" : "0");
        fields.put("lat", String.valueOf(location.getLatitude()));
        fields.put("lng", String.valueOf(location.getLongitude()));
        // Date and time come from the same instant, formatted as month-day-year with a four-digit
        // year and 24-hour time.
        fields.put("date", new SimpleDateFormat("MM-dd-yyyy").format(now));
        fields.put("time", new SimpleDateFormat("HH:mm:ss").format(now));
        // The uri's path is used directly as a file path for the upload.
        new SendReport(fields, photoUri == null ? null : new File(photoUri.getPath())).execute();
    }

    private String getIMEI() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Returns null instead of throwing when READ_PHONE_STATE has not been granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        return telephonyManager.getDeviceId();
    }

    /** Posts the report; success closes the screen, a refusal shows the server's error. */
    class SendReport extends AsyncTask<Void, Void, JSONObject> {
        private final HashMap<String, String> fields;
        private final File photoFile;

        SendReport(HashMap<String, String> fields, File photoFile) {
            this.fields = fields;
            this.photoFile = photoFile;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the progress bar shows while the
            // post runs.
            progress.setVisibility(View.VISIBLE);
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            try {
                // All form fields are added first and the file part after them; finish then
                // returns the server's reply text.
                MultipartUtility multipart = new MultipartUtility(Constants.ADD_CRIMES_URL, "UTF-8");
                for (Map.Entry<String, String> field : fields.entrySet()) {
                    multipart.addFormField(field.getKey(), field.getValue());
                }
                if (photoFile != null) {
                    multipart.addFilePart("file", photoFile);
                }
                return new JSONObject(multipart.finish());
            } catch (Exception e) {
                // Network errors, I/O errors and a reply that is not JSON all become null, which
                // onPostExecute treats as an unreachable server.
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject reply) {
            progress.setVisibility(View.GONE);
            // success must be the string "1"; optString gives "" when the key is missing, so a
            // reply such as {"success":0,"error":"x"} shows x.
            if (reply != null && "1".equals(reply.optString("success"))) {
                Toast.makeText(ReportActivity.this, R.string.report_sent, Toast.LENGTH_LONG).show();
                finish();
            } else {
                // The dialog has no title and uses the alert icon; if the error key is missing,
                // its message is empty.
                new AlertDialogManager().showAlertDialog(ReportActivity.this, null,
                        reply == null ? getString(R.string.server_not_reachable) : reply.optString("error"), false);
            }
        }
    }
}
