/*
 * Shows Alert objects in a RecyclerView, one alert_item_row per alert, and binds each row's delete
 * button to an AlertDeleteListener for that position. The alerts list is public and filled from
 * outside. Count and rows read it directly, so whoever changes it must notify the adapter. The
 * context constructor argument is not kept.
 */
package app.ui;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import app.ui.model.Alert;

import com.tordaro.pandemic.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class AlertAdapter extends RecyclerView.Adapter {
    /**
     * Backing list; a row's position is its index here.
     */
    public List<Alert> alerts = new ArrayList();
    /**
     * Kept for AlertDeleteListener, which uses it to find the alerts fragment by tag.
     */
    public FragmentManager fragmentManager;

    /**
     * Caches the row's child views so binding does not repeat findViewById.
     */
    public class AlertViewHolder extends RecyclerView.ViewHolder {
        public ImageButton deleteButton;
        public TextView detailsView;
        public TextView fromView;
        public TextView severityView;
        public TextView timeView;
        public TextView titleView;

        public AlertViewHolder(View alertView) {
            super(alertView);
            this.titleView = (TextView) alertView.findViewById(R.id.title);
            this.detailsView = (TextView) alertView.findViewById(R.id.details);
            this.timeView = (TextView) alertView.findViewById(R.id.alert_time);
            this.deleteButton = (ImageButton) alertView.findViewById(R.id.deleteAlertButton);
            this.fromView = (TextView) alertView.findViewById(R.id.from);
            this.severityView = (TextView) alertView.findViewById(R.id.severity);
        }
    }

    public AlertAdapter(Context context, FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    /**
     * Every row uses the same layout, so its resource id serves as the single view type.
     */
    @Override
    public int getItemViewType(int position) {
        return R.layout.alert_item_row;
    }

    /**
     * Inflates without attaching (false) because RecyclerView attaches the row itself.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AlertViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.alert_item_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AlertViewHolder alertViewHolder = (AlertViewHolder) holder;
        Alert alert = (Alert) this.alerts.get(position);
        alertViewHolder.titleView.setText(alert.title);
        alertViewHolder.detailsView.setText(alert.details);
        // Pattern M/d/y h:mm a with two spaces gives, for example, 3/5/2020  4:07 PM; a new
        // formatter is built on each bind.
        alertViewHolder.timeView.setText(new SimpleDateFormat("M/d/y  h:mm a").format(alert.time));
        alertViewHolder.fromView.setText("From: " + alert.sender);
        alertViewHolder.severityView.setText("Severity: " + alert.severity);
        // The listener keeps the position from bind time. Deleting calls notifyDataSetChanged,
        // which rebinds the rows and so hands out fresh positions.
        alertViewHolder.deleteButton.setOnClickListener(new AlertDeleteListener(this, position));
    }

    @Override
    public int getItemCount() {
        return this.alerts.size();
    }
}
