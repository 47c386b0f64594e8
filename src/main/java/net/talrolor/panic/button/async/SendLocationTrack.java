/*
 * Sends the device's coordinates to the panic endpoint, flagged as neither a panic nor a medical
 * case but as a first alert. onPreExecute takes the endpoint from resources and prepares an empty
 * map. doInBackground fills the map, posts it through RestApi and parses the JSON answer.
 * onPostExecute reports problems on the UI thread. A "User not Found" answer clears the static
 * PressButton.isUserAuthorised flag, which this task and the others read afterwards.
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

public class SendLocationTrack extends AsyncTask<String,Integer,Boolean> {
    private Context context;
    private String url;
    private HashMap<String, String> pair;

    private JSONObject jsonObject;
    private  String successCode;

    public SendLocationTrack(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        // doInBackground depends on these two fields, so it relies on AsyncTask running this step
        // on the UI thread first.
        url = context.getResources().getString(R.string.panic_button_url);
        pair = new HashMap<>();
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(String... strings) {
        try {
            // The expected arguments are IMEI, latitude, longitude and company name, at indexes 0
            // to 3. A missing index or a null company name throws an exception that the
            // JSONException handler does not catch. A null coordinate is sent as the text "null".
            pair.put("imei", strings[0]);
            pair.put("latitude",String.valueOf(strings[1]).trim());
            pair.put("longitude",String.valueOf(strings[2]).trim());
            pair.put("security_company_name",strings[3].trim());
            pair.put("new","1");
            // isPanic and is_medical_emergency are 0 and is_first_alert is 1, which sets this
            // request apart from the panic and silent variants.
            pair.put("isPanic","0");
            pair.put("is_medical_emergency","0");
            pair.put("is_first_alert","1");
            // add local time to the request
            pair.put("panic_log_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()).trim());
            Log.e("TAG", "requestSendLocationTrack-link:" + url + "--------" + pair.toString());
            String response = new RestApi().getResponseNew(url, pair);
            Log.e("TAG", "response--SendLocationTrack ------" + response);

            // var for checking for valid user
            jsonObject = new JSONObject(response);
            // getString turns a numeric success into text, so 0 and "0" are treated alike.
            successCode = jsonObject.getString("success");
            if (successCode.equals("0")){

                String errorString = jsonObject.getString("error");
                // Only this exact error text clears the shared flag; this class never sets it back
                // to true.
                if (errorString.equals("User not Found"))
                    PressButton.isUserAuthorised = false;
            }

        } catch (JSONException e) {
            e.printStackTrace();
            // An answer that is not JSON, or has no success field, is a failed send.
            return false;
        }
        // Reaching here means only that the reply was valid JSON with a success field; a success
        // of 0 that has an error field still returns true.
        return true;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        // The flag may have been cleared by another task, so this dialog can appear even if this
        // reply was fine. The dialog and the toast can both show in one run.
        if (!PressButton.isUserAuthorised){
            // show response message via custom alert manager
            AlertDialogManager mAlertDialogManager = new AlertDialogManager();
            mAlertDialogManager.showAlertDialog(context,null,context.getResources().getString(R.string.user_deleted_text),false);
        }
        if (!aBoolean) {
            Toast.makeText(context, "Location not sent to the server.", Toast.LENGTH_LONG).show();
        }
        super.onPostExecute(aBoolean);
    }
}
