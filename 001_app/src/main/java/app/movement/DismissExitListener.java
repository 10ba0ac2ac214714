/*
 * Dismissing the dialog finishes the monitoring activity and then ends the process.
 */
package app.movement;

import android.content.DialogInterface;

import com.tordaro.pandemic.Services.MonitoringActivity;

public class DismissExitListener implements DialogInterface.OnDismissListener {

    public final MonitoringActivity activity;

    public DismissExitListener(MonitoringActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        activity.finish();
        // Ends the entire process, including any running services, not only the activity.
        System.exit(0);
    }


}
