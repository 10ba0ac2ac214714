/*
 * Starts the launcher activity and prints and photographs each screen through show. Without both
 * properties it stops after the first screen; otherwise it walks the request-code and verification
 * screens and, when verifying ends in a restart caught as a SecurityException, the main screen.
 * printTexts walks the view tree for show, and screens numbers the screenshots in call order.
 */
package com.tordaro.pandemic;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

/**
 * The app's start under Robolectric (README: "Start the app", run-app.sh): Robolectric makes
 * MainApplication from the manifest and the launcher activity is started; each screen's texts are
 * printed and saved as target/screen-N.png. With -Dbackend=URL the app's settings point at that
 * server (the backend stand-in, whose key the run trusts); with -Dphone=NUMBER too, the run enters
 * the number, asks for a code, reads the code you type (the one the stand-in printed) and verifies
 * it. Not part of the test run (its name is no test's).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {
    /**
     * Counts screenshots so each show writes the next file, starting at screen-1.png.
     */
    private int screens;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String backend = System.getProperty("backend");
        String phone = System.getProperty("phone");
        if (backend != null) {
            Backend.trust();
            Backend.point(app, backend);
            // the permission dialog answered "Allow"
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity launcher = Robolectric.buildActivity(RequestCodeActivity.class, launch).setup().get();
        show(launcher);
        if (backend == null || phone == null) {
            return;
        }
        ((EditText) launcher.findViewById(R.id.phoneNumber)).setText(phone);
        launcher.findViewById(R.id.button_request_code).performClick();
        // Requesting a code either finishes the activity to move on or raises a dialog; whichever
        // comes first ends the wait.
        Backend.waitFor(() -> launcher.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null);
        Intent next = shadowOf(launcher).getNextStartedActivity();
        // No next activity was started: the current screen, with any dialog, is shown and the run
        // ends.
        if (next == null) {
            show(launcher);
            return;
        }
        Activity verify = Robolectric.buildActivity(RegisterActivity.class, next).setup().get();
        show(verify);
        System.out.print("code (as the backend stand-in printed it): ");
        String code = new BufferedReader(new InputStreamReader(System.in)).readLine();
        ((EditText) verify.findViewById(R.id.verificationCode)).setText(code == null ? "" : code.trim());
        verify.findViewById(R.id.button_verify_app).performClick();
        // Between here and the finally, a SecurityException out of the wait is taken as the app
        // restarting itself, while a dialog ends the run on the verification screen.
        Backend.refuseExit();
        try {
            Backend.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            show(verify);
            return;
        } catch (SecurityException restart) {
            System.out.println("the app restarts itself (" + restart.getMessage() + ")");
        } finally {
            // Clears the security manager whichever way the wait ended, so the rest of the run is
            // not left with it.
            System.setSecurityManager(null);
        }
        // The restarted app begins at RequestCodeActivity again, and the intent it starts next is
        // used to build MainActivity2.
        Activity restarted = Robolectric.buildActivity(RequestCodeActivity.class, launch).setup().get();
        Activity main = Robolectric.buildActivity(MainActivity2.class, shadowOf(restarted).getNextStartedActivity()).setup().get();
        show(main);
    }

    private void show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName());
        printTexts(root);
        if (ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()) {
            System.out.println("  dialog:");
            printTexts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
        }
        // Exact specs of 480 by 800 pixels matching the bitmap, so every screenshot has the same
        // size whatever the emulated display.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String png = "target/screen-" + (++screens) + ".png";
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png);
    }

    private static void printTexts(View view) {
        // Returning here also skips the children, so a hidden container hides its whole subtree
        // from the printout.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field shows its hint in parentheses instead, "(null)" when it has no hint
            // either.
            String shown = text.getText().length() > 0 ? text.getText().toString() : "(" + text.getHint() + ")";
            System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
