/*
 * Sends a responder's profile, location and availability to a server as one multipart request, off
 * the UI thread. The constructor stores every value. doInBackground adds each non-null value as a
 * form field, or the image as a file part, through MultipartUtility, then keeps the server's reply
 * text. onPostExecute can then show a one-button dialog on the UI thread. As with any AsyncTask,
 * each instance can be executed only once.
 */
package net.talrolor.panic.button.async;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import net.talrolor.panic.button.R;
import net.talrolor.panic.button.image.MultipartUtility;


import org.json.JSONObject;

public class ResponderUpdateAsync extends AsyncTask<Void, Void, Void> {
    String url;
    String security_company;
    String contact_no;
    HashMap<String, String> requestParams = new HashMap<>();
    private String message;
    private JSONObject jsonObject;
    private int status;
    private String response;
    private Context context;

    String password;
    private String imei;
    private String first_name, last_name, isAvailable;
    private String image, device_token, latitude, longitude;
    private String email;

    private static final String TAG = ResponderUpdateAsync.class.getSimpleName();

    /**
     * Any value left null, except isAvailable, is just left out of the request. All the arguments
     * are Strings, so the compiler cannot catch two that are swapped in a call, such as latitude
     * and longitude.
     */
    public ResponderUpdateAsync(Context context, String url, String security_company, String contact_no, String password, String first_name, String last_name, String image, String device_token, String latitude, String longitude, String email, String imei, String isAvailable) {
        this.url = url;
        this.security_company = security_company;
        this.contact_no = contact_no;
        this.password = password;
        this.context = context;
        this.first_name = first_name;
        this.last_name = last_name;
        this.image = image;
        this.device_token = device_token;
        this.longitude = longitude;
        this.latitude = latitude;
        this.email = email;
        this.imei = imei;
        this.isAvailable = isAvailable;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... params) {

        try {
            // The request is built against url with UTF-8 as the charset. finish() below sends it
            // and returns the reply, so every part must be added before that call.
            MultipartUtility multipartUtility = new MultipartUtility(url, "UTF-8");
            if (image != null) {
                // image holds a local file path; the file's contents are attached under the field
                // name image, not the path text.
                multipartUtility.addFilePart("image", new File(this.image));
            }
            if (first_name != null) {
                // Text fields are trimmed before sending, so "  abc " goes as "abc"; email and
                // imei further down are sent untrimmed.
                multipartUtility.addFormField("first_name", first_name.trim());
            }
            if (last_name != null) {
                multipartUtility.addFormField("last_name", last_name.trim());
            }
            if (password != null) {
                multipartUtility.addFormField("password", password.trim());
            }
            if (contact_no != null) {
                multipartUtility.addFormField("contact_no", contact_no.trim());
            }
            if (security_company != null) {
                multipartUtility.addFormField("security_company", security_company.trim());
            }
            if (device_token != null) {
                multipartUtility.addFormField("device_token", device_token.trim());
            }
            if (latitude != null) {
                // The server's field names are lat and lang, not the names of the fields in this
                // class.
                multipartUtility.addFormField("lat", latitude.trim());
            }
            if (longitude != null) {
                multipartUtility.addFormField("lang", longitude.trim());
            }
            // Every request from this class carries the same fixed device type.
            multipartUtility.addFormField("device_type", "android");

            if (email != null) {
                multipartUtility.addFormField("email", email);
            }

            if (imei != null) {
                multipartUtility.addFormField("imei", imei);
            }

            // Unlike the fields above, is_available has no null check.
            multipartUtility.addFormField("is_available", isAvailable);


            Log.e(TAG, "**************************");
            Log.e(TAG, "LOCATION UPDATE CALLED" + " lat=" + latitude + " Long=" + longitude + " isAvailable= " + isAvailable + " IMEI= " + imei);
            Log.e(TAG, "**************************");

            // If any step above throws IOException, the stack trace is printed and response stays
            // null, which the log line below then shows.
            response = multipartUtility.finish();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.e(TAG, "doInBackground: Response " + response);
        return null;
    }


    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // The dialog appears only when status holds 200, and it shows the text in message.
        if (this.status == 200) {
            showDialog(context, this.message);
        }
    }

    /**
     * Builds and shows a dialog that can be closed only with its OK button, because
     * setCancelable(false) stops back-press and outside-touch dismissal. It must run on the UI
     * thread, with a context that can host a window, such as an Activity.
     */
    public void showDialog(final Context context, String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setNeutralButton(context.getString(R.string.ok_string), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
}
