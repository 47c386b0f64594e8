/*
 * Plays the part of the user inside the image cropper that a screen has already started for
 * result. It takes that crop request and builds the cropper activity from it. It then writes a
 * solid blue PNG to the cache directory and returns that file's Uri as the cropper's picker
 * result. Finally it passes the cropper's own result code and intent back to the screen.
 */
package net.talrolor.panic.button;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

/** Answers the cropper that a screen opened: the user picks a blue 300x200 picture. */
public class Photos {
    public static void pickAndCrop(Activity screen) throws Exception {
        // This consumes the screen's next for-result start, which must be the crop request; any
        // other pending start would be taken instead.
        Intent toCrop = shadowOf(screen).getNextStartedActivityForResult().intent;
        ActivityController<CropImageActivity> crop = Robolectric.buildActivity(CropImageActivity.class, toCrop).setup();
        // setup() makes the cropper start its own picker for result, and this is the request it
        // started.
        ShadowActivity.IntentForResult chooser = shadowOf(crop.get()).getNextStartedActivityForResult();
        Bitmap image = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLUE);
        File file = new File(screen.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(crop.get()).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The cropper's code and intent are forwarded unchanged, so the screen sees exactly what
        // the cropper decided.
        shadowOf(screen).receiveResult(toCrop, shadowOf(crop.get()).getResultCode(), shadowOf(crop.get()).getResultIntent());
    }
}
