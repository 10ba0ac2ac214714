/*
 * Contract for push setup: registering the device and starting to listen for messages.
 */
package app.push;

import android.content.Context;

public interface PushService {
    public void ensureRegistered();
    public void startListening(Context context);
}
