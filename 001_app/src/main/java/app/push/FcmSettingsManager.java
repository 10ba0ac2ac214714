package app.push;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;

public class FcmSettingsManager extends SettingsManager {
    public static FcmSettingsManager instance;
    /**
     * checkPlayServices only ever sets this false. Once a check fails, later calls still see
     * false.
     */
    public static boolean playServicesAvailable = true;
	
    public FcmSettingsManager(Context context) {
        super(context);
    }

    public static void checkPlayServices(Context context) {
    	if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
			playServicesAvailable = false;
    	}
    }

	@Override
	public void ensureRegistered() {
		checkPlayServices(this.context);

		if (playServicesAvailable) {

			// Get token
			FirebaseInstanceId.getInstance().getInstanceId()
					.addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
						@Override
						public void onComplete(Task<InstanceIdResult> task) {
						}
					});

			FirebaseMessaging.getInstance().subscribeToTopic("mass-update");
		}
	}

    @Override
    public void startListening(Context context) {
    	//does nothing in the case of FCM	
    }
}
