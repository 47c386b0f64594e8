// The start (README): runs the app under Robolectric with the stand-in server and the device part.
// It launches the manifest's launcher, follows every screen the app opens, and writes a PNG and the
// visible text of each screen reached to target/screens/. On the language screen it does what a
// new user does: picks English and proceeds.
package stubs.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private final File out = new File("target/screens");
    private int screens;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Device.setUp(app);
        out.mkdirs();
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        while (next != null && screens < 8) {
            Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(screen, next).setup().get();
            settle();
            save(activity);
            if (screen.getSimpleName().equals("LanguageSelectionActivity")) {
                activity.findViewById(app.getResources().getIdentifier("radioBtn_eng", "id", app.getPackageName())).performClick();
                // onProceed gets a null view here, where a real tap would pass the clicked button.
                activity.getClass().getMethod("onProceed", View.class).invoke(activity, (View) null);
                settle();
            }
            next = shadowOf(app).getNextStartedActivity();
            while (next != null && next.getComponent() == null) next = shadowOf(app).getNextStartedActivity();
        }
    }

    /** Lets the app's timers and its server round trips run for a few seconds. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    private void save(Activity activity) throws Exception {
        String name = String.format("%02d-%s", ++screens, activity.getClass().getSimpleName());
        View root = activity.getWindow().getDecorView();
        Bitmap image = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(image));
        try (FileOutputStream png = new FileOutputStream(new File(out, name + ".png"))) {
            image.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        try (PrintWriter text = new PrintWriter(new File(out, name + ".txt"), "UTF-8")) {
            texts(root, text);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                text.println("[dialog]");
                texts(dialog.getWindow().getDecorView(), text);
            }
        }
    }

    private static void texts(View view, PrintWriter text) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) text.println(((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), text);
        }
    }
}
