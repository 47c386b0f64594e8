/*
 * Sends a request to stop a silent location alert to a REST endpoint on a background thread, then
 * reports the outcome on the UI thread. onPreExecute reads the endpoint URL and creates an empty
 * parameter map. doInBackground fills the map from four string arguments plus fixed flags and a
 * timestamp, posts it through RestApi and reads the JSON answer. onPostExecute reacts to the
 * result. The static PressButton.isUserAuthorised flag links the steps: the background step may
 * clear it, and the UI step reads it.
 */
package net.talrolor.panic.button.async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import net.talrolor.panic.button.AlertDialogManager;
import net.talrolor.panic.button.R;
import net.talrolor.panic.button.RestApi;
import net.talrolor.panic.button.activities.PressButton;

import org.json.JSONException;
import org.json.JSONObject;

public class StopSiletLocationAlert extends AsyncTask<String, Integer, Boolean> {

    /**
     * Created in onPreExecute, which runs before doInBackground, so a fresh map exists for each
     * execution.
     */
    private HashMap<String, String> pair;
    private JSONObject jsonObject;
    private String successCode;
    private String url;
    private Context context;

    public StopSiletLocationAlert(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        url = context.getResources().getString(R.string.panic_button_deactivate_url);
        pair = new HashMap<>();
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        try {
            // Arguments are read in the order IMEI, latitude, longitude, company name. Fewer than
            // four throws ArrayIndexOutOfBoundsException, which is not caught here. A null
            // latitude or longitude passes through String.valueOf(Object) and is sent as the text
            // "null", while a null company name throws on trim.
            pair.put("imei", params[0]);
            pair.put("latitude", String.valueOf(params[1]).trim());
            pair.put("longitude", String.valueOf(params[2]).trim());
            pair.put("security_company_name", params[3].trim());
            // Fixed flags that describe this as a non-panic, non-medical, follow-up request.
            pair.put("new", "1");
            pair.put("isPanic", "0");
            pair.put("is_medical_emergency", "0");
            pair.put("is_first_alert", "0");
            // Deactivation time is the device's local time in its default time zone, 24-hour
            // clock, with seconds.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String currentTime = simpleDateFormat.format(new Date());
            pair.put("deactivation_time", currentTime.trim());
            Log.e("TAG", "request StopSiletLocationAlert-link:" + url + "--------" + pair.toString());
            String response = new RestApi().getResponseNew(url, pair);
            Log.e("TAG", "response--StopSiletLocationAlert taask------" + response);
            jsonObject = new JSONObject(response);
            // A missing "success" field throws JSONException, so the task reports failure.
            successCode = jsonObject.getString("success");

            // Only the exact error text "User not Found" clears authorisation. Any other answer
            // that parses, including other errors, still returns true.
            if (successCode.equals("0")) {
                String errorText = jsonObject.getString("error");
                if (errorText.equals("User not Found")) {
                    PressButton.isUserAuthorised = false;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // An answer that is not JSON, or has no success field, is a failed send.
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        // Reads the shared flag rather than this run's result, so the dialog also appears if the
        // flag was cleared elsewhere before this run.
        if (!PressButton.isUserAuthorised) {
            new AlertDialogManager().showAlertDialog(context, null, context.getResources().getString(R.string.user_deleted_text), false);
        }
        // False comes only from an answer that could not be parsed as expected.
        if (!aBoolean) {
            Toast.makeText(context, "Silent alert stop not sent to the server.", Toast.LENGTH_LONG).show();
        }
        super.onPostExecute(aBoolean);
    }
}
