/*
 * The static methods share process-wide state, so everything they set stays in force for the rest
 * of the JVM. start() must create the server and start it before trust() and point(), because the
 * URL is built from the port the server chose. waitFor() is how tests see work that other threads
 * hand to the main looper.
 */
package com.tordaro.pandemic;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import backend.BackendServer;

import com.tordaro.pandemic.Services.MainApplication;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.Permission;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import static org.robolectric.Shadows.shadowOf;

/**
 * What a run does around the app: starts the backend stand-in, makes this JVM trust its key (as a
 * device would trust an installed CA), points the app's settings at it, and turns the app's
 * Runtime.exit (its restart) into a SecurityException.
 */
public final class Backend {

    public static BackendServer start(Context context, String data) throws Exception {
        BackendServer server = new BackendServer(data);
        // Port 0 lets the OS choose any free port; port() reads the chosen one back for the URL.
        server.start(0);
        trust();
        point(context, "https://localhost:" + server.port());
        return server;
    }

    public static void trust() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(BackendServer.keystore())) {
            keyStore.load(in, BackendServer.PASSWORD);
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, trust.getTrustManagers(), null);
        // Replaces the default for every HttpsURLConnection opened afterwards in this JVM, not
        // only the app's. The null key managers mean the client presents no certificate of its
        // own.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
    }

    /** The app's own settings for its servers, and the defaults it writes them back from. */
    public static void point(Context context, String url) {
        MainApplication.apiBaseUrl = url;
        MainApplication.registrationBaseUrl = url;
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("baseURL", url).putString("registrationBaseUrl", url).commit();
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            // Idling first runs any work posted to the main thread, so a value set in a callback
            // is visible before the check. 500 rounds with a 20 ms sleep give the 10 s bound.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    @SuppressWarnings("removal")
    public static void refuseExit() {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) { }

            @Override
            public void checkPermission(Permission permission, Object context) { }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit(" + status + ") refused by the host");
            }
        });
    }
}
