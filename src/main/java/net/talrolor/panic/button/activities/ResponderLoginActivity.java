/*
 * Responder login screen. On creation it requests the company list through GetCompaniesAsync and
 * registers itself as the GetCompaniesList callback, so processList fills the company spinner. The
 * spinner's selection sets companyName. The login button runs validate, which also hashes the
 * password, and then starts ResponderLoginAsync with the company, contact, hashed password and
 * progress bar. The registration button opens ResponderRegistration.
 */
package net.talrolor.panic.button.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;

import java.util.ArrayList;

import net.talrolor.panic.button.R;
import net.talrolor.panic.button.async.GetCompaniesAsync;
import net.talrolor.panic.button.async.ResponderLoginAsync;
import net.talrolor.panic.button.interfaces.GetCompaniesList;
import net.talrolor.panic.button.modal.CompanyDetail;

public class ResponderLoginActivity extends AppCompatActivity implements GetCompaniesList {

    private static final String TAG = ResponderLoginActivity.class.getSimpleName();
    private EditText resContactNum, resPassword;
    private Spinner resCompanySpinner;
    private Button resLoginBtn, resRegistrationBtn;
    private String contact, password, companyName;
    private ProgressBar progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_responder_login);
        initView();

        // The IMEI is null when READ_PHONE_STATE has not been granted.
        GetCompaniesAsync getCompaniesAsync = new GetCompaniesAsync(this, getString(R.string.responder_get_companies_url), getIMEI());
        // The callback is assigned before execute so the task has a receiver for its result.
        getCompaniesAsync.getCompaniesList = ResponderLoginActivity.this;
        getCompaniesAsync.execute();

        resLoginBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (validate()) {
                    // companyName stays null until the spinner reports a selection, and it is sent
                    // as-is.
                    ResponderLoginAsync responderLoginAsync = new ResponderLoginAsync(ResponderLoginActivity.this, getString(R.string.responder_login_url), companyName, contact, password, progress);
                    responderLoginAsync.execute();
                }
            }
        });
        resRegistrationBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(ResponderLoginActivity.this, ResponderRegistration.class));
            }
        });
        resCompanySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // With the adapter set in processList, the selected item is a plain company-name
                // string.
                companyName = resCompanySpinner.getSelectedItem().toString();
                Log.e(TAG, "onItemClick: Company= " + companyName);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void initView() {
        resContactNum = (EditText) findViewById(R.id.responder_contact_num);
        resPassword = (EditText) findViewById(R.id.responder_password);

        resLoginBtn = (Button) findViewById(R.id.responder_login_btn);

        resRegistrationBtn = (Button) findViewById(R.id.responder_registration_btn);
        resCompanySpinner = (Spinner) findViewById(R.id.responder_company_spinner);

        progress = (ProgressBar) findViewById(R.id.progressBar);
    }

    public boolean validate() {
        contact = resContactNum.getText().toString().trim();
        // The emptiness check below runs on the value returned by md5Password, not on the raw
        // input.
        password = ResponderRegistration.md5Password(resPassword.getText().toString().trim());

        // Only the first failing field gets an error message, because contact is checked before
        // password.
        if (contact.length() == 0) {
            resContactNum.setError("Contact is required!");
        } else if (password.length() == 0) {
            resPassword.setError("Password is required!");
        } else {
            return true;
        }
        return false;
    }

    private String getIMEI() {
        TelephonyManager mTelephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        return mTelephony.getDeviceId(); //*** use for mobiles
    }

    @Override
    public void processList(ArrayList<CompanyDetail> companyDetailArrayList) {
        // Keeps the companies in received order and replaces any earlier adapter, so an empty list
        // leaves the spinner with no entries.
        ArrayList<String> names = new ArrayList<>();
        for (CompanyDetail company : companyDetailArrayList) {
            names.add(company.getCompanyName());
        }
        resCompanySpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, names));
    }
}
