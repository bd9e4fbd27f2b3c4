/*
 * Launches the app's launcher activity under Robolectric with native graphics, prints the visible
 * widgets of its screen and saves that screen as a PNG. The activity class comes from the package
 * manager's launch intent. After setup, print walks the decor view depth first, then the same view
 * is drawn into a bitmap and the activity is torn down.
 */
package ralbevel.android.snorerecorder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start example, not a test of the suite: does the phone launcher's part under Robolectric.
 * It opens the activity that the manifest declares for MAIN/LAUNCHER, prints what its screen
 * shows and saves the screen as target/main-screen.png. Run it with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // This is null when no activity declares MAIN/LAUNCHER, and the next statement then throws
        // NullPointerException.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start and resume and makes the window visible, so the views get the
        // nonzero size that createBitmap needs.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
        Activity activity = controller.get();

        System.out.println("Started " + launcher.getSimpleName() + ": " + activity.getTitle());
        View root = activity.getWindow().getDecorView().getRootView();
        print(root);
        // createBitmap throws IllegalArgumentException if the width or height is zero.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved the screen (" + root.getWidth() + "x" + root.getHeight() + ") as target/main-screen.png");
        controller.pause().stop().destroy();
    }

    private static void print(View view) {
        // Returning here skips the whole subtree, so children of an INVISIBLE or GONE view never
        // print.
        if (view.getVisibility() != View.VISIBLE) return;
        String name = view.getClass().getSimpleName();
        // Only the first matching branch prints. Buttons are TextViews and print their text, and
        // an empty TextView prints nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + name + ": " + ((TextView) view).getText());
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            // A drawable not loaded from a resource gives an id that is not positive, which the
            // next line prints as image.
            int id = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            System.out.println("  " + name + ": " + (id > 0 ? view.getResources().getResourceName(id) : "image"));
        } else if (view instanceof SeekBar) {
            System.out.println("  " + name + ": " + ((SeekBar) view).getProgress() + " of " + ((SeekBar) view).getMax());
        } else if (view.getClass().getName().startsWith("com.google.android.gms.ads")) {
            System.out.println("  " + name + ": ad banner (stand-in, shows no ad)");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
