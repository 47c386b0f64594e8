/*
 * Sends a responder's company, contact number and password to url off the main thread, then acts
 * on the JSON reply on the main thread. The progress bar is shown in onPreExecute and hidden in
 * onPostExecute whatever the outcome. A reply whose "success" is the string "1" opens
 * ResponderHome with the company. Any other reply shows its "error" text, and a reply that cannot
 * be parsed as JSON shows the server-not-reachable message.
 */
package net.talrolor.panic.button.async;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import net.talrolor.panic.button.AlertDialogManager;
import net.talrolor.panic.button.R;
import net.talrolor.panic.button.RestApi;
import net.talrolor.panic.button.activities.ResponderHome;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * Logs a responder in (the password as its md5). The progress bar shows meanwhile; success opens
 * ResponderHome with the company under "COMPANY", a refusal shows the server's error.
 */
public class ResponderLoginAsync extends AsyncTask<Void, Void, JSONObject> {
    private final Context context;
    private final String url;
    private final ProgressBar progress;
    private final HashMap<String, String> pair = new HashMap<>();

    public ResponderLoginAsync(Context context, String url, String company, String contact, String password, ProgressBar progress) {
        this.context = context;
        this.url = url;
        this.progress = progress;
        // String.valueOf turns a null company into "null", and that same text is what
        // onPostExecute passes on as COMPANY.
        pair.put("security_company", String.valueOf(company));
        pair.put("contact_no", contact);
        pair.put("password", password);
    }

    @Override
    protected void onPreExecute() {
        progress.setVisibility(View.VISIBLE);
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        try {
            return new JSONObject(new RestApi().getResponseNew(url, pair));
        } catch (JSONException e) {
            // onPostExecute reads null as an unreachable server.
            return null;
        }
    }

    @Override
    protected void onPostExecute(JSONObject reply) {
        progress.setVisibility(View.GONE);
        // optString yields "" for a missing key. A reply without success therefore counts as a
        // refusal, and a refusal without error shows an empty message.
        if (reply != null && "1".equals(reply.optString("success"))) {
            context.startActivity(new Intent(context, ResponderHome.class).putExtra("COMPANY", pair.get("security_company")));
        } else {
            new AlertDialogManager().showAlertDialog(context, null,
                    reply == null ? context.getString(R.string.server_not_reachable) : reply.optString("error"), false);
        }
    }
}
