/*
 * This test starts the app for a phone or TV configuration and follows its chain of activities. It
 * resolves the launcher intent to an activity through the package manager and builds that
 * activity. It then keeps idling the main looper and taking the next intent the current activity
 * started. The loop ends once no intent is pending and either the background pool has stayed idle
 * for ten rounds in a row or twenty seconds have passed since the last start. The last activity's
 * window is then walked for visible texts and drawn into a PNG.
 */
package com.teldatec.gamesfeed;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.AsyncTask;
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

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start of the app, left out of the default test run: launches the activity that the
 * manifest names for the launcher of -Dlaunch=phone|tv, follows the activities it starts as a device
 * would, then prints the texts on screen and writes target/launch-phone.png or launch-tv.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void launch() throws Exception {
        // Any value other than "tv" gives the phone configuration.
        String mode = System.getProperty("launch", "phone");
        boolean tv = mode.equals("tv");
        // The qualifiers are set before any activity is built, so every resource resolves for that
        // screen.
        RuntimeEnvironment.setQualifiers(tv ? "w960dp-h540dp-land-television-xhdpi" : "w360dp-h640dp-port-xhdpi");
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // setPackage limits resolution to this app's own activities.
        Intent intent = new Intent(Intent.ACTION_MAIN)
                .addCategory(tv ? Intent.CATEGORY_LEANBACK_LAUNCHER : Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = null;
        // With end at 0 and intent non-null, the first round always starts the launcher activity.
        long end = 0;
        int quiet = 0;
        // After each start the loop lasts at least ten rounds of about 200 ms. With end at now +
        // 20000 it lasts at most about twenty seconds if the pool never goes quiet. For example, a
        // pool that is idle from the start ends the loop after ten rounds, roughly two seconds.
        while (intent != null || (quiet < 10 && System.currentTimeMillis() < end)) {
            if (intent != null) {
                ComponentName component = intent.getComponent();
                if (component == null) {
                    // An implicit intent is resolved to the first matching activity. An intent
                    // with a component keeps its component.
                    ResolveInfo info = pm.queryIntentActivities(intent, 0).stream().findFirst().orElse(null);
                    component = info == null ? null : new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
                }
                if (component == null) {
                    // An intent that nothing resolves is only reported. The previous activity
                    // stays current, so its later starts are still followed.
                    System.out.println("(nothing here answers " + intent + ")");
                } else {
                    System.out.println("Starting " + component.getClassName());
                    // The class named in the manifest must be an Activity subclass, or asSubclass
                    // throws.
                    Class<? extends Activity> cls = Class.forName(component.getClassName()).asSubclass(Activity.class);
                    activity = Robolectric.buildActivity(cls, intent.setComponent(component)).setup().get();
                }
                // Every start resets both the quiet count and the twenty-second deadline.
                quiet = 0;
                end = System.currentTimeMillis() + 20000;
            }
            // idleFor runs the main-thread work due within the next 100 ms of the looper clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            intent = activity == null ? null : shadowOf(activity).getNextStartedActivity();
            // Any active or queued AsyncTask resets the quiet count, so the loop waits for
            // background loads to finish.
            ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
            quiet = busy ? 0 : quiet + 1;
            // The real sleep gives the pool threads wall-clock time, which idling the looper does
            // not.
            Thread.sleep(100);
        }
        // activity stays null only when not a single intent in the chain resolved to an activity.
        if (activity == null) throw new AssertionError("no launcher activity for " + mode);
        View decor = activity.getWindow().getDecorView();
        System.out.println("---- " + activity.getClass().getName() + " shows:");
        printTexts(decor);
        // The bitmap takes the decor view's laid-out size. The NATIVE graphics mode makes draw
        // give real pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory of the test run.
        try (FileOutputStream out = new FileOutputStream("target/launch-" + mode + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("---- screenshot: target/launch-" + mode + ".png");
    }

    private static void printTexts(View view) {
        // A hidden or fully clipped view is skipped together with all its children.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
