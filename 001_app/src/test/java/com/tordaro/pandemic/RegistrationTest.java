/*
 * Robolectric tests of phone registration: a number entered in RequestCodeActivity gets a code
 * from the local server, and RegisterActivity sends that code back. Each test starts a
 * BackendServer without settings data and makes the host refuse exit calls, so the app's
 * self-restart arrives as a SecurityException instead of ending the JVM. tearDown stops the server
 * and removes the security manager. requestCode drives the first screen and returns the
 * verification screen, built from the intent that the first screen started.
 */
package com.tordaro.pandemic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    private Application app;
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        server = Backend.start(app, null);
        Backend.refuseExit();
    }

    @After
    public void tearDown() {
        server.stop();
        // Without this, exit calls in later test classes would still be refused.
        System.setSecurityManager(null);
    }

    private RegisterActivity requestCode(String phone) throws Exception {
        RequestCodeActivity launcher = Robolectric.buildActivity(RequestCodeActivity.class).setup().get();
        ((EditText) launcher.findViewById(R.id.phoneNumber)).setText(phone);
        launcher.findViewById(R.id.button_request_code).performClick();
        // The launcher finishes once the server has answered, so this waits for the code request
        // to complete.
        assertTrue(Backend.waitFor(() -> launcher.isFinishing()));
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
        // Building from the started intent carries its extras into RegisterActivity.
        return Robolectric.buildActivity(RegisterActivity.class, next).setup().get();
    }

    @Test
    public void codeFromTheServerRegistersThePhone() throws Exception {
        RegisterActivity verify = requestCode("5550100");
        // server.codes holds the code issued for each number, so the test can enter the right one.
        String code = server.codes.get("5550100");
        ((EditText) verify.findViewById(R.id.verificationCode)).setText(code);
        verify.findViewById(R.id.button_verify_app).performClick();
        // the app stores the token, then restarts itself through Runtime.exit, which the host refuses
        SecurityException restart = null;
        try {
            // The condition never holds, so this wait ends either through the refused exit thrown
            // inside it or by timing out, in which case restart stays null.
            Backend.waitFor(() -> false);
        } catch (SecurityException refused) {
            restart = refused;
        }
        assertEquals("exit(0) refused by the host", restart.getMessage());
        String token = PreferenceManager.getDefaultSharedPreferences(app).getString("authToken", null);
        // The stored token must map to the registered phone on the server.
        assertEquals("5550100", server.tokens.get(token));

        RequestCodeActivity restarted = Robolectric.buildActivity(RequestCodeActivity.class).setup().get();
        // Once registered, a fresh RequestCodeActivity goes straight on to MainActivity2.
        assertEquals(MainActivity2.class.getName(), shadowOf(restarted).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongCodeShowsTheServersMessage() throws Exception {
        RegisterActivity verify = requestCode("5550101");
        ((EditText) verify.findViewById(R.id.verificationCode)).setText("not the code");
        verify.findViewById(R.id.button_verify_app).performClick();
        // The dialog appears only after the server replies, so the test polls for it.
        assertTrue(Backend.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Login Error", shadowOf(dialog).getTitle().toString());
        // The dialog shows the server's message text, and no token is saved.
        assertEquals("Invalid verification code", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(null, PreferenceManager.getDefaultSharedPreferences(app).getString("authToken", null));
    }
}
