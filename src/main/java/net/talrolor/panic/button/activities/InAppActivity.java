/*
 * Sells the monthly subscription through the Play Store billing service, version 3, which it binds
 * to in onCreate. Once connected, it treats the first subscription the store already lists as
 * purchased; if there is none, it shows the subscription's price. The buy button asks for a buy
 * intent and launches it, and the result arrives in onActivityResult and goes to purchased, which
 * stores isPurchased and posts the order details with SendPaymentDetails. service is null until
 * the connection is made and again after a disconnect, and buy checks for that.
 */
package net.talrolor.panic.button.activities;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;

import net.talrolor.panic.button.R;
import net.talrolor.panic.button.async.SendPaymentDetails;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The monthly subscription through the Play Store's billing service. A subscription the store
 * reports, or a completed buy, is stored (isPurchased) and sent with SendPaymentDetails.
 */
public class InAppActivity extends AppCompatActivity {
    /**
     * Product id of the subscription; package-visible so other classes in this package can use it.
     */
    static final String SKU = "monthlySubscription";
    /**
     * Request code that picks the buy flow's result out of onActivityResult.
     */
    private static final int BUY_REQUEST = 1001;
    private IInAppBillingService service;
    private TextView status;
    /**
     * Whether bindService accepted the request; onDestroy unbinds only when it did.
     */
    private boolean bound;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = IInAppBillingService.Stub.asInterface(binder);
            try {
                // 3 is the billing API version, "subs" limits the query to subscriptions, and the
                // null continuation token asks for the first page.
                Bundle owned = service.getPurchases(3, getPackageName(), "subs", null);
                ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                // Response code 0 means success; only the first listed purchase is used.
                if (owned.getInt("RESPONSE_CODE") == 0 && purchases != null && !purchases.isEmpty()) {
                    purchased(purchases.get(0));
                    return;
                }
                ArrayList<String> skus = new ArrayList<>();
                skus.add(SKU);
                Bundle query = new Bundle();
                query.putStringArrayList("ITEM_ID_LIST", skus);
                Bundle details = service.getSkuDetails(3, getPackageName(), "subs", query);
                ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
                if (list != null && !list.isEmpty()) {
                    // The price is the store's own formatted string, placed into the
                    // subscription_price text.
                    status.setText(getString(R.string.subscription_price, new JSONObject(list.get(0)).getString("price")));
                }
            } catch (RemoteException e) {
                status.setText(R.string.purchase_unavailable);
            } catch (JSONException e) {
                status.setText(R.string.purchase_unavailable);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After a disconnect, buy reports that purchase is unavailable until the service
            // connects again.
            service = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_app);
        status = (TextView) findViewById(R.id.in_app_status);
        findViewById(R.id.in_app_buy).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                buy();
            }
        });
        // The explicit package is required because bindService does not accept an implicit service
        // intent on newer Android versions.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        bound = bindService(bind, connection, Context.BIND_AUTO_CREATE);
        if (!bound) {
            status.setText(R.string.purchase_unavailable);
        }
    }

    private void buy() {
        if (service == null) {
            status.setText(R.string.purchase_unavailable);
            return;
        }
        try {
            // PressButton.imei is sent as the developer payload and may be null.
            Bundle buy = service.getBuyIntent(3, getPackageName(), SKU, "subs", PressButton.imei);
            PendingIntent pending = buy.getParcelable("BUY_INTENT");
            if (buy.getInt("RESPONSE_CODE") != 0 || pending == null) {
                status.setText(R.string.purchase_not_completed);
                return;
            }
            // The store's purchase screen reports back to onActivityResult with BUY_REQUEST.
            startIntentSenderForResult(pending.getIntentSender(), BUY_REQUEST, new Intent(), 0, 0, 0);
        } catch (RemoteException e) {
            status.setText(R.string.purchase_unavailable);
        } catch (IntentSender.SendIntentException e) {
            status.setText(R.string.purchase_unavailable);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != BUY_REQUEST) {
            return;
        }
        // A missing RESPONSE_CODE defaults to 1 and counts as a failure, as do a cancelled flow
        // and null data.
        if (resultCode == RESULT_OK && data != null && data.getIntExtra("RESPONSE_CODE", 1) == 0) {
            purchased(data.getStringExtra("INAPP_PURCHASE_DATA"));
        } else {
            status.setText(R.string.purchase_not_completed);
        }
    }

    private void purchased(String purchaseData) {
        try {
            JSONObject purchase = new JSONObject(purchaseData);
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // The flag is committed before the details are sent and does not depend on whether the
            // send succeeds.
            preferences.edit().putBoolean("isPurchased", true).commit();
            // purchaseTime is in milliseconds since the epoch and is sent as a decimal string; the
            // company name falls back to "911 Security".
            new SendPaymentDetails(this).execute(PressButton.imei, purchase.getString("orderId"),
                    String.valueOf(purchase.getLong("purchaseTime")), purchase.getString("productId"),
                    preferences.getString("company_name", "911 Security"));
            status.setText(R.string.purchase_done);
        } catch (JSONException e) {
            status.setText(R.string.purchase_unavailable);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Calling unbindService for a connection that was never bound throws, hence the check on
        // bound.
        if (bound) {
            unbindService(connection);
        }
    }
}
