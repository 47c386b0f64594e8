/*
 * Shows a wearable screen with one alarm button that toggles a phone-finding alarm after a
 * confirmation dialog. The button and background are static fields set once the stub layout
 * inflates, and both dialogs and the local broadcast receiver write to them directly, so they rely
 * on that inflation having happened. Confirming either dialog sends the same "action_toggle_alarm"
 * intent to FindPhoneService, while the button's tag records which state the screen shows. A local
 * ACTION_SEND broadcast resets the screen to idle and stores its "message" extra, and a static
 * helper posts or updates a single notification.
 */
package net.talrolor.panic.button;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.wearable.view.WatchViewStub;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;

public class WearMainActivity extends Activity {
    /**
     * Static so the static nested dialogs and the receiver can reach the views; both stay null
     * until the stub finishes inflating.
     */
    public static LinearLayout mainView;
    public static ImageView btn;
    /**
     * A fixed id, so each updateNotification call replaces the earlier notification instead of
     * adding another.
     */
    private static final int FIND_PHONE_NOTIFICATION_ID = 2;
    public static String companyName;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Built lazily on the first call and then reused, so the icon and title come from the first
     * caller's context; later calls change only the text.
     */
    private static Notification.Builder notification;
    private MessageReceiver messageReceiver;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        IntentFilter messageFilter = new IntentFilter(Intent.ACTION_SEND);
        messageReceiver = new MessageReceiver();
        // Registered with the local broadcast manager, so only in-process broadcasts carrying
        // ACTION_SEND reach it.
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, messageFilter);

        final WatchViewStub stub = (WatchViewStub) findViewById(R.id.watch_view_stub);
        // Views inside a WatchViewStub exist only after it inflates its round or square layout, so
        // every lookup waits for this callback.
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub stub) {

                btn = (ImageView) stub.findViewById(R.id.btn);
                // The tag is set alongside the image so the click handler can tell the state by
                // comparing the tag with a drawable id.
                btn.setTag(R.drawable.button_on);
                mainView = (LinearLayout) stub.findViewById(R.id.mainView);

                btn.setImageResource(R.drawable.button_on);
                btn.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view) {
                        // The tag tells whether the alarm is currently off (button_on) or active
                        if(btn.getTag().equals(R.drawable.button_on)) {
                            // Idle state: ask the user to confirm starting the alarm.
                            DialogFragment newFragment = MyWearDialog.newInstance();
                            newFragment.show(getFragmentManager(), "dialog");

                        }
                        else{
                            // Active state: ask the user to confirm stopping it.
                            DialogFragment newFragment = MyWearCancelDialog.newInstance();
                            newFragment.show(getFragmentManager(), "dialog");
                        }
                    }
                });

            }
        });
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; without it the receiver would outlive the
        // activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
        super.onDestroy();
    }

    public static void updateNotification(Context context, String message) {
        if (notification == null) {
            notification = new Notification.Builder(context).setSmallIcon(R.drawable.ic_notifi_white)
                    .setContentTitle(context.getString(R.string.app_title));
        }
        // Only the text changes between calls; title and icon stay as first built.
        notification.setContentText(message);
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(FIND_PHONE_NOTIFICATION_ID, notification.build());
    }
    public class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra may be null if absent. The button goes back to idle: image, tag and
            // background together.
            companyName = intent.getStringExtra("message");
            // Relies on btn and mainView having been set by the stub's inflation callback.
            btn.setImageResource(R.drawable.button_on);
            btn.setTag(R.drawable.button_on);
            mainView.setBackgroundColor(ContextCompat.getColor(context, R.color.black));
        }
    }

    public static class MyWearDialog extends DialogFragment implements  View.OnClickListener {

        static MyWearDialog newInstance() {
            MyWearDialog f = new MyWearDialog();
            return f;
        }
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.weardialog, container, false);
            View cancel = v.findViewById(R.id.cancel_btn);
            View ok = v.findViewById(R.id.ok_btn);

            cancel.setOnClickListener(this);
            ok.setOnClickListener(this);
            return v;
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.cancel_btn) {
                dismiss();
            } else if (v.getId() == R.id.ok_btn) {
                // A red background plus the active image and tag mark the alarm as running; the
                // tag is what the main click handler reads next time.
                mainView.setBackgroundColor(Color.parseColor("#ff0202"));
                btn.setImageResource(R.drawable.button_active);
                btn.setTag(R.drawable.button_active);

                // Both dialogs send this same action, and the intent carries no start or stop flag
                // of its own.
                Intent intent = new Intent(getActivity(), FindPhoneService.class);
                intent.setAction("action_toggle_alarm");
                getActivity().startService(intent);

                dismiss();
            }
        }
    }
    public static class MyWearCancelDialog extends DialogFragment implements  View.OnClickListener {

        static MyWearCancelDialog newInstance() {
            MyWearCancelDialog f = new MyWearCancelDialog();
            return f;
        }
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Reuses the start dialog's layout and only swaps the description text for the stop
            // wording.
            View v = inflater.inflate(R.layout.weardialog, container, false);
            View cancel = v.findViewById(R.id.cancel_btn);
            View ok = v.findViewById(R.id.ok_btn);
            TextView mainText = (TextView)v.findViewById(R.id.description);
            mainText.setText(getResources().getString(R.string.dialogStopTxt));
            cancel.setOnClickListener(this);
            ok.setOnClickListener(this);
            return v;
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.cancel_btn) {
                dismiss();
            } else if (v.getId() == R.id.ok_btn)
            {
                // Back to idle: black background, button_on image and matching tag, the same reset
                // the receiver performs.
                mainView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.black));
                btn.setImageResource(R.drawable.button_on);
                btn.setTag(R.drawable.button_on);

                Intent intent = new Intent(getActivity(), FindPhoneService.class);
                intent.setAction("action_toggle_alarm");
                getActivity().startService(intent);
                dismiss();
            }
        }
    }
}
