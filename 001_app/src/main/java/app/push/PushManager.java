/*
 * Gets a push token from the Pushy SDK and passes it to sendToken, registering only when no token
 * is held yet. ensureRegistered either resends the held token or starts a RegisterTask. That task
 * calls Pushy.register on a worker thread. Back on the main thread it saves the token under
 * PUSHY_TOKEN in the inherited preferences, then sends it. startListening only forwards to
 * Pushy.listen.
 */
package app.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import me.pushy.sdk.Pushy;

public class PushManager extends SettingsManager {
    public static PushManager instance;
    /**
     * Not synchronized; the context passed on any call after the first is ignored.
     */
    public static PushManager getInstance(Context context) {
        if (instance == null) {
            instance = new PushManager(context);
        }
        return instance;
    }

    public class RegisterTask extends AsyncTask<Void, Void, Boolean> {
        public Context context;

        public RegisterTask(Context context) {
            this.context = context;
        }

        @Override
        public Boolean doInBackground(Void... params) {
            // The result is true whether or not registration throws: a failure is only logged, and
            // onPostExecute still takes its save-and-send branch.
            try {
                // Assign a unique token to this device
                token = Pushy.register(this.context);
            } catch (Exception exc) {
                Log.e("SettingsManager", "caught: "+exc.toString(), exc);
            }
            return true;
        }

        @Override
        public void onCancelled() {
            Log.w("SettingsManager", "cancelled");
        }

        @Override
        public void onPostExecute(Boolean result) {
            if (result) {
                // Save token SharedPreferences
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("PUSHY_TOKEN", token);
                editor.commit();
                sendToken(context, token);
            } else {
                Log.w("SettingsManager", "error");
            }
        }
    }

    public String token;

    public PushManager(Context context) {
        super(context);
    }

    @Override
    public void ensureRegistered() {
        // A null or empty token means no registration yet, and each such call starts a new task.
        if (token == null || token.length() < 1) {
            new RegisterTask(this.context).execute();
        } else {
            sendToken(context, token);
        }
    }

    @Override
    public void startListening(Context context) {
        Pushy.listen(context);
    }
}
