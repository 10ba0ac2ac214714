// Stand-in for the Pushy push SDK (me.pushy.sdk.Pushy), whose registration needs the Pushy cloud,
// which cannot be reached here. Only the members the app calls.
package me.pushy.sdk;

import android.content.Context;

import java.security.SecureRandom;

public class Pushy {
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Registers the device and returns its new device token (random, 22 hex digits as Pushy's). */
    public static String register(Context context) {
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < 22; i++) {
            token.append(Integer.toHexString(RANDOM.nextInt(16)));
        }
        return token.toString();
    }

    /** Starts listening for push messages; they arrive as broadcasts with the action "pushy.me". */
    public static void listen(Context context) {
    }
}
