/*
 * Runs the app's launcher activity under Robolectric and reports what it shows, without asserting
 * anything. It resolves the launcher entry from the manifest and drives that activity through
 * setup. It then walks the view tree to print each visible, non-empty text, and paints the screen
 * and any showing dialog into a 720×1280 bitmap saved as a PNG. The server is started first so its
 * URLs are already in the system properties when the app's classes read them.
 */
package com.dravotro.android.sallyrpm;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): launches the manifest's launcher activity in Robolectric against the
 * stand-in server, prints the texts on the screen and writes target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        // Must come before any app class loads, since the app's server URLs arrive through system
        // properties that this call sets.
        Jobs.server();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first activity matching MAIN plus LAUNCHER in this package; if none matches,
        // get(0) throws IndexOutOfBoundsException.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        // setup() runs the activity through create, start, resume and visible; the idle afterwards
        // lets posted work and early server answers land before anything is drawn or printed.
        Activity activity = Robolectric.buildActivity(type, main).setup().get();
        Jobs.idle();

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        draw(screen, canvas, 0, 0);
        System.out.println("== " + type.getName());
        print(screen);
        // Only the latest dialog is included, and only while it is still showing; it is painted
        // over the screen at offset 40,300.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            System.out.println("== dialog");
            print(window);
            draw(window, canvas, 40, 300);
        }
        File png = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    /**
     * Measures the view at exactly the canvas width minus x on each side and at most the height
     * minus y on each side, lays it out at that size, and draws it shifted by x,y. For the dialog
     * at 40,300 that is 640 wide and at most 680 high. With x > 0 the whole canvas is first dimmed
     * with translucent black, then clipped to the view's box and filled white. save/restore keep
     * the shift and clip from leaking into later draws.
     */
    private static void draw(View view, Canvas canvas, int x, int y) {
        view.measure(View.MeasureSpec.makeMeasureSpec(canvas.getWidth() - 2 * x, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(canvas.getHeight() - 2 * y, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        canvas.save();
        canvas.translate(x, y);
        if (x > 0) {
            canvas.drawColor(0x99000000);
            canvas.clipRect(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            canvas.drawColor(0xFFFFFFFF);
        }
        view.draw(canvas);
        canvas.restore();
    }

    /**
     * Depth-first walk; a view that is not VISIBLE returns at once, so its whole subtree is left
     * out of the printout.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
