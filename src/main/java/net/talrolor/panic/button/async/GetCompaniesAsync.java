/*
 * Fetches the list of security companies on a background thread. It posts the imei to url, parses
 * the reply's data array into CompanyDetail objects and delivers the list on the main thread to
 * the getCompaniesList callback. The callback field must be set before execute, or the result is
 * dropped. Parsing stops at the first malformed entry but keeps the companies already read.
 */
package net.talrolor.panic.button.async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import net.talrolor.panic.button.RestApi;
import net.talrolor.panic.button.interfaces.GetCompaniesList;
import net.talrolor.panic.button.modal.CompanyDetail;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads the security companies from the server and hands them to getCompaniesList, which the
 * caller sets before execute. A failed request or reply hands over an empty list.
 */
public class GetCompaniesAsync extends AsyncTask<Void, Void, ArrayList<CompanyDetail>> {
    private static final String TAG = GetCompaniesAsync.class.getSimpleName();
    public GetCompaniesList getCompaniesList;
    private final String url;
    private final String imei;

    /**
     * context is accepted but not kept.
     */
    public GetCompaniesAsync(Context context, String url, String imei) {
        this.url = url;
        this.imei = imei;
    }

    @Override
    protected ArrayList<CompanyDetail> doInBackground(Void... params) {
        ArrayList<CompanyDetail> companies = new ArrayList<>();
        HashMap<String, String> pair = new HashMap<>();
        // String.valueOf turns a null imei into the text "null" instead of leaving the value null.
        pair.put("imei", String.valueOf(imei));
        try {
            // A reply that is not a JSON object, or has no "data" array, throws JSONException and
            // leaves the list empty.
            JSONArray data = new JSONObject(new RestApi().getResponseNew(url, pair)).getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                JSONObject item = data.getJSONObject(i);
                CompanyDetail company = new CompanyDetail();
                company.setCompanyName(item.getString("company_name"));
                company.setSecurityNumber(item.getString("security_number"));
                // The flag is kept as the raw string from the reply. Each of the five keys must be
                // present, because getString throws when one is missing.
                company.setIsResponderPartner(item.getString("is_responder_partner"));
                company.setCompanyImage(item.getString("company_image"));
                company.setCountryName(item.getString("country_name"));
                companies.add(company);
            }
        } catch (JSONException e) {
            Log.e(TAG, "companies: " + e);
        }
        return companies;
    }

    @Override
    protected void onPostExecute(ArrayList<CompanyDetail> companies) {
        // The null check lets the task run without a listener, in which case the list is
        // discarded.
        if (getCompaniesList != null) {
            getCompaniesList.processList(companies);
        }
    }
}
