/*
 * Posts an order's payment record to the payment endpoint on a worker thread, then on the UI
 * thread shows the account-removed dialog if the shared PressButton.isUserAuthorised flag is
 * false. The reply is parsed as JSON but never inspected, so this task does not change the flag,
 * and the dialog reflects what other tasks found.
 */
package net.talrolor.panic.button.async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import net.talrolor.panic.button.AlertDialogManager;
import net.talrolor.panic.button.R;
import net.talrolor.panic.button.RestApi;
import net.talrolor.panic.button.activities.PressButton;


import org.json.JSONException;
import org.json.JSONObject;

public class SendPaymentDetails extends AsyncTask<String,Integer,Boolean> {
    private Context context;
    private String url;
    private HashMap<String, String> pair;

    private JSONObject jsonObject;
    private  String successCode;

    public SendPaymentDetails(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        // The endpoint and map are prepared here, so doInBackground relies on AsyncTask running
        // this step first.
        url = context.getResources().getString(R.string.send_payment_details);
        pair = new HashMap<>();
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(String... strings) {
        try {
            // Arguments are read at indexes 0, 1, 2 and 4: IMEI, order id, payment time and
            // security company. Index 3 is not read, so callers must pass at least five.
            pair.put("imei", strings[0]);
            pair.put("order_id",strings[1]);
            // strings[2] is parsed as milliseconds since the epoch and formatted in the device's
            // time zone on a 24-hour clock. A non-numeric value throws NumberFormatException,
            // which the JSONException handler does not catch.
            pair.put("payment_date",new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(Long.valueOf(strings[2]))));
            pair.put("security_company", strings[4].trim());

            Log.e("TAG", "request SendPaymentDetails-link:" + url + "--------" + pair.toString());
            String response = new RestApi().getResponseNew(url, pair);
            Log.e("TAG", "response--SendPaymentDetails taask------" + response);

            // A JSONException here is only printed, and the task still returns true.
            jsonObject = new JSONObject(response);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }


    @Override
    protected void onPostExecute(Boolean aBoolean) {
        if (!PressButton.isUserAuthorised){
            // show response message via custom alert manager
            AlertDialogManager mAlertDialogManager = new AlertDialogManager();
            mAlertDialogManager.showAlertDialog(context,null,context.getResources().getString(R.string.user_deleted_text),false);
        }
        super.onPostExecute(aBoolean);
    }
}
