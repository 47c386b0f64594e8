/*
 * Registers a responder. onCreate starts GetCompaniesAsync, which calls processList to fill the
 * company spinner with names. register checks every text field and that a company is chosen, then
 * starts ResponderUpdateAsync with the hashed password, the Firebase token, the email, the IMEI
 * and "1". It shows a toast and closes the screen right away, without waiting for the server's
 * answer.
 */
package net.talrolor.panic.button.activities;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import net.talrolor.panic.button.R;
import net.talrolor.panic.button.async.GetCompaniesAsync;
import net.talrolor.panic.button.async.ResponderUpdateAsync;
import net.talrolor.panic.button.interfaces.GetCompaniesList;
import net.talrolor.panic.button.modal.CompanyDetail;
import net.talrolor.panic.button.util.Constants;

/**
 * Registers a responder: names, contact, email, password (sent as its md5) and company, through
 * ResponderUpdateAsync.
 */
public class ResponderRegistration extends AppCompatActivity implements GetCompaniesList {
    private EditText firstName, lastName, contact, email, password;
    private Spinner companySpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_responder_registration);
        firstName = (EditText) findViewById(R.id.responder_first_name);
        lastName = (EditText) findViewById(R.id.responder_last_name);
        contact = (EditText) findViewById(R.id.responder_contact);
        email = (EditText) findViewById(R.id.responder_email);
        password = (EditText) findViewById(R.id.responder_reg_password);
        companySpinner = (Spinner) findViewById(R.id.responder_reg_company_spinner);

        // The IMEI passed here is null when the phone-state permission is missing.
        GetCompaniesAsync getCompaniesAsync = new GetCompaniesAsync(this, getString(R.string.responder_get_companies_url), getIMEI());
        // The callback is set before execute so it is already in place when the list arrives.
        getCompaniesAsync.getCompaniesList = this;
        getCompaniesAsync.execute();

        findViewById(R.id.responder_register_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                register();
            }
        });
    }

    private void register() {
        // Stops at the first empty field in this order, so only that field is marked.
        for (EditText field : new EditText[]{firstName, lastName, contact, email, password}) {
            if (field.getText().toString().trim().length() == 0) {
                field.setError(getString(R.string.field_required));
                return;
            }
        }
        // The selection is null until processList has filled the spinner, and stays null if the
        // list is empty.
        if (companySpinner.getSelectedItem() == null) {
            Toast.makeText(this, R.string.choose_company, Toast.LENGTH_LONG).show();
            return;
        }
        // The arguments are positional, and the null slots and "1" are passed through as given;
        // getToken returns null while Firebase has not yet issued a token.
        new ResponderUpdateAsync(this, Constants.RESPONDER_REGISTRATION_URL, companySpinner.getSelectedItem().toString(),
                contact.getText().toString(), md5Password(password.getText().toString().trim()),
                firstName.getText().toString(), lastName.getText().toString(), null,
                FirebaseInstanceId.getInstance().getToken(), null, null, email.getText().toString().trim(), getIMEI(), "1").execute();
        // The toast and finish happen right after execute, so the server's outcome never reaches
        // this screen.
        Toast.makeText(this, R.string.responder_registration_sent, Toast.LENGTH_LONG).show();
        finish();
    }

    /** The password's MD5 as 32 hex digits; an empty password stays empty. */
    public static String md5Password(String password) {
        if (password.isEmpty()) {
            return password;
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(password.getBytes("UTF-8"));
            // Signum 1 makes the number positive, and %032x restores the leading zeros that
            // BigInteger drops; for example, a digest starting with byte 0x0a would otherwise give
            // only 31 digits.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // MD5 and UTF-8 are required on every Java platform, so these branches only wrap
            // checked exceptions.
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private String getIMEI() {
        TelephonyManager mTelephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        return mTelephony.getDeviceId();
    }

    @Override
    public void processList(ArrayList<CompanyDetail> companyList) {
        // Names keep the order of companyList, so spinner positions match the list indexes.
        ArrayList<String> names = new ArrayList<>();
        for (CompanyDetail company : companyList) {
            names.add(company.getCompanyName());
        }
        companySpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, names));
    }
}
