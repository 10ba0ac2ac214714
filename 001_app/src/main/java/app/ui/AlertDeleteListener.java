/*
 * Removes one alert when its delete button is pressed, then refreshes the list, the alert count
 * text and the alerts fragment's badge.
 */
package app.ui;

import android.view.View;
import android.widget.TextView;

import app.alerts.AlertsFragment;

import com.tordaro.pandemic.MainActivity2;

public class AlertDeleteListener implements View.OnClickListener {
    public final AlertAdapter adapter;
    public final int position;

    public AlertDeleteListener(AlertAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        // Removal shifts later alerts down one index, and the full rebind that follows keeps each
        // row's listener in step.
        this.adapter.alerts.remove(position);
        this.adapter.notifyDataSetChanged();
        TextView alertsText = AlertsFragment.alertsText;
        if (alertsText != null) {
            alertsText.setText(this.adapter.alerts.size() + " new alert(s)");
        }
        // Uses the static reference on MainActivity2 first, and looks the fragment up by the tag
        // alerts_tag only when that is null.
        AlertsFragment alertsFragment = MainActivity2.alertsFragment;
        if (alertsFragment == null) {
            alertsFragment = (AlertsFragment)this.adapter.fragmentManager.findFragmentByTag("alerts_tag");
        }
        if (alertsFragment != null) {
            alertsFragment.hideBadge();
            alertsFragment.updateBadge();
        }
    }
}
