/*
 * Builds a three-button rating dialog. Rate now and never both commit dontshowagain=true to the
 * apprater preferences, and rate now also opens the app's store page; later only closes the
 * dialog. showRateDialog never reads that flag itself, so checking it before calling is left to
 * the caller.
 */
package net.talrolor.panic.button.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import net.talrolor.panic.button.R;

/**
 * Asks the user to rate the app: rate now opens its store page, later just closes, and never is
 * kept in the "apprater" preferences (as is having rated).
 */
public class AppRater {
    public void showRateDialog(final Context context) {
        // Both button listeners share one editor; commit writes to disk synchronously before
        // returning.
        final SharedPreferences.Editor editor = context.getSharedPreferences("apprater", Context.MODE_PRIVATE).edit();
        new AlertDialog.Builder(context)
                .setTitle(R.string.rate_title)
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        editor.putBoolean("dontshowagain", true).commit();
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + context.getPackageName())));
                    }
                })
                .setNeutralButton(R.string.rate_later, null)
                .setNegativeButton(R.string.rate_never, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        editor.putBoolean("dontshowagain", true).commit();
                    }
                })
                .show();
    }
}
